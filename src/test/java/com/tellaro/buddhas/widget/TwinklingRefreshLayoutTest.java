/*
 * Drives the refresh layout with a ListView child, header and bottom views, and a listener that
 * counts onRefresh and onLoadMore calls. Each test gets a fresh layout from setUp, measured and
 * laid out at 480 by 800 by hand. It then calls startRefresh or pulls with made-up touches,
 * draining the main looper so posted callbacks run before the counts are read. Between gestures
 * the tests call finishRefreshing or finishLoadmore, since they expect no new call while one is
 * still open.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A list page's refresh layout: refresh and load-more reach the page's listener and finish. */
@RunWith(RobolectricTestRunner.class)
public class TwinklingRefreshLayoutTest {

    private TwinklingRefreshLayout refreshLayout;
    /**
     * JUnit builds a new instance for each test, so both counters start at zero every time.
     */
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        refreshLayout = new TwinklingRefreshLayout(activity);
        refreshLayout.addView(new ListView(activity));
        refreshLayout.setHeaderView(new LoadingHView(activity));
        refreshLayout.setBottomView(new LoadingView(activity));
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout layout) {
                refreshes++;
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                loads++;
            }
        });
        activity.setContentView(refreshLayout);
        refreshLayout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        refreshLayout.layout(0, 0, 480, 800);
    }

    /**
     * Moves from fromY to toY in ten equal steps 16 ms apart and lifts at toY. A pull with fromY
     * below toY asks for a refresh, the reverse for load-more. For example, pull(100, 700) passes
     * y 160, 220 and so on up to 700.
     */
    private void pull(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 240, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRefreshCallsOnRefreshOnceUntilFinished() {
        refreshLayout.startRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // The first refresh is not finished yet, so this call must not reach onRefresh again and
        // the count stays 1.
        refreshLayout.startRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes);

        refreshLayout.finishRefreshing();
        // Once finishRefreshing has closed the open refresh, startRefresh is expected to call the
        // listener again.
        refreshLayout.startRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, refreshes);
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsMore() {
        pull(100, 700);
        assertEquals(1, refreshes);
        refreshLayout.finishRefreshing();

        // The refresh was finished just before, so the layout is free to start load-more from this
        // upward pull.
        pull(700, 100);
        assertEquals(1, loads);
        refreshLayout.finishLoadmore();

        // A short pull springs back without a call.
        pull(400, 440);
        assertEquals(1, refreshes);
    }

    @Test
    public void emptyPageStopsLoadMoreUntilNextRefresh() {
        // finishData(0) marks an empty page. The test expects load-more to stay off until a
        // refresh has started and finished.
        refreshLayout.finishData(0);
        pull(700, 100);
        assertEquals(0, loads);

        // A full refresh cycle is what the test expects to turn load-more back on, so the second
        // upward pull counts one load.
        refreshLayout.startRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        refreshLayout.finishRefreshing();
        pull(700, 100);
        assertEquals(1, loads);
    }

    @Test
    public void disabledLoadMoreIsNotCalled() {
        // With load-more turned off, the same upward pull that loads in the other tests must leave
        // loads at 0.
        refreshLayout.setEnableLoadmore(false);
        pull(700, 100);
        assertEquals(0, loads);
    }
}
