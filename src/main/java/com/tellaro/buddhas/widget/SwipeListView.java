/*
 * A ListView that lets one SwipeLayout row at a time be dragged sideways, while keeping normal
 * vertical scrolling. On each down, dispatchTouchEvent records the row under the finger and its
 * adapter item. Early moves compared against the touch slop pick TOUCH_STATE_SCROLL, where
 * ListView handles the gesture, or TOUCH_STATE_SWIPED, where events are forwarded to the row's
 * onSwipeEvent. From then on, onInterceptTouchEvent takes the stream away from the children. A
 * down while a row is open switches to TOUCH_STATE_CANCLE, which only closes that row. After each
 * draw, checkSwipeChild re-finds the adapter item among the visible rows, so recycled views don't
 * carry the swipe to the wrong item.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView
{
	static final int TOUCH_STATE_OFFSET = 0;
	static final int TOUCH_STATE_SWIPED = 1;
	static final int TOUCH_STATE_SCROLL = 2;
	static final int TOUCH_STATE_CANCLE = 3;
	/**
	 * Starts as SCROLL. Each down resets it to OFFSET (undecided) until a move passes the slop.
	 */
	int touchState;
	float touchFromX, touchFromY;
	int mTouchSlop;
	boolean allow_slop;
	
	SwipeLayout swipeChild;
	Object swipeObject;
	int pointer_id;
	boolean startSwpie;

	public SwipeListView(Context context)
	{
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		touchState = TOUCH_STATE_SCROLL;
	}
	
	public void cancleSwipeObject()
	{
		// Leaves swipeChild set, so on the next draw no visible item matches a null object, and
		// checkSwipeChild closes and drops the row.
		swipeObject = null;
		invalidate();
	}
	
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		checkSwipeChild();
	}
	
	private void checkSwipeChild()
	{
		int index;
		if (swipeChild != null)
		{
			try
			{
				index = -1;
				int position = getFirstVisiblePosition();
				int lastIndex = getLastVisiblePosition();
				// Linear search over the visible positions for an item equal by equals(); a null
				// item or a null swipeObject never matches.
				for (; position <= lastIndex; ++position)
				{
					if (ObjectEquals(getObject(position), swipeObject))
					{
						index = position;
						break;
					}
				}
				View item = getChildUi(index);
				if (index < 0)
				{
					swipeChild.quick_close();
					swipeChild = null;
					swipeObject = null;
					return;
				}
				else if (swipeChild != item)
				{
					// The item moved to another recycled view. The old view is closed and the new
					// one jumps open if the old one was open.
					boolean wasOpen = swipeChild.openState();
					swipeChild.quick_close();
					swipeChild = null;
					// If the matching view is not a SwipeLayout, this cast throws, and the catch
					// block below closes the old row.
					swipeChild = (SwipeLayout) item;
					swipeChild.touchFromX = touchFromX;
					if (wasOpen)
						swipeChild.quick_swipe();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure while matching closes the row and forgets its item, but keeps the
				// swipeChild reference.
				if (swipeChild != null)
				{
					swipeChild.quick_close();
					swipeObject = null;
				}
			}
		}
	}
	
	public boolean listSwiped()
	{
		return swipeChild != null;
	}
	
	private boolean ObjectEquals(Object object, Object other)
	{
		if (object != null && other != null)
		{
			return object.equals(other);
		}
		return false;
	}
	
	private Object getObject(int idx)
	{
		try
		{
			return getAdapter().getItem(idx);
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	private View getChildUi(int position)
	{
		// Converts an adapter position into a child index. For example, position 12 with first
		// visible position 10 gives child 2.
		return getChildAt(position - getFirstVisiblePosition());
	}

	private void performActionDown(MotionEvent event)
	{
		touchState = TOUCH_STATE_OFFSET;
		pointer_id = event.getPointerId(0);
		int x = (int) event.getX();
		int y = (int) event.getY();
		touchFromX = event.getX();
		touchFromY = event.getY();
		allow_slop = false;

		checkSwipeChild();
		// A down while a row is open is spent only on closing it, so the same touch can't start a
		// scroll or a new swipe.
		if (swipeChild != null && swipeChild.openState())
		{
			touchState = TOUCH_STATE_CANCLE;
		}
		else
		{
			int position = pointToPosition(x, y);
			View groupView = getChildUi(position);
			swipeObject = getObject(position);// adapter item under the touch
			if (groupView instanceof SwipeLayout)
				swipeChild = (SwipeLayout) groupView;
			else
				swipeChild = null;
		}
		if (swipeChild != null)
		{
			// The row measures its drag from the same pointer and starting x as the list.
			swipeChild.touchFromX = touchFromX;
			swipeChild.pointer_id = pointer_id;
		}
		else
		{
			touchState = TOUCH_STATE_SCROLL;
			//由于使用了ListView来作为滚动容器，故在其子View为null的情况下换成一般的Touch事件处理
		}
	}
	
	private void onSecondPointerUp(MotionEvent event)
	{
		int action = event.getAction();
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (event.getPointerId(index) == pointer_id)
		{
			index = index == 0 ? 1 : 0;
			pointer_id = event.getPointerId(index);
			touchFromX = event.getX(index);
			touchFromY = event.getY(index);
		}
		if (swipeChild != null)
		{
			swipeChild.touchFromX = touchFromX;
			swipeChild.pointer_id = pointer_id;
		}
	}
	
	private void performActionMove(MotionEvent event)
	{
		int moveIndex = event.findPointerIndex(pointer_id);
		float x = event.getX(moveIndex);
		float y = event.getY(moveIndex);
		int dx = (int) Math.abs(touchFromX - x);
		int dy = (int) Math.abs(touchFromY - y);
		// Vertical movement is checked first, so a diagonal move past the slop on both axes
		// scrolls. For example, with a slop of 16, dx 20 and dy 18 scroll the list.
		if (dy > mTouchSlop)
		{
			touchState = TOUCH_STATE_SCROLL;
			allow_slop = true;
		}
		else if (dx > mTouchSlop)
		{
			touchState = TOUCH_STATE_SWIPED;
			allow_slop = true;
			startSwpie = true;
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			startSwpie = false;
			performActionDown(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		boolean intercept;
		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_OFFSET)
				performActionMove(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondPointerUp(event);
			break;
		}
		intercept = super.onInterceptTouchEvent(event);
		// Besides ListView's own decision, every event after the down is taken once a cancel or a
		// slop decision has happened, so the row's children stop receiving the gesture. The down
		// itself is never taken, so children still see it.
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN && (intercept || touchState == TOUCH_STATE_CANCLE || allow_slop))
			intercept = true;
		
		return intercept;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		switch(action)
		{
		case MotionEvent.ACTION_POINTER_UP:
			onSecondPointerUp(event);
			break;
		}
		switch (touchState)
		{
		// While undecided, ListView still receives every event, so taps and presses keep working
		// until the slop is passed.
		case TOUCH_STATE_OFFSET:
			if (action == MotionEvent.ACTION_MOVE)
				performActionMove(event);
			super.onTouchEvent(event);
			break;
		case TOUCH_STATE_SCROLL:
			super.onTouchEvent(event);
			break;
		case TOUCH_STATE_SWIPED:
			if (swipeChild != null)
				swipeChild.onSwipeEvent(event);
			break;
		// For the rest of this gesture, events only close the open row; nothing scrolls.
		case TOUCH_STATE_CANCLE:
			if (swipeChild != null)
			{
				swipeChild.smoothClose();
				swipeChild = null;
			}
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}
}
