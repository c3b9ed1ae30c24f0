/*
 * A vertical container that scrolls itself with scrollTo and comes to rest at one of two offsets:
 * 0, or the larger of maxBound and the content overflow. onMeasure works out that overflow
 * (maxSlide) and calls onScrollSizeChanged to snap again when it changes. onInterceptTouchEvent
 * takes over a gesture once it moves past the touch slop, onTouchEvent drags the offset, and
 * onTouchFinish picks the resting offset from the fling velocity or the current position. An
 * OverScroller animates the snap, computeScroll applies each frame, and the touch handlers share
 * pointer_id, touchFromY, slideFromY and haveSloped as the anchors of the current gesture.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.OverScroller;

import com.tellaro.common.LogUtils;

public class BlurLayout extends LinearLayout {
    int mTouchSlop;
    int maxumFling;
    int minumFling;
    /**
     * Lowest offset a drag may reach; drags clamp to it, but snaps ignore it and use 0 or the far
     * rest.
     */
    int minBound;
    /**
     * Floor for the far resting offset, since snaps go to max(maxBound, maxSlide).
     */
    int maxBound;
    /**
     * Id of the pointer whose Y drives the drag; onSecondaryPointerUp moves it to another finger.
     */
    int pointer_id;
    /**
     * Scroll offset when the gesture anchor was taken; the dragged offset is slideFromY plus
     * (touchFromY minus the current Y).
     */
    int slideFromY;
    /**
     * Summed child heights plus vertical padding minus this view's height, never below 0; set only
     * in onMeasure.
     */
    int maxSlide;
    int overLength;

    float touchFromY;

    /**
     * Set once the gesture passes mTouchSlop, or starts during an animation; only then do moves
     * scroll the view.
     */
    boolean haveSloped;
    /**
     * Obtained lazily in onTouchEvent and recycled in onTouchFinish, so each gesture gets a fresh
     * tracker.
     */
    VelocityTracker ev_tracker;
    OverScroller mScroller;
    OnScrollListener mListener;

    public void setMinBound(int minBound) {
        this.minBound = minBound;
    }

    public void setMaxBound(int maxBound) {
        this.maxBound = maxBound;
    }

    @Override
    public void setOrientation(int orientation) {
        // Ignores the argument so the layout stays vertical, which the height summing in onMeasure
        // depends on.
        super.setOrientation(VERTICAL);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.mListener = listener;
    }

    public BlurLayout(Context context) {
        super(context);
        intialize(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        intialize(context);
    }

    public BlurLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        intialize(context);
    }

    public void intialize(Context context) {
        super.setOrientation(VERTICAL);
        mScroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        maxumFling = config.getScaledMaximumFlingVelocity();
        minumFling = config.getScaledMinimumFlingVelocity();
        mTouchSlop = config.getScaledTouchSlop();
        overLength = (int) (context.getResources().getDisplayMetrics().density * 36);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 必须精确布局
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new RuntimeException("ScrollLayout width And height must be exactly");
        }
        int childCount = getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int w;
            if (params.width > 0) {
                w = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == LayoutParams.MATCH_PARENT) {
                w = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight() - params.leftMargin - params.rightMargin, MeasureSpec.EXACTLY);
            } else {
                // WRAP_CONTENT children get an UNSPECIFIED width, so the quarter-width value is
                // only a hint and they take their natural width.
                w = MeasureSpec.makeMeasureSpec((width - getPaddingLeft() - getPaddingRight()) >> 2, MeasureSpec.UNSPECIFIED);
            }

            int h;
            if (params.height > 0) {
                h = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else {
                // (1<<29)-1 fits within MeasureSpec's size bits, so children report their full
                // content height and the overflow becomes scrollable.
                h = MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST);// 给内容尽量多的布局空间
            }

            if (child instanceof ListView) {
                LogUtils.i("--", "debug");
            }
            child.measure(w, h);
        }

        setMeasuredDimension(width, height);

        // Starts from both paddings so the sum covers everything that can be scrolled past.
        int y = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();

            y += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }

        /*
         * 不接受overScroll,child的总高度若小于组件本身,滚动会限制到0 否则,不大于child的总高度-组件本身高度
         */
        height = getMeasuredHeight();
        y = Math.max(y, height);
        // Example: a height of 1000 with content summing to 1600 gives maxSlide 600, and content
        // of 800 gives 0. Only a change triggers a new snap, so repeated measure passes don't
        // restart the animation.
        if (maxSlide != y - height) {
            maxSlide = y - height;
            onScrollSizeChanged();
        }
    }

    void onScrollSizeChanged() {
        // Measures from the scroller's target while an animation runs, so a resize mid-animation
        // snaps from where the view was heading.
        int start = mScroller.isFinished() ? getScrollY() : mScroller.getFinalY();
        int end = Math.max(maxBound, maxSlide);
        if (start != end) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            // Snaps to the nearer rest. For example, start 100 with end 600 is below 300, so dy is
            // -100 and the duration is min(200, 360) = 200 ms, which is 2 ms per pixel capped at
            // 360.
            int dy = (start < end / 2 ? 0 : end) - start;
            int duration = Math.min(Math.abs(dy) * 2, 360);
            mScroller.startScroll(0, start, 0, dy, duration);
            invalidate();
        }
    }

    /**
     * When the tracked pointer lifts, hands tracking to the other of the first two pointers and
     * re-anchors touchFromY and slideFromY on it, so the offset continues from where it is instead
     * of jumping. The velocity history is cleared because it belonged to the old pointer.
     */
    void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == pointer_id) {
            if (ev_tracker != null) {
                ev_tracker.clear();
            }
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            pointer_id = ev.getPointerId(newPointerIndex);
            touchFromY = ev.getY(newPointerIndex);
            slideFromY = getScrollY();
        }
    }

    /**
     * Lets touches pass to the children until a vertical move exceeds the slop, then returns true
     * to take the gesture. A DOWN during a running snap is taken at once so onTouchEvent can stop
     * the animation.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = ev.findPointerIndex(pointer_id);
                float dy = touchFromY - ev.getY(pointerIndex);
                if ((int) Math.abs(dy) > mTouchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    haveSloped = true;
                    slideFromY = getScrollY();
                    // Re-anchors at the point where the slop is crossed, so the drag starts here
                    // rather than jumping by the slop distance.
                    touchFromY = ev.getY(pointerIndex);
                    return true;
                }
                break;
            default:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                if (!mScroller.isFinished()) {
                    return true;
                }
                slideFromY = getScrollY();
                touchFromY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        return false;
    }

    /**
     * Consumes every event. Once haveSloped is set, each move scrolls to slideFromY plus the
     * finger travel, clamped from below by minBound only; before that, it keeps the parent from
     * intercepting and waits for the slop.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ev_tracker == null) {
            ev_tracker = VelocityTracker.obtain();
        }
        ev_tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int findPointerIndex = event.findPointerIndex(pointer_id);
                float dy = touchFromY - event.getY(findPointerIndex);
                if (haveSloped) {
                    // Example: slideFromY 200, touchFromY 500 and the finger at 420 give dy 80 and
                    // a scrollY of 280.
                    int dy0 = (int) dy + slideFromY;
                    dy0 = Math.max(dy0, minBound);
                    scrollTo(0, dy0);
                    if (mListener != null) {
                        mListener.onScroll(dy0);
                    }
                } else {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    if (Math.abs((int) dy) > mTouchSlop) {
                        haveSloped = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchFinish();
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchFinish();
                break;
            case MotionEvent.ACTION_DOWN:
                pointer_id = event.getPointerId(0);
                // A touch during a snap stops the animation where it is and counts as a drag
                // already in progress.
                if (!mScroller.isFinished()) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    mScroller.abortAnimation();
                    haveSloped = true;
                } else {
                    haveSloped = false;
                }
                slideFromY = getScrollY();
                touchFromY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
        }
        return true;
    }

    /**
     * 松手之后
     */
    public void onTouchFinish() {
        // Velocity in pixels per second, capped at the platform maximum. The tracker is then
        // recycled, so this relies on the one that onTouchEvent created for the gesture.
        ev_tracker.computeCurrentVelocity(1000, maxumFling);
        int initialVelocity = (int) ev_tracker.getYVelocity();
        ev_tracker.recycle();
        ev_tracker = null;

        int start = Math.max(maxBound, maxSlide);
        int scrollY = getScrollY();
        // A fling faster than minumFling decides by direction: a velocity of 0 or more (finger
        // moving down) goes to 0, a negative one goes to start. A slower release goes to the
        // nearer rest; for example, with start 600 and scrollY 500, 500 is not below 300, so dy is
        // 100 over 200 ms.
        int end = ((Math.abs(initialVelocity) > minumFling ? initialVelocity >= 0 : scrollY < start / 2) ? 0 : start) - scrollY;
        int duration = Math.min(Math.abs(end) * 2, 360);
        mScroller.startScroll(0, scrollY, 0, end, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Applies one animation frame per draw. invalidate keeps frames coming until the scroller
        // finishes, and the listener receives every frame's offset.
        if (mScroller.computeScrollOffset()) {
            int currY = mScroller.getCurrY();
            scrollTo(0, currY);
            invalidate();
            if (mListener != null) {
                mListener.onScroll(currY);
            }
        }
    }

    /**
     * Receives the scroll offset after each dragged move and each animation frame.
     */
    public interface OnScrollListener {
        public void onScroll(int scrollY);
    }
}
