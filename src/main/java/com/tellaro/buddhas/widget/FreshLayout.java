/*
 * Wraps a single ListView, with a header above and a footer below the visible area, and turns
 * vertical over-pulls into pull-to-refresh and push-to-load-more. dispatchTouchEvent locks each
 * gesture to one direction and hands vertical moves to performRefreshEvent. While the list is at
 * an end, performRefreshEvent scrolls this layout itself and rewrites events so the list sees a
 * cancel or a fresh down. updateStatus switches between pull and release as the offset crosses the
 * header or footer height. onCancleOrUp starts loading and settles the offset through the
 * OverScroller that computeScroll drives, and the host ends loading with noticeRefreshDone or
 * noticeGetmoreDone.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

import java.lang.reflect.Method;

public class FreshLayout extends FrameLayout {
    /**
     * The ListView most recently passed to any addView overload; until it is set, layout and touch
     * handling leave the list alone.
     */
    ListView uiListView;
    View footerView;
    View headerView;
    TextView footerText;
    TextView headerText;
    ImageView footerImage;
    ImageView headerImage;
    AnimationDrawable loadingAnim;
    AnimationDrawable footerAnim;
    Animation turn_header,turn_footer;
    RefreshOrLoadListener mListener;

    /**
     * True from ACTION_DOWN until the up or cancel has been handled; while it is true the notice
     * methods leave the scroll offset for the release handling to settle.
     */
    boolean touchState;
    /**
     * Set once a cancel has been handed to the list for the current over-pull; the children
     * receive no further events from that stretch until a rewritten down clears it.
     */
    boolean removeEvent;
    /**
     * overHeader and overFooter latch when a pull past the top or bottom begins and stay set until
     * the gesture ends or the pull returns past zero; overHappen records whether any over-pull
     * happened in this gesture.
     */
    boolean overHeader,overFooter,overHappen;
    /**
     * isHorizontal and isVertical lock the direction of the current gesture; noIntercept mirrors
     * the latest requestDisallowInterceptTouchEvent call and is cleared on each down.
     */
    boolean isHorizontal,isVertical,noIntercept;

    int mTouchSlop,minumFling,maxumFling,pointer_id;
    /**
     * touchFromX and touchFromY are the baseline finger position; listDownY is the y at which a
     * rewritten down was last sent to the list.
     */
    float touchFromX,touchFromY,listDownY;
    /**
     * scrollFromY is the offset at the baseline, so a new offset is this plus the scaled finger
     * distance; headerSize and footerSize also serve as the release thresholds.
     */
    int headerSize,footerSize,scrollFromY;

    /**
     * Each status steps from pull to release to loading; release falls back to pull if the pull
     * shrinks, and loading returns to pull only through a notice method.
     */
    int freshStatus,fetchStatus;
    final static int FRESH_PULLDOWN = 1;
    final static int FRESH_RELEASE = 2;
    final static int FRESH_LOADING = 3;

    final static int FETCH_PUSHHEAD = 1;
    final static int FETCH_RELEASE = 2;
    final static int FETCH_LOADING = 3;

    /**
     * The scroller animates both the settle after release and the return after a notice; the
     * tracker is obtained lazily in performRefreshEvent and recycled in onCancleOrUp.
     */
    OverScroller overScroller;
    VelocityTracker veloTracker;

    public FreshLayout(Context context) {
        this(context,null);
    }

    public FreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public FreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        overScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        minumFling = conf.getScaledMinimumFlingVelocity();
        maxumFling = conf.getScaledMaximumFlingVelocity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are measured before they are attached, at the full screen width and
        // with a very large at-most height, so each reports its natural height.
        int innerWidth = MeasureSpec.makeMeasureSpec(context.getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST);

        headerView = inflater.inflate(R.layout.uiheader_default,null);
        headerView.measure(innerWidth,heightMeasure);
        headerSize = headerView.getMeasuredHeight();
        LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,headerSize);
        // addViewInLayout bypasses the overridden addView methods, which reject anything but a
        // ListView; both views go in at index 0, so the footer ends up ahead of the header in
        // child order.
        addViewInLayout(headerView,0,headerLayoutParams);

        footerView = inflater.inflate(R.layout.uifooter_default,null);
        footerView.measure(innerWidth,heightMeasure);
        footerSize = footerView.getMeasuredHeight();
        LayoutParams footerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,footerSize);
        addViewInLayout(footerView,0,footerLayoutParams);

        headerImage = (ImageView) headerView.findViewById(R.id.headerImage);
        headerText = (TextView) headerView.findViewById(R.id.headerText);
        footerImage = (ImageView) footerView.findViewById(R.id.footerImage);
        footerText = (TextView) footerView.findViewById(R.id.footerText);

        freshStatus = FRESH_PULLDOWN;
        fetchStatus = FETCH_PUSHHEAD;

        turn_header = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        turn_header.setDuration(500);
        turn_header.setFillAfter(true);

        turn_footer = new RotateAnimation(-180, -360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        turn_footer.setDuration(500);
        turn_footer.setFillAfter(true);

        try {
            loadingAnim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_fresh_loading);
            // mutate gives the footer its own drawable state, so starting or stopping one loading
            // animation does not drive the other, even though both come from the same resource.
            footerAnim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_fresh_loading).mutate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a refresh is loading. With no finger down, the header scrolls back to 0 at 2
     * ms per pixel, capped at 180 ms; from -60 that takes 120 ms. With a finger down, the offset
     * is left for onCancleOrUp.
     */
    public void noticeRefreshDone(boolean success){
        if (freshStatus == FRESH_LOADING){
            freshStatus = FRESH_PULLDOWN;
            headerImage.clearAnimation();
            loadingAnim.stop();
            headerText.setText(success?"数据刷新成功":"数据刷新失败");
            if (!touchState) {
                int _start = getScrollY();
                int _end = 0;
                int _dif = (_end - _start);
                int _duration = Math.min(2 * Math.abs(_dif), 180);
                overScroller.startScroll(0, _start, 0, _dif, _duration);
                invalidate();
            }
        }
    }

    /**
     * Footer counterpart of noticeRefreshDone; from an offset of 90 the return takes the capped
     * 180 ms.
     */
    public void noticeGetmoreDone(boolean success){
        if (fetchStatus == FETCH_LOADING){
            fetchStatus = FETCH_PUSHHEAD;
            footerImage.clearAnimation();
            footerAnim.stop();
            footerText.setText(success?"加载数据成功":"加载数据失败");
            if (!touchState) {
                int _start = getScrollY();
                int _end = 0;
                int _dif = (_end - _start);
                int _duration = Math.min(2 * Math.abs(_dif), 180);
                overScroller.startScroll(0, _start, 0, _dif, _duration);
                invalidate();
            }
        }
    }

    boolean dataAllLoad;
    /**
     * While the flag is set, updateStatus returns before the footer checks, so the footer cannot
     * reach release or loading; passing false clears the flag but leaves the footer text as it
     * was.
     */
    public void noticeDataAllLoad( boolean allload){
        this.dataAllLoad = allload;
        if (allload)footerText.setText("已加载完");
    }

    public void setRefreshOrLoadListener(RefreshOrLoadListener listener){
        this.mListener = listener;
    }

    /**
     * Every addView overload throws for a child that is not a ListView, and otherwise makes the
     * new child the tracked list, replacing any earlier one.
     */
    @Override
    public void addView(View child) {
        if (!( child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (!( child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child,index);
        setupListView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (!( child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child,params);
        setupListView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (!( child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child,width,height);
        setupListView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!( child instanceof ListView)){
            throw new RuntimeException("only ListView or subclass can be add to " + FreshLayout.class.getName());
        }
        super.addView(child,index,params);
        setupListView(child);
    }

    // Turns off the list's own over-scroll effect; this layout draws its own.
    private void setupListView( View child){
        uiListView = (ListView) child;
        try {
            // getMethod finds only public methods, inherited ones included; any failure is printed
            // and the list keeps its current mode.
            Method m = uiListView.getClass().getMethod("setOverScrollMode", int.class);
            m.setAccessible(true);
            m.invoke(uiListView, View.OVER_SCROLL_NEVER);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        headerView.layout(0,-headerSize,width,0);
        footerView.layout(0,height,width,height+footerSize);
        if (uiListView != null)uiListView.layout(0,0,width,height);
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's current position and requests another draw, until the
        // scroller reports the animation finished.
        if (overScroller.computeScrollOffset()){
            scrollTo(0,overScroller.getCurrY());
            invalidate();
        }
    }

    private void updateStatus(){
        // The comparisons are strict. With headerSize 120, scrollY -121 enters release and starts
        // the loading animation, -119 drops back to pull, and exactly -120 changes nothing. The
        // footer works the same way with positive offsets against footerSize.
        int _current = getScrollY();
        if (freshStatus == FRESH_PULLDOWN && _current < -headerSize){
            headerText.setText("松开立即刷新");
            headerImage.clearAnimation();headerImage.setImageDrawable(loadingAnim);
            loadingAnim.start();
            freshStatus = FRESH_RELEASE;
        }
        if (freshStatus == FRESH_RELEASE && _current > -headerSize){
            headerText.setText("下拉刷新数据");
            freshStatus = FRESH_PULLDOWN;
        }

        if (dataAllLoad)return;

        if (fetchStatus == FETCH_PUSHHEAD && _current > footerSize){
            fetchStatus = FETCH_RELEASE;
            footerText.setText("松手立即加载");
            footerImage.clearAnimation();footerImage.setImageDrawable(footerAnim);
            footerAnim.start();
        }
        if (fetchStatus == FETCH_RELEASE && _current < footerSize){
            fetchStatus = FETCH_PUSHHEAD;
            footerText.setText("上拉加载更多");
        }
    }

    private void freshLoading(){
        headerText.setText("正在刷新数据");
        // The status is set before the listener is called, so a listener that reports completion
        // from inside onRefresh finds the loading state and ends it.
        freshStatus = FRESH_LOADING;
        if (mListener != null)mListener.onRefresh();
    }

    private void fetchLoading(){
        footerText.setText("正在加载数据");
        fetchStatus = FETCH_LOADING;
        if (mListener != null)mListener.onGetmore();
    }

    private boolean isScrollHeader(){
        // The list counts as at its top when it is empty, or when the first item is visible and
        // its top is not above the list's top edge.
        return uiListView.getCount() == 0 ||
                uiListView.getFirstVisiblePosition() == 0 && uiListView.getChildAt(0).getTop() >= 0;
    }

    private boolean isScrollFooter(){
        if (uiListView.getCount() > 0 && uiListView.getLastVisiblePosition() == uiListView.getCount()-1 &&
                uiListView.getCount() > 0) {
            // getChildAt takes an index among the visible children, hence the last visible
            // position minus the first.
            View lastChild = uiListView.getChildAt(uiListView.getLastVisiblePosition()-uiListView.getFirstVisiblePosition());
            return lastChild != null && lastChild.getBottom() <= uiListView.getMeasuredHeight();
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // dispatchTouchEvent uses this flag to lock a direction only after a child has asked not
        // to be intercepted during this gesture.
        noIntercept = disallowIntercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (uiListView == null)return super.dispatchTouchEvent(ev);
        int _masked = ev.getActionMasked();
        switch (_masked) {
            // Covers up, cancel and the other pointer actions.
            default:
                if (isHorizontal) {
                    if (_masked == MotionEvent.ACTION_UP || _masked == MotionEvent.ACTION_CANCEL) touchState = false;
                    super.dispatchTouchEvent(ev);
                } else {
                    // After an over-pull, an up within touch slop of listDownY is turned into a
                    // cancel, so the list does not take it as a tap on an item.
                    if (overHappen && _masked == MotionEvent.ACTION_UP){
                        int _downStep = (int) (listDownY-ev.getY());
                        if (Math.abs(_downStep) <= mTouchSlop)ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    // The children get the event unless it is being withheld; performRefreshEvent
                    // then settles the offset on up or cancel.
                    if (!removeEvent)super.dispatchTouchEvent(ev);
                    performRefreshEvent(ev);
                }

                break;
            case MotionEvent.ACTION_DOWN: {
                // A touch during a settle animation stops the animation where it is, and that
                // offset becomes scrollFromY, the base for the new pull.
                if (!overScroller.isFinished()) overScroller.abortAnimation();

                pointer_id = ev.getPointerId(0);
                scrollFromY = getScrollY();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                removeEvent = false;
                overHappen = false;
                overHeader = false;
                overFooter = false;
                touchState = true;

                isVertical = false;
                noIntercept = false;
                isHorizontal = false;

                super.dispatchTouchEvent(ev);
                // Returning true for the down keeps the rest of the gesture coming here even if no
                // child takes it.
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int _action = ev.getAction();
                int _index = (_action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (ev.getPointerId(_index) == pointer_id) {
                    // When the tracked finger lifts, tracking moves to index 0, or to index 1 if
                    // index 0 is the one lifting, and the baselines are reset so the offset does
                    // not jump.
                    int _new_index = _index != 0 ? 0 : 1;
                    pointer_id = ev.getPointerId(_new_index);
                    touchFromX = ev.getX(_new_index);
                    touchFromY = ev.getY(_new_index);
                    scrollFromY = getScrollY();
                }

                if (!isHorizontal && removeEvent) return true;
                super.dispatchTouchEvent(ev);

               return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int _index = ev.findPointerIndex(pointer_id);
                // Deltas are start minus current, so a positive _y means the finger moved up;
                // going from 500 to 440 gives 60.
                int _x = (int) (touchFromX - ev.getX(_index));
                int _y = (int) (touchFromY - ev.getY(_index));

                if (isVertical){
                    // performRefreshEvent may rewrite the action, to a cancel when an over-pull
                    // begins or to a down when the pull crosses back over zero, so the action is
                    // read again afterwards.
                    performRefreshEvent(ev);
                    _masked = ev.getActionMasked();
                    if (removeEvent)return true;
                    if (_masked == MotionEvent.ACTION_DOWN) listDownY = ev.getY(_index);
                    // A cancel is passed on once and marks the later events as withheld; a down
                    // clears that mark and restarts the list's own gesture at this point.
                    removeEvent = _masked == MotionEvent.ACTION_CANCEL;
                    super.dispatchTouchEvent(ev);
                    return true;

                }else {
                    if (isHorizontal){
                        super.dispatchTouchEvent(ev);
                        return true;

                    }else {
                        super.dispatchTouchEvent(ev);
                        // A direction locks only after a child has disallowed interception and the
                        // movement exceeds touch slop, with horizontal checked first; with slop
                        // 16, x 20 and y 30 lock horizontal. Until then every move goes straight
                        // to the children.
                        if (noIntercept) {
                            if (Math.abs(_x) > mTouchSlop) {
                                isHorizontal = true;
                            } else if (Math.abs(_y) > mTouchSlop) {
                                isVertical = true;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return true;
    }

    public boolean performRefreshEvent(MotionEvent ev){
        if (veloTracker == null)veloTracker = VelocityTracker.obtain();
        switch ( ev.getActionMasked() ){
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                // touchState is cleared only after onCancleOrUp returns. A listener that reports
                // completion from inside onRefresh or onGetmore therefore starts no notice scroll,
                // and the limits computed in onCancleOrUp bring the offset back instead.
                onCancleOrUp(ev);
                touchState = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE:{
                int _index = ev.findPointerIndex(pointer_id);
                int _y = (int) (touchFromY - ev.getY(_index));

                // While the SwipeListView reports startSwpie, moves are not treated as over-pulls.
                if (uiListView instanceof SwipeListView && ((SwipeListView) uiListView).startSwpie)return true;

                if (!overHeader){
                    // A header over-pull starts when the list is at its top and the finger has
                    // moved down from the baseline, or when the header is already partly shown.
                    overHeader = isScrollHeader() && _y < 0 || getScrollY() < 0;
                    overHappen = overHappen || overHeader;
                }

                if (!overFooter){
                    // A footer over-pull starts when the list is at its bottom and the finger has
                    // moved up, or when the footer is already partly shown.
                    overFooter = isScrollFooter() && _y > 0 || getScrollY() > 0;
                    overHappen = overHappen || overFooter;
                }

                if (overHeader || overFooter){
                    // The first event of an over-pull reaches the children as a cancel, so the
                    // list stops its own scrolling and press handling while this layout moves.
                    if (!removeEvent)ev.setAction(MotionEvent.ACTION_CANCEL);
                }

                veloTracker.addMovement(ev);

                if (overHeader){
                    // The header follows a third of the finger distance: a 300 px pull down from
                    // offset 0 gives -100.
                    int _scroll_to = scrollFromY + _y/3;
                    // Pushed back past the top, the offset clamps at 0 and the event becomes a
                    // down with a fresh baseline, so the list resumes scrolling and a new
                    // over-pull can start later.
                    if (_scroll_to > 0){
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = ev.getY(_index);
                        scrollFromY = 0;
                        _scroll_to = 0;
                        removeEvent = false;overHeader = false;overFooter = false;
                    }
                    scrollTo(0, _scroll_to);
                    updateStatus();
                }

                if (overFooter){
                    // The footer follows the finger one to one: 90 px up from offset 0 gives 90.
                    int _scroll_to = scrollFromY + _y;
                    if (_scroll_to < 0){
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        touchFromY = ev.getY(_index);
                        scrollFromY = 0;
                        _scroll_to = 0;
                        removeEvent = false;overHeader = false;overFooter = false;
                    }
                    scrollTo(0, _scroll_to);
                    updateStatus();
                }

                return true;
            }
        }
        return true;
    }

    public void onCancleOrUp(MotionEvent ev){
        // Without an over-pull in this gesture, only the tracker is released and the offset is
        // left as it is.
        if (!overHeader && !overFooter){
            veloTracker.recycle();
            veloTracker = null;
            return;
        }

        // Velocity in pixels per second, capped at the maximum fling speed; a positive value means
        // the finger was moving down.
        veloTracker.computeCurrentVelocity(1000,maxumFling);
        int _yvelocity = (int) veloTracker.getYVelocity();
        veloTracker.recycle();
        veloTracker = null;
        int _start = getScrollY();
        if (Math.abs(_yvelocity) > minumFling){

            if (freshStatus == FRESH_RELEASE && _yvelocity > 0)freshLoading();
            if (fetchStatus == FETCH_RELEASE && _yvelocity < 0)fetchLoading();

            // The fling may rest at -headerSize only while refreshing after a downward flick over
            // the header, and at footerSize only while loading after an upward flick over the
            // footer; otherwise it ends at 0. The velocity is negated because finger motion down
            // lowers the offset.
            int _low_limit = freshStatus == FRESH_LOADING && _yvelocity > 0 && overHeader?-headerSize:0;
            int _high_limit = fetchStatus == FETCH_LOADING && _yvelocity < 0 && overFooter?footerSize:0;
            overScroller.fling(0,_start,0,-_yvelocity,0,0,_low_limit,_high_limit);
            invalidate();

        } else {
            // A slow release snaps to the header or footer height when in release and starts
            // loading, then clamps into the limits. With headerSize 120, a release at -200 goes to
            // -120 over 160 ms; a release at -60 in pull goes to 0 over 120 ms.
            int _target = _start;
            if (freshStatus == FRESH_RELEASE){_target = -headerSize; freshLoading();}
            if (fetchStatus == FETCH_RELEASE){_target = footerSize; fetchLoading();}
            int _low_limit = freshStatus == FRESH_LOADING?-headerSize:0;
            int _high_limit = fetchStatus == FETCH_LOADING?footerSize:0;

            _target = Math.max(_low_limit,_target);
            _target = Math.min(_high_limit,_target);

            if (_target != _start){
                int _dif = _target-_start;
                int _duration = Math.min(2*Math.abs(_dif),180);
                overScroller.startScroll(0,_start,0,_dif, _duration);
                invalidate();
            }
        }
    }

    /**
     * onRefresh is called each time the header enters loading, and onGetmore each time the footer
     * does.
     */
    public interface RefreshOrLoadListener {
        public void onRefresh();
        public void onGetmore();
    }

}
