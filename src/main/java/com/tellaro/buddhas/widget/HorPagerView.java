/*
 * An AdapterView that shows adapter items as full-size pages stacked vertically and moved by the
 * vertical scroll offset. It materializes only the pages within one viewHeight above and below the
 * current scroll, detaching the others into a recycle list that feeds the adapter's convertView.
 * Layout is done in onMeasure, which demands exact sizes, clamps the scroll and rebuilds all
 * children after a data change. A drag scrolls directly, and on release the view snaps to a page
 * chosen by fling velocity or by nearest page. The Scroller animation is driven from
 * computeScroll, which reports the page it settles on to the listener and reschedules the optional
 * auto-turn.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.tellaro.buddhas.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class HorPagerView extends AdapterView<ListAdapter> {
	
	PositionHorListener listener;
	Scroller mScroller;
	DataObserver dataObserver;
	ListAdapter listAdapter;
	boolean dataChanged;
	/**
	 * Page step used for all scroll arithmetic; this resource default is replaced by the
	 * viewheight attribute in the constructor when that attribute is set.
	 */
	int viewHeight = getResources().getDimensionPixelSize(R.dimen.more_maxhead_height);
	/**
	 * Children currently attached; recyclelist holds detached views for reuse as convertView, and
	 * destroylist is a scratch list so that positionmap is not modified while its keys are being
	 * iterated.
	 */
	LinkedList<View> activeslist;
	LinkedList<View> recyclelist;
	LinkedList<View> destroylist;
	/**
	 * Maps each attached child to its adapter position stored as a string.
	 */
	HashMap<View, String> positionmap;
	TurnRunnable turnRunnable;
	int mTouchSlop , maxumFling , minumFling;
	boolean allow_slop;
	float touchFromY;
	int slideFromY;
	int pointer_id;
	VelocityTracker ev_tracker;
	/**
	 * Guards the child lists in refreshlist and in the bulk removeChild.
	 */
	Object lockObject = new Object();
	boolean autoTurn = false;
	
	
	public void setPositionHorListener(PositionHorListener listener){
		this.listener = listener;
	}
	
	@Override
	public ListAdapter getAdapter() {
		return null;
	}

	@Override
	public void setAdapter(ListAdapter listAdapter) {
		// The old adapter is unregistered before the swap so its later changes no longer trigger a
		// relayout.
		if(this.listAdapter != null){
			this.listAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.listAdapter = listAdapter;
		if(listAdapter != null){
			listAdapter.registerDataSetObserver(dataObserver);
		}
		// Makes the next onMeasure drop every child and rebuild from the new data.
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public HorPagerView(Context context) {
		this(context, null);
	}

	public HorPagerView(Context context, AttributeSet attrs) {
		this(context, attrs , 0);
	}
	
	public HorPagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		dataObserver = new DataObserver();
		activeslist = new LinkedList<>();
		recyclelist = new LinkedList<>();
		destroylist = new LinkedList<>();
		positionmap = new HashMap<>();
		
		ViewConfiguration mViewconfig = ViewConfiguration.get(context);
		mTouchSlop = mViewconfig.getScaledTouchSlop();
		maxumFling = mViewconfig.getScaledMaximumFlingVelocity();
		minumFling = mViewconfig.getScaledMinimumFlingVelocity();
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HorPagerview);
		viewHeight = ta.getDimensionPixelSize(R.styleable.HorPagerview_viewheight, viewHeight);
		ta.recycle();
		
	}

	/**
	 * Cancels any pending turn and schedules the first one after 2 seconds; later turns are
	 * scheduled by computeScroll, 3 seconds after each animation settles.
	 */
	public void startAutoTurn(){
		autoTurn = true;
		if(turnRunnable != null){
			removeCallbacks(turnRunnable);
		}
		turnRunnable = new TurnRunnable();
		postDelayed(turnRunnable, 2000);
	}
	
	@Override
	public void computeScroll() {
		// True while the Scroller is animating; each frame applies the offset, attaches or
		// detaches pages and invalidates to request the next frame.
		if(mScroller.computeScrollOffset()){
			int scrollY = mScroller.getCurrY();
			scrollTo(0, scrollY);
			refreshlist();
			invalidate();
			if(mScroller.isFinished()){
				// For example, scrollY 1200 with viewHeight 400 reports page 3.
				int index = scrollY / viewHeight;
				int totalCount = getCount();
				if(index > -1 && index < totalCount){
					if(listener != null){
						listener.onPositionHorChange(index);
					}
				}
				
				// Auto-turn resumes only when the animation ends exactly on a page boundary and no
				// turn is already pending; touch handling clears turnRunnable, so a turn is
				// rescheduled after the user's snap animation.
				if((scrollY%viewHeight) == 0 && (autoTurn && turnRunnable == null)){
					turnRunnable = new TurnRunnable();
					postDelayed(turnRunnable, 3000);
				}
			}
		}
	}
	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthmode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightmode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Any size mode other than EXACTLY on either axis throws.
		if(widthmode != MeasureSpec.EXACTLY || heightmode != MeasureSpec.EXACTLY){
			throw new RuntimeException(getClass().getName() + " width and height must exactly");
		}	
	
		setMeasuredDimension(width, height);
		
		// The scroll is clamped before the visible range is computed, so refreshlist never works
		// from a position past the last page.
		checkScroll();
		
		int historyChildNums = getChildCount();
		if(dataChanged){
			removeChild();
			dataChanged = false;
		}
		
		refreshlist();

		int currentChildNums = getChildCount();
		// The listener hears page 0 when children first appear on an empty view.
		if(historyChildNums == 0 && currentChildNums > 0){
			if(listener != null){
				listener.onPositionHorChange(0);
			}
		}
		
	}


	private void checkScroll(){
		// Clamp the scroll position (or the pending scroll target) to the last page.
		int computeScrollY = mScroller.isFinished()? getScrollY() : mScroller.getFinalY();
		// With 5 items and viewHeight 400 the limit is 1600; an empty adapter gives 0 through
		// Math.max.
		int totalPosition = Math.max(0, viewHeight * (getCount() - 1));
		if(computeScrollY > totalPosition){
			mScroller.abortAnimation();
			scrollTo(0, totalPosition);
		}
	}
	
	
	private void removeChild(){
		synchronized (lockObject) {
			// Walks backwards because each removal takes the view out of activeslist.
			for(int x = activeslist.size() - 1; x >= 0 ;x--){
				View view = activeslist.get(x);
				removeChild(view);
			}
		}
	}
	
	private void removeChild(View view){
	    cleanupLayoutState(view);
	    // The in-layout removal does not request another layout, since this runs during onMeasure.
	    removeViewInLayout(view);
		positionmap.remove(view);
		activeslist.remove(view);
		recyclelist.add(view);
	}
	
	private void appendChild(int position) {
		View recycleView = null;
		if(!recyclelist.isEmpty()){
			// Takes the oldest recycled view, if any, as the convertView.
			recycleView = recyclelist.remove(0);
		}
		View child = listAdapter.getView(position, recycleView, this);
		
		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();
		int parentPaddingLeft = getPaddingLeft();
		int parentPaddingRight = getPaddingRight();
		int parentPaddingTop = getPaddingTop();
		int parentPaddingBottom = getPaddingBottom();

		int childWidth = parentWidth - parentPaddingLeft - parentPaddingRight;
		int childHeight = parentHeight - parentPaddingTop - parentPaddingBottom;
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(childWidth, childHeight);
		addViewInLayout(child, getChildCount(), lp);
		positionmap.put(child, String.valueOf(position));
		activeslist.add(child);
		
		child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		// Each child sits one parent height below the previous one; with a 400px parent, no
		// padding and position 2, it spans 800 to 1200.
		child.layout(parentPaddingLeft, parentPaddingTop + parentHeight * position, parentWidth - parentPaddingRight, parentHeight * (position+1) - parentPaddingBottom);
	}
	
	private void refreshlist() {
		synchronized (lockObject) {
			int scrollY = getScrollY();
			int totalItemCount = getCount();
			
			// Keeps one page on each side of the current scroll: scrollY 850 with viewHeight 400
			// keeps pages 1 to 3. An empty adapter gives endPosition -1, so every child is removed
			// and none is added.
			int startPosition = Math.max(0, (scrollY - viewHeight) / viewHeight);
			int endPosition = Math.min(totalItemCount - 1, (scrollY + viewHeight) / viewHeight);
			
			Set<View> keyset = positionmap.keySet();
 			for(View view : keyset){
				String value = positionmap.get(view);
				int position = Integer.valueOf(value);
				if(position < startPosition || position > endPosition){
					// Views are only collected here because removeChild changes positionmap while
					// it is being iterated.
					destroylist.add(view);
				}
			}
			
 			for(View view : destroylist){
 				removeChild(view);
 			}
 			destroylist.clear();
 			
			for(int x = startPosition ; x <= endPosition; x++){
				String currentChlidPosition = String.valueOf(x);
				// A linear scan of attached positions; only missing pages are built.
				if(!positionmap.containsValue(currentChlidPosition)){
					appendChild(x);
				}
			}
			
		}
	}

	public interface PositionHorListener{
		public void onPositionHorChange(int position);
	}
	
	@Override
	public int getCount(){
		return listAdapter != null? listAdapter.getCount() : 0;
	}
	
	
	class DataObserver extends DataSetObserver{

		/**
		 * Both a change and an invalidation mark the data dirty and request a layout, which
		 * rebuilds all pages.
		 */
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
		}
		
	}
	
	
	/**
	 * When the tracked pointer lifts, tracking moves to the other pointer, and the touch and
	 * scroll baselines are reset so the page does not jump.
	 */
	public void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == pointer_id) {
			if(ev_tracker != null){
				ev_tracker.clear();
			}
			
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			pointer_id = ev.getPointerId(newPointerIndex);
			touchFromY = ev.getY(newPointerIndex);
			slideFromY = getScrollY();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Any touch cancels a pending auto-turn.
		if(turnRunnable != null){
			removeCallbacks(turnRunnable);
			turnRunnable = null;
		}
		
		boolean intercept = false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:{
				allow_slop = false;
				// A touch that lands during an animation is intercepted at once, so the finger
				// catches the moving page.
				intercept = !mScroller.isFinished();
				pointer_id = ev.getPointerId(0);
				slideFromY = getScrollY();
				touchFromY = ev.getY();
			}break;
			case MotionEvent.ACTION_POINTER_DOWN:{

			}break;
			case MotionEvent.ACTION_MOVE: {
				// 垂直移动超过阈值时拦截事件，交给本视图滚动
				int pointerid = ev.findPointerIndex(pointer_id);
				int deltaY = (int)(ev.getY(pointerid) - touchFromY);
				if(Math.abs(deltaY) > mTouchSlop){
					allow_slop = true;
					intercept = true;
					ViewParent parent = getParent();
					if(parent != null){
						// Stops ancestors from taking the gesture once a vertical drag is
						// recognized.
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
			}break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
			
			}break;
			case MotionEvent.ACTION_POINTER_UP: {
				onSecondaryPointerUp(ev);
			}break;
		}
		
		
		
		return intercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		if(turnRunnable != null){
			removeCallbacks(turnRunnable);
			turnRunnable = null;
		}
		
		if(ev_tracker == null){
			ev_tracker = VelocityTracker.obtain();
		}
		ev_tracker.addMovement(ev);
		
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:{
				allow_slop = false;
				if(!mScroller.isFinished()){
					mScroller.abortAnimation();
					// Catching a running animation counts as an active drag, so the next move
					// scrolls without waiting for the slop.
					allow_slop = true;
				}
				pointer_id = ev.getPointerId(0);
				slideFromY = getScrollY();
				touchFromY = ev.getY();
			}break;
			case MotionEvent.ACTION_POINTER_DOWN:{

			}break;
			case MotionEvent.ACTION_MOVE: {
				int pointerid = ev.findPointerIndex(pointer_id);
				// Positive when the finger moves up, which scrolls toward later pages; the drag is
				// applied without clamping to the first or last page.
				int deltaY = (int) (touchFromY - ev.getY(pointerid));
				
				if(!allow_slop){
					if(Math.abs(deltaY) > mTouchSlop){
						allow_slop = true;
						ViewParent parent = getParent();
						if(parent != null){
							parent.requestDisallowInterceptTouchEvent(true);
						}
					}
				}
				if(allow_slop){
					scrollTo(0, slideFromY + deltaY);
					refreshlist();
				}
			}break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:{
				onCancleOrUp();
			}break;
			case MotionEvent.ACTION_POINTER_UP: {
				onSecondaryPointerUp(ev);
			}break;
		}
		// Always claims the event so that the rest of the gesture reaches this view.
		return true;
	}
	
	private void onCancleOrUp(){
		// Velocity in pixels per second, capped at the system maximum fling speed.
		ev_tracker.computeCurrentVelocity(1000, maxumFling);
		int yVelocity = (int) ev_tracker.getYVelocity();
		ev_tracker.recycle();
		ev_tracker = null;
		
		int nowPage = getScrollY() / viewHeight;
		int y = getScrollY();
		int page = nowPage * viewHeight;
		// With viewHeight 400 and y 500, nowPage is 1; a fast upward fling gives page 2, a fast
		// downward fling stays on page 1, and a slow release rounds (200+500)/400 to page 1.
		if(Math.abs(yVelocity) > minumFling){
			if(yVelocity < 0){
				if(y >= page){
					nowPage += 1;
				}
			}else{
				if(y <= page){
					nowPage -= 1;
				}
			}
		}else{
			nowPage = (viewHeight/2 + y) / viewHeight;
		}
		// Clamps to the item range; with no items, min gives -1 and max raises it to 0.
		nowPage = Math.max(0, Math.min(getCount() - 1, nowPage));
		scrollToDestination(nowPage);
	}

	private void scrollToDestination(int index){
		int scrollToY = index * viewHeight;
		
		int scrollY = getScrollY();
		int deltaY = scrollToY - scrollY;
		// The animation takes 2ms per pixel, capped at 280ms: a 100px move lasts 200ms and a 400px
		// move lasts 280ms.
		int duration = Math.abs(deltaY) * 2;
		int trueDuration = Math.min(duration, 280);
		// When the view is already on the target, no animation starts, so computeScroll neither
		// notifies the listener nor reschedules an auto-turn.
		if(scrollY != scrollToY){
			mScroller.startScroll(0, scrollY, 0, deltaY, trueDuration);
			invalidate();
		}
	}
	
	public void setPageIndex(int index){
		// The index is not range-checked here; it is converted straight to a scroll target.
		scrollToDestination(index);
	}
	
	class TurnRunnable implements Runnable{

		@Override
		public void run() {
			int scrollY = getScrollY();
			
			// The check avoids dividing by zero when viewHeight is 0.
			if(viewHeight != 0){
				// Advances one page and wraps to the first page after the last one.
				int pageIndex = scrollY / viewHeight +1;
				int totalCount = getCount();
				if(pageIndex >= totalCount){
					pageIndex = 0;
				}
				scrollToDestination(pageIndex);
			}
			// Cleared so that computeScroll can schedule the next turn once this animation
			// settles.
			turnRunnable = null;
		}
		
	}

}
