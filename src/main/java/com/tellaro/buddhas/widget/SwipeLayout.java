/*
 * Lays its children side by side in a row and slides its content left to reveal the second child,
 * either following a finger or animating to the open or closed end. A SwipeListView parent decides
 * when a horizontal drag starts, copies touchFromX and pointer_id in, and then forwards events to
 * onSwipeEvent. On release, fling velocity or the halfway point sets openState, and smoothScroll
 * starts the Scroller. computeScroll copies the Scroller's position into the scroll offset on each
 * frame. A child at index 1 must exist, because several methods read its measured width.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.tellaro.buddhas.R;

public class SwipeLayout extends FrameLayout
{
	Scroller mScroller;
	int swipeWidth;
	int scrollFromX;
	int maxumFling, minumFling, mTouchSlop;
	boolean openState;
	float touchFromX;
	int pointer_id;
	VelocityTracker velTracker;
	
	public SwipeLayout(Context context)
	{
		this(context,null);
	}

	public SwipeLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mScroller = new Scroller(context);
		
		TypedArray typeArr = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
		// Falls back to 320 pixels when the attribute is not set in XML.
		swipeWidth = typeArr.getDimensionPixelSize(R.styleable.SwipeLayout_swipeWidth, 320);
		typeArr.recycle();
		
		ViewConfiguration config = ViewConfiguration.get(context);
		maxumFling = config.getScaledMaximumFlingVelocity();
		minumFling = config.getScaledMinimumFlingVelocity();
		mTouchSlop = config.getScaledTouchSlop();
	}
	
	public void setSwipeWidth(int width)
	{
		swipeWidth = width;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childCount = getChildCount();
		int offset = 0;
		// Each child sits to the right of the one before it, at its measured width, regardless of
		// l/t/r/b. For example, with a 1080-wide first child and a 200-wide second, the second
		// spans x 1080..1280 and stays off-screen until scrollX reaches 200.
		for (int i = 0; i < childCount; ++i)
		{
			View item = getChildAt(i);
			int width = item.getMeasuredWidth();
			int height = item.getMeasuredHeight();
			item.layout(offset, 0, offset + width, height);
			offset += width;
		}
	}
	
	boolean openState()
	{
		return openState;
	}
	
	void smoothClose()
	{
		openState = false;
		smoothScroll();
	}
	
	void quick_close()
	{
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		openState = false;
		scrollTo(0,0);
	}
	
	void quick_swipe()
	{
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		openState = true;
		// Scrolling by the second child's width lines its right edge up with this view's right
		// edge.
		scrollTo(getChildAt(1).getMeasuredWidth(), 0);
	}
	
	void smoothScroll()
	{
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		int rightWidth = getChildAt(1).getMeasuredWidth();
		int endX = openState ? rightWidth : 0;
		int startX = getScrollX();
		int dx = endX - startX;
		// The duration in milliseconds equals the distance in pixels, capped at 180. So 120 px
		// takes 120 ms, 300 px takes 180 ms, and a zero distance gives a zero-length scroll.
		int duration = Math.min(Math.abs(dx), 180);
		mScroller.startScroll(startX, 0, dx, 0, duration);
		invalidate();
	}
	
	void onSecondPointerUp(MotionEvent event)
	{
		int action = event.getAction();
		int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (event.getPointerId(index) == pointer_id)
		{
			// Handles only the first two pointers: if the tracked pointer lifts, the other one
			// becomes the tracked pointer and its x becomes the new reference.
			index = index == 0 ? 1 : 0;
			pointer_id = event.getPointerId(index);
			touchFromX = event.getX(index);
		}
	}
	
	void onTouchCancleOrUp()
	{
		// The velocity is in pixels per second, capped at the system maximum fling.
		velTracker.computeCurrentVelocity(1000, maxumFling);
		float xVelocity = velTracker.getXVelocity();
		int rightWidth = getChildAt(1).getMeasuredWidth();
		if (Math.abs(xVelocity) > minumFling)
		{
			// A fast finger moving left (negative velocity) opens the row, and a fast one moving
			// right closes it.
			openState = xVelocity < 0;
		}
		else
		{
			int middle = rightWidth / 2;
			// A slow release snaps to the nearer end. For example, with rightWidth 200 and scrollX
			// 120, 120 > 100, so the row opens.
			openState = getScrollX() > middle;
		}
		smoothScroll();
	}
	
	void onSwipeEvent(MotionEvent event)
	{
		if (velTracker == null)
			velTracker = VelocityTracker.obtain();
		velTracker.addMovement(event);
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
		{
			int moveIndex = event.findPointerIndex(pointer_id);
			// A finger moving left lowers x, so delta becomes positive and the content scrolls
			// further open. For example, with touchFromX 500 and the current x 440, this scrolls
			// to scrollFromX + 60, with no clamping.
			int delta = (int) (touchFromX - event.getX(moveIndex));
			scrollTo(scrollFromX + delta, 0);
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondPointerUp(event);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onTouchCancleOrUp();
			// The tracker is released at the end of each gesture, so the next swipe obtains a
			// fresh one at the null check above.
			velTracker.recycle();
			velTracker = null;
			break;
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		View delView = getChildAt(1);
		int rightWidth = delView.getMeasuredWidth();
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			// left is the on-screen x of the exposed second child. For example, with a width of
			// 1080 and scrollX 200, the strip is 880..1080. A down inside it stops the parent
			// intercepting, so the revealed child receives the tap.
			int left = getMeasuredWidth() - getScrollX();
			float currx = event.getX();
			if (currx > left && currx < left + rightWidth)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void computeScroll()
	{
		// Keeps running until the Scroller finishes; each invalidate requests another frame and
		// another call here.
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		}
	}
}
