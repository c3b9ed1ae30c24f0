/*
 * Lets a header scroll out of view by moving this layout's own scrollY between 0 and the header's
 * height, instead of scrolling any child. onMeasure finds that limit and makes the layout taller.
 * onInterceptTouchEvent decides when a vertical drag belongs to the layout rather than to the
 * lists below it. onTouchEvent then moves scrollY by the finger's travel and starts a fling on
 * release, and computeScroll steps that fling frame by frame. All of these go through scrollTo,
 * which clamps them. The list that gates pulling down is set on the helper by page code and may
 * change as pages change.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.OverScroller;

/**
 * Vertical layout whose first child is a header that scrolls away before the content below it
 * (tabs and pages) scrolls. Pulling down brings the header back only while the current page's list,
 * set through getHelper(), is at its top.
 */
public class ScrollableLayout extends LinearLayout {

    /**
     * Page code registers the shown list here; its isTop answer is the only check on pulling the
     * header back down.
     */
    private final ScrollableHelper mHelper = new ScrollableHelper();
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * Header height in px, 0 with no children; it is the largest scrollY, refreshed on every
     * measure, so before the first measure scrollTo pins scrolling to 0.
     */
    private int maxY;
    /**
     * Touch slop is measured from this down point, not from the last move.
     */
    private float mDownY;
    /**
     * Y already turned into scrolling; each move scrolls by the distance from here.
     */
    private float mLastY;
    private boolean mDragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ScrollableHelper getHelper() {
        return mHelper;
    }

    /**
     * The layout is made taller than its room by the header's height, so once the header has
     * scrolled away the content below fills the whole room.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (header != null) {
            // The height is unbounded so the header takes its full natural height whatever room
            // the layout has.
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            maxY = header.getMeasuredHeight();
        } else {
            maxY = 0;
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: room 1000 px, header 300 px, so the layout is measured exactly 1300 px; once
        // scrolled by 300, the part below the header fills the 1000 px. With no height bound or a
        // zero height the spec is left alone.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both start at the down point, and a running fling is stopped, so a touch halts
                // the header where it is.
                mDownY = mLastY = ev.getY();
                mDragging = false;
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // For example, with a slop of 8 px a move 10 px above the down point gives dy -10
                // and is checked as an upward drag.
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop) {
                    // Up while the header still shows, or down while the list is at its top.
                    boolean up = dy < 0 && getScrollY() < maxY;
                    // A drag downwards is taken only while the header is partly hidden and the
                    // list is at its top; otherwise the list scrolls itself.
                    boolean down = dy > 0 && getScrollY() > 0 && mHelper.isTop();
                    if (up || down) {
                        mDragging = true;
                        // Restarting from the current y keeps the first scroll step from jumping
                        // by the slop distance.
                        mLastY = ev.getY();
                    }
                }
                break;
            }
        }
        // True takes over the rest of the gesture from the children; mDragging is cleared again on
        // the next down or on up and cancel.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is created on the first event of a gesture and recycled at its end.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down arrives here when no child took it; returning true keeps the rest of the
                // gesture coming here.
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Finger moving up gives a positive delta that hides more header: last y 500 and
                // now 480 gives +20. The cast drops the fraction of each step.
                int delta = (int) (mLastY - ev.getY());
                mLastY = ev.getY();
                scrollTo(0, getScrollY() + delta);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Velocity in px per second, capped at the platform maximum. It is negated because
                // a finger moving up has negative velocity but must raise scrollY.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocityY = (int) -mVelocityTracker.getYVelocity();
                if (Math.abs(velocityY) > mMinimumVelocity) {
                    // The fling range matches the clamp in scrollTo, 0 to maxY.
                    mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxY);
                    // This starts the computeScroll frames that run the fling.
                    postInvalidateOnAnimation();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, drag or fling, ends here: with maxY 300, y 350 becomes 300 and y -20
        // becomes 0.
        super.scrollTo(x, Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public void computeScroll() {
        // True while the fling is still running; each frame moves and asks for the next one.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
