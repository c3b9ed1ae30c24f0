/*
 * A SeekBar that ignores all touch input, so its progress changes only from code.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ProgressSeekBar extends SeekBar {

    public ProgressSeekBar(Context context) {
        super(context);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false leaves every touch event unconsumed, so it goes to the parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

}
