/*
 * Checks that the pager ignores a swipe until setNoScroll(false) is called and then turns one page
 * on the same swipe. It attaches a three-page pager of empty frames to a Robolectric activity at
 * 400 by 300 and drives it with made-up touch events. It drains the main looper after attaching
 * and after each swipe, so work posted by layout and the gesture runs before getCurrentItem is
 * read.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * The gift panel's group pager: a swipe turns it only after setNoScroll(false).
 */
@RunWith(RobolectricTestRunner.class)
public class NoScrollViewPagerTest {

    @Test
    public void swipeTurnsPageOnlyWhenScrollAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoScrollViewPager pager = new NoScrollViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Three pages, so a left swipe from page 0 has a next page to land on and the
                // expected item after it is 1.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key: instantiateItem returns the view it added, so
                // ViewPager matches a child to its page by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new FrameLayout(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Attached, as ViewPager makes no pages off screen.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 300));
        shadowOf(Looper.getMainLooper()).idle();

        // No setNoScroll call has been made yet, so this swipe tests the pager's default, which
        // the test expects to hold page 0.
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setNoScroll(false);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * Drags from x 350 to x 50 at y 150 in ten moves of 30 px, 10 ms apart, then lifts at t+110.
     * That covers 300 px of the 400 px width, more than half a page.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 150, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 350 - i * 30, 150, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 150, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
