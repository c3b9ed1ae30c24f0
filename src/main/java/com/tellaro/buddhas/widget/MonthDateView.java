/*
 * The selected year, month and day fields drive everything: onMeasure, onDraw and the tap hit test
 * each rebuild the grid from them, asking Calendar for the month length and the weekday of the
 * 1st. Every month change goes through showMonth, which resets the selected day, refreshes the
 * label and requests a new layout, because the number of rows can change. A tap is matched to a
 * day by turning the cell arithmetic of onDraw around. The listener hears about a change only
 * after the view has been updated, so it can read getYearMonth or getYearMonthDay straight away.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One month as a grid of days, Sunday first, one row per week. The selected day has a filled
 * circle, today is drawn in the highlight colour, and the days given to setDaysHasThingList get a
 * dot under the number. A tap on a day selects it and reports it to the OnMonthDateListener;
 * onLeftClick and onRightClick show the month before and after. A TextView given to setTextView
 * shows the month.
 */
public class MonthDateView extends View {

    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_TODAY = 0xFFD0802A;
    private static final int COLOR_SELECT_BG = 0xFFD0802A;
    private static final int COLOR_SELECT_TEXT = 0xFFFFFFFF;
    private static final int COLOR_THING = 0xFFE04040;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 44dp per week row; half of it is also the slop that tells a tap from a swipe.
     */
    private final float rowHeight;
    private final float density;

    /**
     * Month is kept 1-12, one more than Calendar's 0-based month.
     */
    private int mSelYear;
    private int mSelMonth;
    private int mSelDay;
    /**
     * Captured once in the constructor, so a view that outlives midnight keeps marking the old day
     * as today.
     */
    private final int todayYear;
    private final int todayMonth;
    private final int todayDay;

    /**
     * Day numbers 1-31; onDraw checks each day with contains, which boxes the int.
     */
    private List<Integer> daysHasThingList;
    private TextView textView;
    private OnMonthDateListener onMonthDateListener;

    private float downX;
    private float downY;

    public MonthDateView(Context context) {
        this(context, null);
    }

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        rowHeight = 44 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        Calendar calendar = Calendar.getInstance();
        todayYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        mSelYear = todayYear;
        mSelMonth = todayMonth;
        mSelDay = todayDay;
    }

    /**
     * Shows month (1-12) of year. Today is selected in the current month, the 1st in any other.
     */
    public void setMonthData(Integer year, Integer month) {
        // Goes through showMonth, so the selection is reset in the same way as on a month turn.
        showMonth(year, month);
    }

    public void onLeftClick() {
        // January wraps to December of the year before.
        if (mSelMonth == 1) {
            showMonth(mSelYear - 1, 12);
        } else {
            showMonth(mSelYear, mSelMonth - 1);
        }
        if (onMonthDateListener != null) {
            // Called after showMonth, so the arguments are the month now shown.
            onMonthDateListener.onClickOnMonth(mSelYear, mSelMonth);
        }
    }

    public void onRightClick() {
        // December wraps to January of the year after.
        if (mSelMonth == 12) {
            showMonth(mSelYear + 1, 1);
        } else {
            showMonth(mSelYear, mSelMonth + 1);
        }
        if (onMonthDateListener != null) {
            onMonthDateListener.onClickOnMonth(mSelYear, mSelMonth);
        }
    }

    private void showMonth(int year, int month) {
        mSelYear = year;
        mSelMonth = month;
        // For example, when today is 9 May 2024, showMonth(2024, 5) selects the 9th and
        // showMonth(2024, 6) selects the 1st.
        mSelDay = (year == todayYear && month == todayMonth) ? todayDay : 1;
        updateText();
        // A month can take 4, 5 or 6 rows, so the height has to be measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Days of the shown month that get a mark; null clears the marks.
     */
    public void setDaysHasThingList(List<Integer> daysHasThingList) {
        this.daysHasThingList = daysHasThingList;
        invalidate();
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        updateText();
    }

    public void setOnMonthDateListener(OnMonthDateListener onMonthDateListener) {
        this.onMonthDateListener = onMonthDateListener;
    }

    public int getmSelDay() {
        return mSelDay;
    }

    /**
     * @return the shown month as yyyyMM, e.g. "202405"
     */
    public String getYearMonth() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%04d%02d", mSelYear, mSelMonth);
    }

    /**
     * @return the selected day as yyyyMMdd, e.g. "20240509"
     */
    public String getYearMonthDay() {
        return String.format(Locale.US, "%04d%02d%02d", mSelYear, mSelMonth, mSelDay);
    }

    private void updateText() {
        if (textView != null) {
            textView.setText(String.format(Locale.US, "%d年%02d月", mSelYear, mSelMonth));
        }
    }

    private int getMonthDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the time and other fields taken from now, so only the date set next
        // counts; getActualMaximum then gives 29 for a leap February and 28 otherwise.
        calendar.clear();
        calendar.set(mSelYear, mSelMonth - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the column of the 1st, 0 for Sunday
     */
    private int getFirstDayColumn() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mSelYear, mSelMonth - 1, 1);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives a column from 0
        // to 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private int getRows() {
        // Rounds the cells up to whole weeks: with the 1st in column 6 and 31 days, (6 + 31 + 6) /
        // 7 = 6 rows; with the 1st in column 0 and 28 days, (0 + 28 + 6) / 7 = 4.
        return (getFirstDayColumn() + getMonthDays() + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken as offered, while the height comes from the row count and is then
        // fitted to the parent's limits.
        int height = (int) (getRows() * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        int firstColumn = getFirstDayColumn();
        int monthDays = getMonthDays();
        boolean isThisMonth = mSelYear == todayYear && mSelMonth == todayMonth;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int day = 1; day <= monthDays; day++) {
            // Cell index counted from the top-left of the grid: with the 1st in column 3, day 10
            // is cell 12, i.e. column 5 of row 1.
            int cell = firstColumn + day - 1;
            float cx = getPaddingLeft() + (cell % 7 + 0.5f) * columnWidth;
            float cy = getPaddingTop() + (cell / 7 + 0.5f) * rowHeight;
            if (day == mSelDay) {
                paint.setColor(COLOR_SELECT_BG);
                canvas.drawCircle(cx, cy, Math.min(columnWidth, rowHeight) * 0.4f, paint);
                paint.setColor(COLOR_SELECT_TEXT);
            } else {
                paint.setColor(isThisMonth && day == todayDay ? COLOR_TODAY : COLOR_TEXT);
            }
            // ascent is negative and descent positive, so shifting the baseline by half their sum
            // centres the digits vertically on cy.
            canvas.drawText(String.valueOf(day), cx, cy - (metrics.ascent + metrics.descent) / 2, paint);
            if (daysHasThingList != null && daysHasThingList.contains(day)) {
                // A marked day that is also selected gets its dot in the selected text colour, so
                // it stays visible on the filled circle.
                paint.setColor(day == mSelDay ? COLOR_SELECT_TEXT : COLOR_THING);
                canvas.drawCircle(cx, cy + rowHeight * 0.28f, 2 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN is what makes the view receive the matching
                // ACTION_UP.
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a tap selects: a finger that moved more than half a cell was a swipe.
                if (Math.abs(event.getX() - downX) < rowHeight / 2 && Math.abs(event.getY() - downY) < rowHeight / 2) {
                    onTapAt(event.getX(), event.getY());
                }
                return true;
        }
        // Moves and cancels fall through to View's own handling.
        return super.onTouchEvent(event);
    }

    private void onTapAt(float x, float y) {
        float columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        // Before the first layout the width is 0; taps in the left or top padding hit no cell.
        if (columnWidth <= 0 || x < getPaddingLeft() || y < getPaddingTop()) {
            return;
        }
        // A tap on the right edge or in the right padding would give column 7, so it is held at 6.
        int column = Math.min(6, (int) ((x - getPaddingLeft()) / columnWidth));
        int row = (int) ((y - getPaddingTop()) / rowHeight);
        // Inverse of the cell index in onDraw: row 1, column 5 with the 1st in column 3 gives 7 +
        // 5 - 3 + 1 = 10.
        int day = row * 7 + column - getFirstDayColumn() + 1;
        // Blank cells before the 1st or after the last day, and taps below the grid, give a day
        // outside the month and are ignored.
        if (day < 1 || day > getMonthDays()) {
            return;
        }
        mSelDay = day;
        invalidate();
        if (onMonthDateListener != null) {
            onMonthDateListener.onClickOnDate(mSelYear, mSelMonth, mSelDay);
        }
    }

    public interface OnMonthDateListener {
        void onClickOnDate(int year, int month, int day);

        /**
         * The view turned to another month through onLeftClick or onRightClick.
         */
        void onClickOnMonth(int year, int month);
    }
}
