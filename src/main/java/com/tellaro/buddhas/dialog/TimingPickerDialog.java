/*
 * Shows a full-screen dialog with hour, minute and second wheels and passes the three selected
 * two-digit strings to the OnSubmitListener on save. Hours run 00 to 24. Choosing 24 narrows
 * minute and second to "00" only, while any other hour rebuilds both as 00 to 59 and resets them
 * to 00.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择时间的通用控件
 */
public class TimingPickerDialog extends Dialog {

    WheelView vWheelHour;
    WheelView vWheelMinute;
    WheelView vWheelSecond;
    TextView titleText;

    OnSubmitListener mListener = null;

    public TimingPickerDialog(Context context) {
        super(context, R.style.dialogStyleBottom);
        intialize(context);
    }

    private void intialize(Context context) {
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dialog_timing_picker);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wl);

        View closeView = findViewById(R.id.closeImage);
        View markView = findViewById(R.id.vMark);
        TextView saveView = (TextView) findViewById(R.id.saveImage);
        titleText = (TextView) findViewById(R.id.titleText);

        vWheelHour = (WheelView) findViewById(R.id.vWheelHour);
        vWheelMinute = (WheelView) findViewById(R.id.vWheelMinute);
        vWheelSecond = (WheelView) findViewById(R.id.vWheelSecond);
        vWheelHour.setHasLine(false);
        vWheelMinute.setHasLine(false);
        vWheelSecond.setHasLine(false);

        vWheelHour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Hour 24 allows only 24:00:00. Any other hour restores the full lists through
                // setListSource, which also moves minute and second back to index 0.
                if (item.equals("24")) {
                    vWheelMinute.setItems(Arrays.asList("00"));
                    vWheelMinute.setSeletion(0);
                    vWheelSecond.setItems(Arrays.asList("00"));
                    vWheelSecond.setSeletion(0);
                } else {
                    setListSource(vWheelMinute, 0, 60);
                    setListSource(vWheelSecond, 0, 60);
                }
            }
        });

        // The end is exclusive in setListSource, so 25 gives hours 00 to 24 and 60 gives 00 to 59.
        setListSource(vWheelHour, 0, 25);
        setListSource(vWheelMinute, 0, 60);
        setListSource(vWheelSecond, 0, 60);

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
        // Save dismisses only when a listener is registered; an exception shows a toast and keeps
        // the dialog open.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mListener != null) {
                        mListener.onSubmit(vWheelHour.getSeletedItem(), vWheelMinute.getSeletedItem(), vWheelSecond.getSeletedItem());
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
     * Fills view with start up to to minus one, padding values under 10 with a leading zero, so 5
     * becomes "05" and 12 stays "12". It then selects the first entry.
     */
    public void setListSource(WheelView view, int start, int to) {
        List<String> list = new ArrayList<>();
        for (int i = start; i < to; i++) {
            if (i < 10)
                list.add("0" + i);
            else
                list.add(i + "");
        }
        view.setItems(list);
        view.setSeletion(0);
    }

    /**
     * 设置标题
     */
    public void setTimeTitle(String title) {
        titleText.setText(title);
    }

    public void setSelectedItem(String selected) {
    }

    /**
     * 设置按钮文字
     */
    public void setTimeButton(String text) {
        // Looked up again by id because the save view found in intialize is not kept in a field.
        TextView saveView = (TextView) findViewById(R.id.saveImage);
        saveView.setText(text);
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
        void onSubmit(String hour, String minute, String second);
    }
}
