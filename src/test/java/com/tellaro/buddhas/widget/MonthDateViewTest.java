/*
 * Lays out the calendar view at a fixed 700-pixel width, taps a day cell with synthetic touch
 * events and turns the month both ways. It checks the selected day, the listener calls and the
 * month label the view writes into the attached TextView.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The offerings calendar: a tap on a day selects it and reports it, and the month arrows turn the
 * month across the year's end; the selected day is what the offerings page is opened with.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthDateViewTest {

    @Test
    public void tapSelectsDayAndArrowsTurnTheYear() {
        MonthDateView view = new MonthDateView(RuntimeEnvironment.getApplication());
        TextView monthText = new TextView(RuntimeEnvironment.getApplication());
        view.setTextView(monthText);
        final List<String> dates = new ArrayList<>();
        view.setOnMonthDateListener(new MonthDateView.OnMonthDateListener() {
            @Override
            public void onClickOnDate(int year, int month, int day) {
                dates.add(year + "-" + month + "-" + day);
            }

            @Override
            public void onClickOnMonth(int year, int month) {
            }
        });
        view.setMonthData(2024, 12);
        // Measuring and laying out gives the view a size for the tap coordinates to fall into. The
        // height is left unspecified, so the view picks its own and the test reads it back.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 700, view.getMeasuredHeight());
        assertEquals("2024年12月", monthText.getText().toString());

        // 1 December 2024 is a Sunday, so row 1, column 2 (Tuesday) is the 10th.
        float rowHeight = view.getMeasuredHeight() / 5f;
        // With seven columns over 700 pixels, x=250 falls in column index 2, and y at 1.5 row
        // heights falls in the middle of row index 1.
        tap(view, 250, rowHeight * 1.5f);
        assertEquals(10, view.getmSelDay());
        assertEquals("20241210", view.getYearMonthDay());
        assertEquals("[2024-12-10]", dates.toString());

        // Going right from month 12 gives month 1 of the next year with day 1 selected; going left
        // crosses the year's end back again.
        view.onRightClick();
        assertEquals("202501", view.getYearMonth());
        assertEquals("20250101", view.getYearMonthDay());
        assertEquals("2025年01月", monthText.getText().toString());
        view.onLeftClick();
        assertEquals("202412", view.getYearMonth());
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point 50 ms apart make a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
