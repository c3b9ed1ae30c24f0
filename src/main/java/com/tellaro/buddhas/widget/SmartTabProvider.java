package com.tellaro.buddhas.widget;

import com.tellaro.buddhas.tools.TabMenu;

/**
 * A pager adapter that gives SmartTabLayout the menu entry behind each page.
 */
public interface SmartTabProvider {
    TabMenu getSmartTab(int position);
}
