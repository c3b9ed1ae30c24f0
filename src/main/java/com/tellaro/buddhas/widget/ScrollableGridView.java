package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that ScrollableLayout can scroll with its header: it is its own scrollable view.
 */
public class ScrollableGridView extends GridView implements ScrollableHelper.ScrollableContainer {

    public ScrollableGridView(Context context) {
        super(context);
    }

    public ScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getScrollableView() {
        return this;
    }
}
