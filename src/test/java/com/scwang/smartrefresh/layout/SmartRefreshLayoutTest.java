package com.scwang.smartrefresh.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pull or autoRefresh starts one refresh, pull-up one load, and finish closes them (RepairRecordPage's list). */
@RunWith(RobolectricTestRunner.class)
public class SmartRefreshLayoutTest {
    private SmartRefreshLayout layout;
    private Part header;
    private Part footer;
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        layout = new SmartRefreshLayout(context);
        layout.addView(new View(context));
        layout.onFinishInflate();
        header = new Part(context);
        footer = new Part(context);
        layout.setRefreshHeader(header);
        layout.setRefreshFooter(footer);
        layout.setOnRefreshListener(l -> refreshes++);
        layout.setOnLoadMoreListener(l -> loads++);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);
    }

    @Test
    public void autoRefreshRunsOnceUntilFinished() {
        assertTrue(layout.autoRefresh());
        assertFalse(layout.autoRefresh());
        assertEquals(1, refreshes);
        assertEquals(RefreshState.Refreshing, layout.getState());

        layout.finishRefresh();
        assertEquals(RefreshState.RefreshFinish, layout.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Part.FINISH_DELAY));
        assertEquals(RefreshState.None, layout.getState());
        assertEquals(Arrays.asList(RefreshState.RefreshReleased, RefreshState.Refreshing,
                RefreshState.RefreshFinish, RefreshState.None), header.states);

        assertTrue(layout.autoRefresh());
        assertEquals(2, refreshes);
    }

    @Test
    public void pullDownPastHeaderRefreshesShortPullDoesNot() {
        drag(100, 150);
        assertEquals(0, refreshes);
        assertEquals(RefreshState.None, layout.getState());

        drag(100, 400);
        assertEquals(1, refreshes);
        assertEquals(RefreshState.Refreshing, layout.getState());
    }

    @Test
    public void pullUpLoadsOnlyWhenLoadMoreIsEnabled() {
        layout.setEnableLoadMore(false);
        drag(700, 300);
        assertEquals(0, loads);

        layout.setEnableLoadMore(true);
        drag(700, 300);
        assertEquals(1, loads);
        assertEquals(RefreshState.Loading, layout.getState());
        layout.finishLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Part.FINISH_DELAY));
        assertEquals(RefreshState.None, layout.getState());
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    /** A 100 px header or footer that records the states it hears. */
    private static class Part extends LinearLayout implements RefreshHeader, RefreshFooter {
        static final int FINISH_DELAY = 10;
        final List<RefreshState> states = new ArrayList<>();

        Part(Context context) {
            super(context);
            setMinimumHeight(100);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public SpinnerStyle getSpinnerStyle() {
            return SpinnerStyle.Translate;
        }

        @Override
        public void setPrimaryColors(int... colors) {
        }

        @Override
        public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
        }

        @Override
        public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        }

        @Override
        public void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        }

        @Override
        public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        }

        @Override
        public int onFinish(RefreshLayout refreshLayout, boolean success) {
            return FINISH_DELAY;
        }

        @Override
        public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
        }

        @Override
        public boolean isSupportHorizontalDrag() {
            return false;
        }

        @Override
        public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
            states.add(newState);
        }

        @Override
        public boolean setNoMoreData(boolean noMoreData) {
            return false;
        }
    }
}
