/*
 * Shows a full-screen dialog with year, month and day wheels whose choices stay between
 * startYear/startMonth/startDay and endYear/endMonth/endDay. The constructor can move the end
 * bound to today through setEndTime, and it must do so before intialize builds the year list.
 * Picking a year rebuilds the month list, and picking a month rebuilds the day list. In both cases
 * the previous index is kept but clamped to the new list's last entry. In type 1 the day wheel is
 * hidden and the year list gains a leading non-numeric entry that yields no months. Save hands the
 * three selected strings to the registered OnSubmitListener.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.DateUtils;
import com.tellaro.buddhas.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 选择时间段的通用控件
 */
public class TimerPickerDialog extends Dialog {

    /**
     * Bound in intialize; each wheel is refilled from the years, months and days lists whenever a
     * selection changes the valid range.
     */
    WheelView vWheelYear;
    WheelView vWheelMonth;
    WheelView vWheelDate;
    TextView titleText;
    View txtFlagDay;
    /**
     * Backing lists for the wheels: initYearData, changeMonthData and changeDayData clear and
     * refill them in place, and each is then passed to setItems again.
     */
    private ArrayList<String> years = new ArrayList<String>();
    private ArrayList<String> months = new ArrayList<String>();
    private ArrayList<String> days = new ArrayList<String>();
    /**
     * Lower bound of the range, 1900-01-01: changeMonthData trims startYear's months by
     * startMonth, and changeDayData trims startMonth's days by startDay.
     */
    private int startYear = 1900;
    private int startMonth = 1;
    private int startDay = 1;
    /**
     * Values used when the selected year or month is not the current end one; month 12 and day 31
     * effectively lift the cap.
     */
    private int NormalEndYear = 2020;
    private int NormalEndMonth = 12;
    private int NormalEndDay = 31;
    /**
     * Today's date once setEndTime has run; the selected year and month are compared against these
     * to decide whether endMonth and endDay cap the lists.
     */
    private int CurrentEndYear = 2020;
    private int CurrentEndMonth = 12;
    private int CurrentEndDay = 31;
    /**
     * Effective upper bound read by the list builders; the listeners and setSelectedItem reassign
     * endMonth and endDay before each rebuild.
     */
    private int endYear = 2020;
    private int endMonth = 12;
    private int endDay = 31;
    OnSubmitListener mListener = null;
    /**
     * 0 shows year, month and day; 1 hides the day wheel and prepends a placeholder year.
     */
    private int type = 0;

    /**
     * @param type           0：年月日，1：年月
     * @param hasCurrentTime 是否设置最后的时间为当前时间
     */
    public TimerPickerDialog(Context context, int type, boolean hasCurrentTime) {
        // setEndTime must run before intialize, because initYearData reads endYear; with
        // hasCurrentTime false the years end at 2020.
        super(context, R.style.dialogStyleBottom);
        this.type = type;
        if (hasCurrentTime)
            setEndTime();
        intialize(context);
    }

    public TimerPickerDialog(Context context, int type) {
        this(context, type, false);
    }


    /**
     * 重新设置结束时间
     */
    public void setEndTime() {
        // Formats today as yyyy.MM.dd and splits on the dot, so "2020.07.15" gives 2020, 7 and 15.
        // Only endYear changes here; endMonth and endDay take the Current values later, when the
        // current year or month is chosen.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String currentTime = sdf.format(date);
        String[] s = currentTime.split("\\.");
        if (s.length == 3) {
            CurrentEndYear = Integer.parseInt(s[0]);
            CurrentEndMonth = Integer.parseInt(s[1]);
            CurrentEndDay = Integer.parseInt(s[2]);

            endYear = CurrentEndYear;
        } else {
            endYear = NormalEndYear;
        }
    }

    private void intialize(Context context) {
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dialog_timer_picker);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wl);

        View closeView = findViewById(R.id.closeImage);
        View markView = findViewById(R.id.vMark);
        txtFlagDay = findViewById(R.id.txtFlagDay);
        TextView saveView = (TextView) findViewById(R.id.saveImage);
        titleText = (TextView) findViewById(R.id.titleText);

        vWheelYear = (WheelView) findViewById(R.id.vWheelYear);
        vWheelMonth = (WheelView) findViewById(R.id.vWheelMonth);
        vWheelDate = (WheelView) findViewById(R.id.vWheelDate);
        vWheelYear.setHasLine(false);
        vWheelMonth.setHasLine(false);
        vWheelDate.setHasLine(false);

        vWheelYear.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // year stays -1 for the placeholder entry or an unparsable item, and
                // changeMonthData then leaves the month list empty.
                int year = -1;
                try {
                    if (!"未皈依".equals(item))
                        year = Integer.parseInt(item);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                // The month cap applies only in the current end year. For example, with today
                // 2020.07.15, choosing 2020 allows months 1 to 7.
                if (year == CurrentEndYear)
                    endMonth = CurrentEndMonth;
                else
                    endMonth = NormalEndMonth;
                // Keeps the old month position but clamps it: if it was index 11 and the new list
                // has 7 entries, index 6 is selected.
                int prevMonth = vWheelMonth.getSeletedIndex();
                changeMonthData(year);
                vWheelMonth.setItems(months);
                vWheelMonth.setSeletion((prevMonth >= months.size() - 1) ? months.size() - 1 : prevMonth);
                int month = -1;
                try {
                    month = Integer.parseInt(vWheelMonth.getSeletedItem());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                // Days are rebuilt when the day wheel is shown or the month equals
                // CurrentEndMonth. endDay is CurrentEndDay only for that month and 31 otherwise,
                // and changeDayData applies it only to endYear's endMonth.
                if (month == CurrentEndMonth || vWheelDate.getVisibility() == View.VISIBLE) {
                    endDay = (month == CurrentEndMonth) ? CurrentEndDay : NormalEndDay;
                    int prevDay = vWheelDate.getSeletedIndex();
                    changeDayData(year, month);
                    vWheelDate.setItems(days);
                    vWheelDate.setSeletion((prevDay >= days.size() - 1) ? days.size() - 1 : prevDay);
                }
            }
        });

        vWheelMonth.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // In type 1 the day wheel is hidden, so a month change needs no further work.
                if (vWheelDate.getVisibility() == View.VISIBLE) {
                    int month = -1;
                    int year = -1;
                    try {
                        // month is assigned only after both parses succeed, so any failure leaves
                        // both at -1 and changeDayData clears the day list.
                        int parsedMonth = Integer.parseInt(item);
                        year = Integer.parseInt(vWheelYear.getSeletedItem());
                        month = parsedMonth;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                    if (month == CurrentEndMonth) {
                        endDay = CurrentEndDay;
                    } else {
                        endDay = NormalEndDay;
                    }
                    int prevDay = vWheelDate.getSeletedIndex();
                    changeDayData(year, month);
                    vWheelDate.setItems(days);
                    vWheelDate.setSeletion((prevDay >= days.size() - 1) ? days.size() - 1 : prevDay);
                }
            }

        });

        // Type 1 starts on the placeholder year, which has no months, so the month wheel starts
        // with an empty list.
        if (type == 1) { // year and month
            vWheelDate.setVisibility(View.GONE);
            txtFlagDay.setVisibility(View.GONE);

            initYearData();
            years.add(0, "未皈依");
            vWheelYear.setItems(years);
            vWheelYear.setSeletion(0);

            months.clear();
            vWheelMonth.setItems(months);
            vWheelMonth.setSeletion(0);
        } else {
            vWheelDate.setVisibility(View.VISIBLE);
            txtFlagDay.setVisibility(View.VISIBLE);

            initYearData();
            vWheelYear.setItems(years);
            vWheelYear.setSeletion(0);

            // Type 0 seeds the month and day lists from the first year, which is always startYear.
            // For 1900 that gives months startMonth to 12, and then days startDay to the end of
            // January.
            changeMonthData(Integer.parseInt(vWheelYear.getSeletedItem()));
            vWheelMonth.setItems(months);
            vWheelMonth.setSeletion(0);

            changeDayData(Integer.parseInt(vWheelYear.getSeletedItem()), Integer.parseInt(vWheelMonth.getSeletedItem()));
            vWheelDate.setItems(days);
            vWheelDate.setSeletion(0);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Save dismisses only when a listener is set, and in type 1 the hidden day wheel's
        // selection is still passed as the third argument. Any exception shows a toast and leaves
        // the dialog open.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mListener != null) {
                        mListener.onSubmit(vWheelYear.getSeletedItem(), vWheelMonth.getSeletedItem(), vWheelDate.getSeletedItem());
                        dismiss();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, "数据出错，请重试选择..", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置标题
     */
    public void setTimeTitle(String title) {
        titleText.setText(title);
    }

    /**
     * 设置选中项目
     */
    public void setSelectedItem(String selected) {
        // Accepts yyyy.MM.dd or yyyy.MM; any other number of dot-separated parts is ignored.
        String[] s = selected.split("\\.");
        if (s.length == 3) {
            int year = -1;
            try {
                year = Integer.parseInt(s[0]);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            // For the current end year, the month list is rebuilt and capped at CurrentEndMonth
            // before selecting. The day list is rebuilt only when the month is also the current
            // one.
            if (year == CurrentEndYear) {
                vWheelYear.setSeletion(s[0]);

                endMonth = CurrentEndMonth;
                changeMonthData(year);
                vWheelMonth.setItems(months);
                vWheelMonth.setSeletion(s[1]);
                int month = -1;
                try {
                    month = Integer.parseInt(vWheelMonth.getSeletedItem());
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if (month == CurrentEndMonth) {
                    endDay = CurrentEndDay;
                    changeDayData(year, month);
                    vWheelDate.setItems(days);
                    vWheelDate.setSeletion(s[2]);
                } else {
                    vWheelDate.setSeletion(s[2]);
                }
            } else {
                // Other years select by text within the lists as they stand, without rebuilding
                // months or days.
                vWheelYear.setSeletion(s[0]);
                vWheelMonth.setSeletion(s[1]);
                vWheelDate.setSeletion(s[2]);
            }
        } else if (s.length == 2) {
            int year = -1;
            try {
                year = Integer.parseInt(s[0]);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            if (year == CurrentEndYear) {
                vWheelYear.setSeletion(s[0]);

                endMonth = CurrentEndMonth;
                changeMonthData(year);
                vWheelMonth.setItems(months);
                vWheelMonth.setSeletion(s[1]);
            } else {
                vWheelYear.setSeletion(s[0]);
                // The placeholder year cannot be parsed, so the month list is left unchanged for
                // it.
                if (!"未皈依".equals(s[0])) {
                    changeMonthData(Integer.parseInt(vWheelYear.getSeletedItem()));
                    vWheelMonth.setItems(months);
                }
                vWheelMonth.setSeletion(s[1]);
            }
        }
    }

    /**
     * 设置按钮文字
     */
    public void setTimeButton(String text) {
        TextView saveView = (TextView) findViewById(R.id.saveImage);
        saveView.setText(text);
    }

    /**
     * Years run from startYear toward endYear in either direction, both ends inclusive; the
     * defaults give 121 entries, "1900" to "2020".
     */
    private void initYearData() {
        years.clear();
        if (startYear == endYear) {
            years.add(String.valueOf(startYear));
        } else if (startYear < endYear) {
            for (int i = startYear; i <= endYear; i++) {
                years.add(String.valueOf(i));
            }
        } else {
            for (int i = startYear; i >= endYear; i--) {
                years.add(String.valueOf(i));
            }
        }
    }

    /**
     * A negative year, as from the placeholder, yields no months. When the range lies within one
     * year, only startMonth to endMonth is listed. Otherwise startYear begins at startMonth,
     * endYear stops at endMonth, and years between get 1 to 12, each formatted by
     * DateUtils.fillZero.
     */
    private void changeMonthData(int year) {
        months.clear();
        if (year < 0) {
            return;
        }
        // Checked only after the negative-year return, so the placeholder year never reaches this
        // throw.
        if (startMonth < 1 || endMonth < 1 || startMonth > 12 || endMonth > 12)
            throw new IllegalArgumentException("Month out of range [1-12]");
        if (startYear == endYear) {
            if (startMonth > endMonth) {
                for (int i = endMonth; i >= startMonth; i--)
                    months.add(DateUtils.fillZero(i));
            } else {
                for (int i = startMonth; i <= endMonth; i++)
                    months.add(DateUtils.fillZero(i));
            }
        } else if (year == startYear) {
            for (int i = startMonth; i <= 12; i++)
                months.add(DateUtils.fillZero(i));
        } else if (year == endYear) {
            for (int i = 1; i <= endMonth; i++)
                months.add(DateUtils.fillZero(i));
        } else {
            for (int i = 1; i <= 12; i++)
                months.add(DateUtils.fillZero(i));
        }
    }

    /**
     * A negative year or month clears the days. The month length comes from
     * DateUtils.calculateDaysInMonth, the start month begins at startDay and the end month stops
     * at endDay. For example, with endYear 2020, endMonth 7 and endDay 15, July 2020 lists days 1
     * to 15.
     */
    private void changeDayData(int year, int month) {
        days.clear();
        if (year < 0 || month < 0) {
            return;
        }
        int daysOfMonth = DateUtils.calculateDaysInMonth(year, month);
        if (year == startYear && month == startMonth && year == endYear && month == endMonth) {
            for (int i = startDay; i <= endDay; i++)
                days.add(DateUtils.fillZero(i));
        } else if (year == startYear && month == startMonth) {
            for (int i = startDay; i <= daysOfMonth; i++)
                days.add(DateUtils.fillZero(i));
        } else if (year == endYear && month == endMonth) {
            for (int i = 1; i <= endDay; i++)
                days.add(DateUtils.fillZero(i));
        } else {
            for (int i = 1; i <= daysOfMonth; i++)
                days.add(DateUtils.fillZero(i));
        }
    }

    /**
     * 注册确定事件监听器
     */
    public void setOnSubmitListener(OnSubmitListener lis) {
        // Without a listener the save button neither reports nor dismisses.
        mListener = lis;
    }

    public interface OnSubmitListener {
        /**
         * 确定按钮点击事件
         */
        void onSubmit(String year, String month, String day);
    }
}
