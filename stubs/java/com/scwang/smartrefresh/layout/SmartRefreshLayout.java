// Replacement for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout.SmartRefreshLayout): a layout
// holding one content view with a header above and a footer below it. Pulling the content down at
// its top past the header's height starts a refresh (onRefresh), pulling it up at its bottom past the
// footer's height starts a load (onLoadMore); autoRefresh() starts a refresh without a pull. The header
// or footer stays open until finishRefresh()/finishLoadMore(), then closes after the delay its
// onFinish asks for. Header and footer hear every state change.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    /** The finger moves the content by this share of its own way. */
    private static final float DRAG_RATE = 0.5f;
    /** How far a header or footer can be dragged, in multiples of its height. */
    private static final float MAX_DRAG_RATE = 2.5f;

    private RefreshHeader mHeader;
    private RefreshFooter mFooter;
    private View mContent;
    private RefreshState mState = RefreshState.None;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mEnableLoadMore = true;
    private boolean mEnableOverScrollDrag;
    private final int mTouchSlop;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mDownY;
    private boolean mDragging;
    /** Content offset while dragging: above 0 the header shows, below 0 the footer. */
    private int mDragOffset;
    private boolean mHeaderInitialized;
    private boolean mFooterInitialized;

    private final RefreshKernel mKernel = new RefreshKernel() {
        @Override
        public RefreshLayout getRefreshLayout() {
            return SmartRefreshLayout.this;
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHeader && mHeader == null) {
                mHeader = (RefreshHeader) child;
            } else if (child instanceof RefreshFooter && mFooter == null) {
                mFooter = (RefreshFooter) child;
            } else if (mContent == null) {
                mContent = child;
            }
        }
    }

    public SmartRefreshLayout setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        mHeaderInitialized = false;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (mFooter != null) {
            removeView(mFooter.getView());
        }
        mFooter = footer;
        mFooterInitialized = false;
        addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    /** Lets the content be dragged past an edge that has no refresh or load; it springs back. */
    public SmartRefreshLayout setEnableOverScrollDrag(boolean enabled) {
        mEnableOverScrollDrag = enabled;
        return this;
    }

    @Override
    public RefreshState getState() {
        return mState;
    }

    /** Starts a refresh as if pulled; false while another refresh or load runs. */
    @Override
    public boolean autoRefresh() {
        if (mState != RefreshState.None || mHeader == null) {
            return false;
        }
        // The state goes straight through RefreshReleased to Refreshing and onRefresh runs before
        // autoRefresh returns, while SmartRefreshLayout first opens the header with an animation.
        startRefresh();
        return true;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        if (mState == RefreshState.Refreshing) {
            int delay = mHeader.onFinish(this, true);
            setState(RefreshState.RefreshFinish);
            mHandler.postDelayed(mClose, Math.max(0, delay));
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        if (mState == RefreshState.Loading) {
            int delay = mFooter.onFinish(this, true);
            setState(RefreshState.LoadFinish);
            mHandler.postDelayed(mClose, Math.max(0, delay));
        }
        return this;
    }

    /**
     * Puts the content back in the next layout pass in one step, while SmartRefreshLayout animates
     * the header or footer closed.
     */
    private final Runnable mClose = new Runnable() {
        @Override
        public void run() {
            mDragOffset = 0;
            setState(RefreshState.None);
        }
    };

    private void startRefresh() {
        setState(RefreshState.RefreshReleased);
        int height = height(mHeader);
        mHeader.onReleased(this, height, (int) (height * MAX_DRAG_RATE));
        setState(RefreshState.Refreshing);
        mHeader.onStartAnimator(this, height, (int) (height * MAX_DRAG_RATE));
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        setState(RefreshState.LoadReleased);
        int height = height(mFooter);
        mFooter.onReleased(this, height, (int) (height * MAX_DRAG_RATE));
        setState(RefreshState.Loading);
        mFooter.onStartAnimator(this, height, (int) (height * MAX_DRAG_RATE));
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    private void setState(RefreshState state) {
        RefreshState old = mState;
        if (old == state) {
            return;
        }
        mState = state;
        if (mHeader != null) {
            mHeader.onStateChanged(this, old, state);
        }
        if (mFooter != null) {
            mFooter.onStateChanged(this, old, state);
        }
        requestLayout();
    }

    private boolean canRefresh() {
        return mHeader != null;
    }

    private boolean canLoadMore() {
        return mEnableLoadMore && mFooter != null && mLoadMoreListener != null;
    }

    private static int height(RefreshInternal part) {
        return part == null ? 0 : part.getView().getMeasuredHeight();
    }

    /** The content's offset: open while a refresh or load runs, else where the finger put it. */
    private int contentOffset() {
        switch (mState) {
            case RefreshReleased:
            case Refreshing:
            case RefreshFinish:
                return height(mHeader);
            case LoadReleased:
            case Loading:
            case LoadFinish:
                return -height(mFooter);
            default:
                return mDragOffset;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mContent) {
                child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int innerHeight = getMeasuredHeight() - top - getPaddingBottom();
        int offset = contentOffset();
        if (mContent != null) {
            mContent.layout(left, top + offset, left + mContent.getMeasuredWidth(),
                    top + offset + mContent.getMeasuredHeight());
        }
        if (mHeader != null) {
            View v = mHeader.getView();
            int h = v.getMeasuredHeight();
            v.layout(left, top + offset - h, left + v.getMeasuredWidth(), top + offset);
            if (!mHeaderInitialized) {
                mHeaderInitialized = true;
                mHeader.onInitialized(mKernel, h, (int) (h * MAX_DRAG_RATE));
            }
        }
        if (mFooter != null) {
            View v = mFooter.getView();
            int h = v.getMeasuredHeight();
            v.layout(left, top + innerHeight + offset, left + v.getMeasuredWidth(), top + innerHeight + offset + h);
            if (!mFooterInitialized) {
                mFooterInitialized = true;
                mFooter.onInitialized(mKernel, h, (int) (h * MAX_DRAG_RATE));
            }
        }
    }

    private boolean atTop() {
        return mContent == null || !mContent.canScrollVertically(-1);
    }

    private boolean atBottom() {
        return mContent == null || !mContent.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState != RefreshState.None) {
                    break;
                }
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && atTop() && (canRefresh() || mEnableOverScrollDrag)) {
                    mDragging = true;
                } else if (dy < -mTouchSlop && atBottom() && (canLoadMore() || mEnableOverScrollDrag)) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mState == RefreshState.None || mDragging) {
                    mDragging = true;
                    drag((int) ((ev.getY() - mDownY) * DRAG_RATE));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    release();
                }
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void drag(int offset) {
        if (offset > 0) {
            int height = height(mHeader);
            int max = canRefresh() ? (int) (height * MAX_DRAG_RATE) : (int) (getHeight() * 0.2f);
            mDragOffset = Math.min(offset, max);
            if (canRefresh()) {
                setState(mDragOffset >= height && height > 0 ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                mHeader.onMoving(true, height == 0 ? 0 : (float) mDragOffset / height, mDragOffset, height, max);
            }
        } else {
            int height = height(mFooter);
            int max = canLoadMore() ? (int) (height * MAX_DRAG_RATE) : (int) (getHeight() * 0.2f);
            mDragOffset = Math.max(offset, -max);
            if (canLoadMore()) {
                setState(-mDragOffset >= height && height > 0 ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                mFooter.onMoving(true, height == 0 ? 0 : (float) -mDragOffset / height, -mDragOffset, height, max);
            }
        }
        requestLayout();
    }

    private void release() {
        mDragOffset = 0;
        if (mState == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (mState == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            // The content jumps back to rest with no rebound animation, unlike SmartRefreshLayout.
            setState(RefreshState.None);
            requestLayout();
        }
    }
}
