package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * LinearLayout inside a ScrollView that holds a multi-line EditText. While a touch that began on
 * the EditText goes on, and the EditText has more text than it shows, the ScrollView is kept from
 * taking the drag, so the EditText scrolls its own text.
 */
public class MyLinearLayout extends LinearLayout {

    private EditText editText;
    private ScrollView parentScrollview;

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditeText(EditText editText) {
        this.editText = editText;
    }

    public void setParentScrollview(ScrollView parentScrollview) {
        this.parentScrollview = parentScrollview;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (editText != null && parentScrollview != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (isOnEditText(ev) && (editText.canScrollVertically(1) || editText.canScrollVertically(-1))) {
                        parentScrollview.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parentScrollview.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isOnEditText(MotionEvent ev) {
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + editText.getWidth()
                && y >= location[1] && y < location[1] + editText.getHeight();
    }
}
