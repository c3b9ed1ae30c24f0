package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Looping ViewPager for a CarouselPagerAdapter. It turns to the next page every TURN_DELAY ms
 * while its life cycle is LIFE_RESUME (the start state) and it is on screen; a touch holds the turn
 * until the finger lifts. LIFE_PAUSE stops turning until LIFE_RESUME again, LIFE_DESTROY for
 * good (a pager the user turns by hand).
 */
public class CarouselViewPager extends ViewPager {

    public static final int LIFE_RESUME = 0;
    public static final int LIFE_PAUSE = 1;
    public static final int LIFE_DESTROY = 2;

    private static final long TURN_DELAY = 3000;

    private int lifeCycle = LIFE_RESUME;

    private final Runnable turnRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            postDelayed(this, TURN_DELAY);
        }
    };

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLifeCycle(int lifeCycle) {
        if (this.lifeCycle == LIFE_DESTROY) {
            return;
        }
        this.lifeCycle = lifeCycle;
        if (lifeCycle == LIFE_RESUME) {
            startTurn();
        } else {
            removeCallbacks(turnRunnable);
        }
    }

    /**
     * With a looping adapter, real page item is shown in the middle of the loop, so the user can
     * turn both ways from it. The position reported to page listeners is then a multiple of the
     * real count plus item.
     */
    @Override
    public void setCurrentItem(int item) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof CarouselPagerAdapter) {
            int real = ((CarouselPagerAdapter<?>) adapter).getCountOfVisual();
            if (real > 1) {
                item = real * (CarouselPagerAdapter.LOOP / 2) + item % real;
            }
        }
        super.setCurrentItem(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(turnRunnable);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startTurn();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnRunnable);
        super.onDetachedFromWindow();
    }

    private void startTurn() {
        removeCallbacks(turnRunnable);
        if (lifeCycle == LIFE_RESUME) {
            postDelayed(turnRunnable, TURN_DELAY);
        }
    }
}
