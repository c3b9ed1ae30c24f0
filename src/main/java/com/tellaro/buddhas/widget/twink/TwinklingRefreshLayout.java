/*
 * Drives one vertical offset shared by the header, footer and content. Positive values bring the
 * header down into view and move the content with it; negative values raise the footer. Touches
 * pass to the content until checkPullStart sees a pull the content cannot scroll itself.
 * onTouchEvent then follows the finger, and on release it either starts a refresh or load or
 * animates back. The finish methods return state to IDLE.
 */
package com.tellaro.buddhas.widget.twink;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

/**
 * Pull-to-refresh container around one content view (the first child of the layout). Pulling the
 * content down past the header height calls onRefresh, pulling it up past the footer height calls
 * onLoadMore; the header or footer then stays out until finishRefreshing or finishLoadmore.
 * startRefresh runs a refresh from code, as a pull would.
 */
public class TwinklingRefreshLayout extends RelativeLayout {

    /**
     * PULL_DOWN and PULL_UP last while the finger drags; REFRESHING and LOADING last until the
     * matching finish call.
     */
    private static final int IDLE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    /**
     * Main-looper handler used to post listener callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View contentView;
    private LoadingHView headerView;
    private LoadingView bottomView;
    private RefreshListenerAdapter refreshListener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean floatRefresh = false;
    private boolean noMoreData = false;
    private int state = IDLE;
    private final int headHeight;
    private final int footHeight;
    private final int touchSlop;
    private float downY;
    /**
     * Changed only through applyOffset, which keeps the header, footer and content translations in
     * step with it.
     */
    private int offset;
    private ValueAnimator offsetAnimator;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headHeight = (int) (60 * density);
        footHeight = (int) (60 * density);
        // Distance the finger must move before a pull starts, so taps and small jitters still
        // reach the content.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setHeaderView(LoadingHView header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        // The header is headHeight tall at the top. applyOffset moves it up by headHeight, so at
        // offset 0 it sits just above the layout.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight);
        params.addRule(ALIGN_PARENT_TOP);
        addView(headerView, params);
        // Reapplies the current offset, so a header swapped in mid-pull or mid-refresh takes the
        // right position.
        applyOffset(offset);
    }

    public void setBottomView(LoadingView bottom) {
        if (bottomView != null) {
            removeView(bottomView);
        }
        bottomView = bottom;
        // A new footer takes the current end-of-data flag before it is shown.
        bottomView.setNoMore(noMoreData);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footHeight);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomView, params);
        applyOffset(offset);
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void setEnableLoadmore(boolean enableLoadmore) {
        this.enableLoadmore = enableLoadmore;
    }

    /**
     * With float refresh the header is drawn over the content, which stays where it is.
     */
    public void setFloatRefresh(boolean floatRefresh) {
        this.floatRefresh = floatRefresh;
    }

    /**
     * Shows the header and calls onRefresh. A refresh already running is left alone.
     */
    public void startRefresh() {
        if (state == REFRESHING) {
            return;
        }
        beginRefresh();
    }

    public void finishRefreshing() {
        // Only a refresh or a pull down is ended; a load in progress keeps LOADING.
        if (state == REFRESHING || state == PULL_DOWN) {
            state = IDLE;
        }
        if (headerView != null) {
            headerView.reset();
        }
        // Animates back only when the header is out; a footer offset is left for finishLoadmore.
        if (offset > 0) {
            animateOffset(0);
        }
    }

    public void finishLoadmore() {
        if (state == LOADING || state == PULL_UP) {
            state = IDLE;
        }
        if (bottomView != null) {
            bottomView.reset();
        }
        if (offset < 0) {
            animateOffset(0);
        }
    }

    /**
     * Takes the number of rows the last page brought. An empty page means there is nothing more:
     * pulling up then shows so and calls no onLoadMore until the next refresh.
     */
    public void finishData(int count) {
        // Zero or negative counts mark the end of data. For example, finishData(0) blocks
        // load-more until beginRefresh clears the flag.
        noMoreData = count <= 0;
        if (bottomView != null) {
            bottomView.setNoMore(noMoreData);
            bottomView.reset();
        }
    }

    private void beginRefresh() {
        // State is set first, so startRefresh or a new pull during the animation is refused.
        state = REFRESHING;
        // Clears the end-of-data mark from finishData, both here and in the footer.
        noMoreData = false;
        ensureHeader();
        if (bottomView != null) {
            bottomView.setNoMore(false);
        }
        headerView.startAnim();
        animateOffset(headHeight);
        // Posted rather than called directly, so the listener runs after the current touch event
        // or call returns. A finish called from the listener then finds REFRESHING already set and
        // the animation started.
        handler.post(() -> {
            if (refreshListener != null) {
                refreshListener.onRefresh(TwinklingRefreshLayout.this);
            }
        });
    }

    private void beginLoadMore() {
        state = LOADING;
        ensureBottom();
        bottomView.startAnim();
        // The footer stays out at its full height while loading.
        animateOffset(-footHeight);
        handler.post(() -> {
            if (refreshListener != null) {
                refreshListener.onLoadMore(TwinklingRefreshLayout.this);
            }
        });
    }

    /**
     * A default header is created on first need, so pulls work without setHeaderView.
     */
    private void ensureHeader() {
        if (headerView == null) {
            setHeaderView(new LoadingHView(getContext()));
        }
    }

    private void ensureBottom() {
        if (bottomView == null) {
            setBottomView(new LoadingView(getContext()));
        }
    }

    private View getContentView() {
        // The cached content is dropped when it has been removed from this layout. The first child
        // that is neither header nor footer takes its place.
        if (contentView == null || contentView.getParent() != this) {
            contentView = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerView && child != bottomView) {
                    contentView = child;
                    break;
                }
            }
        }
        return contentView;
    }

    /**
     * The content, or any shown view inside it, that can still scroll in the direction takes the
     * gesture instead of the refresh layout.
     */
    private static boolean canScroll(View view, int direction) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        // Direction -1 asks whether the view can scroll toward its top, 1 toward its bottom.
        if (view.canScrollVertically(direction)) {
            return true;
        }
        // Children are searched too, e.g. a list inside a wrapper layout; any visible scrollable
        // child keeps the gesture with the content.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a pull when the finger has moved past the slop toward a side the content cannot
     * scroll to.
     */
    private boolean checkPullStart(float y) {
        float dy = y - downY;
        // A pull that has started goes on. During REFRESHING or LOADING no new pull begins, and
        // the touch stays with the content.
        if (state != IDLE) {
            return state == PULL_DOWN || state == PULL_UP;
        }
        if (dy > touchSlop && enableRefresh && !canScroll(getContentView(), -1)) {
            state = PULL_DOWN;
            ensureHeader();
            // Pull distance is measured from here, so the slop travel does not make the offset
            // jump.
            downY = y;
            return true;
        }
        if (dy < -touchSlop && enableLoadmore && !canScroll(getContentView(), 1)) {
            state = PULL_UP;
            ensureBottom();
            downY = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returns true once a pull starts, which takes the rest of the gesture from the
                // content.
                return checkPullStart(ev.getY());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event; returning true keeps the gesture
                // here.
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!checkPullStart(ev.getY())) {
                    return true;
                }
                // Half the finger's travel, kept within twice the header or footer height.
                int pulled = (int) ((ev.getY() - downY) / 2);
                // With headHeight 180, a 300px drag gives pulled 150, short of the threshold. A
                // 400px drag gives 200, so release refreshes. The progress passed to the header
                // goes past 1 beyond the threshold, up to 2.
                if (state == PULL_DOWN) {
                    applyOffset(Math.max(0, Math.min(pulled, headHeight * 2)));
                    headerView.onPullingDown(offset / (float) headHeight);
                } else {
                    // Offset is negative, clamped at -2 * footHeight; the progress passed to the
                    // footer is positive.
                    applyOffset(Math.min(0, Math.max(pulled, -footHeight * 2)));
                    bottomView.onPullingUp(-offset / (float) footHeight);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == PULL_DOWN) {
                    // A release past the header height refreshes; a shorter one lets the header
                    // slide away.
                    if (offset >= headHeight) {
                        beginRefresh();
                    } else {
                        state = IDLE;
                        animateOffset(0);
                    }
                } else if (state == PULL_UP) {
                    // With no more data, the footer springs back without calling onLoadMore.
                    if (-offset >= footHeight && !noMoreData) {
                        beginLoadMore();
                    } else {
                        state = IDLE;
                        animateOffset(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void animateOffset(int target) {
        if (offsetAnimator != null) {
            // The running animation is cancelled so two animators do not both write offset. The
            // new one starts from wherever the old one stopped.
            offsetAnimator.cancel();
        }
        offsetAnimator = ValueAnimator.ofInt(offset, target).setDuration(250);
        offsetAnimator.addUpdateListener(animation -> applyOffset((int) animation.getAnimatedValue()));
        offsetAnimator.start();
    }

    private void applyOffset(int value) {
        offset = value;
        if (headerView != null) {
            // Only positive offsets pull the header in. For example, offset 90 with headHeight 180
            // puts it at -90, half shown.
            headerView.setTranslationY(Math.max(value, 0) - headHeight);
        }
        if (bottomView != null) {
            // The footer rests below the bottom and is raised only by negative offsets.
            bottomView.setTranslationY(footHeight + Math.min(value, 0));
        }
        View content = getContentView();
        if (content != null) {
            // With float refresh, the content moves only for load-more offsets.
            content.setTranslationY(value > 0 && floatRefresh ? 0 : value);
        }
    }
}
