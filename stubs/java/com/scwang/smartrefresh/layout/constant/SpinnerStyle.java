// Replacement for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout): see SmartRefreshLayout.
package com.scwang.smartrefresh.layout.constant;

/** How a header or footer moves with the content; this layout translates it with the content. */
public enum SpinnerStyle {
    Translate
}
