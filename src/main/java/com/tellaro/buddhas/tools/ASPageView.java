/*
 * Turns touches on the reader page into callbacks and hands drawing and resizing to the
 * ASPageFactory attached through setPageFactory. Every touch event goes to one GestureDetector,
 * whose listener reads the callback fields only when a gesture ends, so the setters can be called
 * at any time after construction. The factory sets itself when a book opens and clears itself with
 * null on close. While no factory is set, size changes and drawing do nothing beyond the View
 * defaults.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page of the book reader. ASPageFactory lays out and draws the text; this view passes on
 * taps, by third of its width (left, middle, right), and horizontal swipes.
 */
public class ASPageView extends View {

    public interface OnClickCallback {
        void onLeftClick();

        void onMiddleClick();

        void onRightClick();
    }

    public interface OnScrollListener {
        /**
         * The finger moved to the left.
         */
        void onLeftScroll();

        void onRightScroll();
    }

    private ASPageFactory pageFactory;
    private OnClickCallback onClickCallback;
    private OnScrollListener onScrollListener;
    private final GestureDetector gestureDetector;

    public ASPageView(Context context) {
        this(context, null);
    }

    public ASPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ASPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is required: otherwise onTouchEvent returns false for it
                // and the view gets none of the later events, so no tap or fling is ever seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onClickCallback == null) return false;
                // Points on a boundary count as the middle. On a 900 px wide view the third is
                // 300: x 250 is left, x 300 to 600 is middle and x 601 is right.
                float third = getWidth() / 3f;
                if (e.getX() < third) {
                    onClickCallback.onLeftClick();
                } else if (e.getX() > third * 2) {
                    onClickCallback.onRightClick();
                } else {
                    onClickCallback.onMiddleClick();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling whose start event is not given is ignored and not consumed.
                if (onScrollListener == null || e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Flings that are more vertical than horizontal are passed over, and so are exact
                // diagonals. For example, dx -120 with dy 40 gives onLeftScroll.
                if (Math.abs(dx) <= Math.abs(dy)) return false;
                if (dx < 0) {
                    onScrollListener.onLeftScroll();
                } else {
                    onScrollListener.onRightScroll();
                }
                return true;
            }
        });
    }

    void setPageFactory(ASPageFactory pageFactory) {
        this.pageFactory = pageFactory;
    }

    public void setOnClickCallback(OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result decides whether the view keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The factory lays the page out again because its line width and line count come from the
        // view's size.
        if (pageFactory != null) pageFactory.onSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The factory paints the background colour and the text lines over whatever super drew.
        if (pageFactory != null) pageFactory.draw(canvas);
    }
}
