package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the detail page; the page scrolls it back to the top after loading.
 */
public class StickScrollView extends ScrollView {

    public StickScrollView(Context context) {
        super(context);
    }

    public StickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
