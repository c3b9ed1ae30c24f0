package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same page container as PagerLayout, under the listener name that its screens use.
 */
public class PagesLayout extends PagerLayout {

    public PagesLayout(Context context) {
        super(context);
    }

    public PagesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPagesListener(OnPagesListener onPagesListener) {
        setOnPageListener(onPagesListener);
    }

    public interface OnPagesListener extends PagerLayout.OnPageListener {
    }
}
