/*
 * A toggle view that draws a background and a square thumb, which slides between x 0 and the width
 * minus the thumb size. The thumb's side is the smaller of the width and the height. Dragging
 * moves the thumb by raw screen x. On release, the fling direction, or otherwise a simple flip,
 * picks the new state. changeState stores it and calls the listener only for touch-driven changes,
 * so setChecked from code does not notify. reviseScrollX then animates slideCurrX with the
 * Scroller, which computeScroll advances on each frame.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.tellaro.buddhas.R;

public class SwitchButton extends View
{
	Drawable defaultDrawable, checkedDrawable;
	Drawable defaultThumbDrawable, checkedThumbDrawable;
	Rect bounds;
	Scroller mScroller;
	VelocityTracker veTracker;
	int slideFromX, slideCurrX;
	float touchFromX;
	int minumFling, maxumFling;
	boolean slopHappen;
	boolean switchChecked = false;
	onStateChangeListener stateListener;
	
	public SwitchButton(Context context)
	{
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		minumFling = config.getScaledMinimumFlingVelocity();
		maxumFling = config.getScaledMaximumFlingVelocity();
		bounds = new Rect();
		// Each drawable falls back to a bundled one.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
		// Each of the four drawables falls back to a bundled resource when its attribute is
		// missing.
		defaultThumbDrawable = array.getDrawable(R.styleable.SwitchButton_sbDefaultThumb);
		if (defaultThumbDrawable == null)
			defaultThumbDrawable = context.getResources().getDrawable(R.drawable.switch_thumb_checked);
		checkedThumbDrawable = array.getDrawable(R.styleable.SwitchButton_sbCheckedThumb);
		if (checkedThumbDrawable == null)
			checkedThumbDrawable = context.getResources().getDrawable(R.drawable.switch_thumb_checked);
		defaultDrawable = array.getDrawable(R.styleable.SwitchButton_sbDefaultDrawable);
		if (defaultDrawable == null)
			defaultDrawable = context.getResources().getDrawable(R.drawable.switch_base_default);
		checkedDrawable = array.getDrawable(R.styleable.SwitchButton_sbCheckedDrawable);
		if (checkedDrawable == null)
			checkedDrawable = context.getResources().getDrawable(R.drawable.switch_base_checked);
		array.recycle();
	}
	
	/**
	 * Stores the listener that changeState calls after a touch-driven change.
	 */
	public void onStateChangeListener(onStateChangeListener listener)
	{
		stateListener = listener;
	}
	
	public boolean getChecked()
	{
		return switchChecked;
	}

	public void setChecked(boolean checked)
	{
		// Passing slide=true makes changeState skip the listener.
		if (switchChecked != checked)
			changeState(true, checked);
	}
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Re-aims the thumb after each measure, because its end position depends on the width.
		reviseScrollX();
	}

	public void onDraw(Canvas canvas)
	{
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		Drawable drawable = switchChecked ? checkedDrawable : defaultDrawable;
		bounds.left = 0;
		bounds.right = width;
		bounds.top = 0;
		bounds.bottom = height;
		drawable.setBounds(bounds);
		drawable.draw(canvas);
		
		drawable = switchChecked ? checkedThumbDrawable : defaultThumbDrawable;
		// The thumb is a square centered vertically. For example, a 100x40 view gets a 40x40 thumb
		// that slides over x 0..60.
		height = Math.min(width, height);
		bounds.top = (getMeasuredHeight() - height) / 2;
		bounds.bottom = bounds.top + height;
		
		bounds.left = slideCurrX;
		bounds.right = slideCurrX + height;
		drawable.setBounds(bounds);
		drawable.draw(canvas);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if (veTracker == null)
			veTracker = VelocityTracker.obtain();
		veTracker.addMovement(event);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		height = Math.min(width, height);
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			// Stops a scrolling parent, such as a list, from stealing the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// The drag starts from the resting end of the current state, not from slideCurrX,
			// which an aborted animation may have left mid-way.
			slideFromX = switchChecked ? width - height : 0;
			touchFromX = event.getRawX();
			slopHappen = false;
			break;
		case MotionEvent.ACTION_MOVE:
		{ // for slide
			// Follows the finger and clamps to [0, width - height]. For example, with a 100x40
			// view, starting at 0 and moving +80 px stops at 60.
			slideCurrX = (int) (slideFromX + event.getRawX() - touchFromX);
			slideCurrX = Math.min(width - height, slideCurrX);
			slideCurrX = Math.max(0, slideCurrX);
			invalidate();
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		{ // for slide
			// Resets the reference point to the current thumb position, so the drag continues
			// without a jump when a pointer lifts.
			touchFromX = event.getRawX();
			slideFromX = slideCurrX;
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			onTouchFinish();
		}
			break;
		}
		return true;
	}

	public void onTouchFinish()
	{
		boolean checked = false;
		veTracker.computeCurrentVelocity(1000, maxumFling);
		int velocityX = (int) veTracker.getXVelocity();
		veTracker.recycle();
		veTracker = null;
		// A fling to the right checks the switch and a fling to the left unchecks it. A slower
		// release, including a plain tap, simply flips the state, wherever the thumb was dropped.
		if (Math.abs(velocityX) > minumFling)
		{
			checked = velocityX > 0;
		}
		else
		{
			checked = !switchChecked;
		}
		changeState(false, checked);
	}

	private void changeState(boolean slide, boolean checked)
	{
		if (switchChecked != checked)
		{
			switchChecked = checked;
			if (!slide)
			{
				if (stateListener != null)
					stateListener.onStateChanged(checked);
			}
		}
		reviseScrollX();
	}

	private void reviseScrollX()
	{
		int width = getMeasuredWidth();
		int height = Math.min(width, getMeasuredHeight());
		
		int startX = slideCurrX;
		int endX = switchChecked ? width - height : 0;
		if (endX != startX)
		{
			// The duration in milliseconds equals the distance in pixels; for example, 60 px takes
			// 60 ms. When the thumb is already at the end, nothing animates, but the view still
			// redraws.
			int duration = Math.abs(endX - startX);
			mScroller.startScroll(startX, 0, endX - startX, 0, duration);
		}
		invalidate();
	}

	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			slideCurrX = mScroller.getCurrX();
			invalidate();
		}
	}
	
	static public interface onStateChangeListener
	{
		public void onStateChanged(boolean check);
	}
}
