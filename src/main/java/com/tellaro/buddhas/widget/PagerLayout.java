package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose children are pages: setPosition shows the child at that index and hides the
 * others, then tells the listener. The tabs that select a page live outside this view.
 */
public class PagerLayout extends FrameLayout {

    private OnPageListener onPageListener;
    private int position;

    public PagerLayout(Context context) {
        super(context);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Shows page position and calls the listener, also when that page is already shown; screens
     * load their first page this way.
     */
    public void setPosition(int position) {
        setPosition(position, true);
    }

    /**
     * @param notify false switches the page without calling the listener
     */
    public void setPosition(int position, boolean notify) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
        if (notify && onPageListener != null) {
            onPageListener.onPageChange(position);
        }
    }

    public interface OnPageListener {
        void onPageChange(int position);
    }
}
