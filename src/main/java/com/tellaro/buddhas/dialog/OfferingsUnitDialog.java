/*
 * Bottom dialog with a WheelView picker for choosing one offering option. setDataList stores the
 * temple and tribute ids, turns each SelectObject into a display string and selects the first
 * item. Submit maps the wheel's selected index back into that list, hands both ids and the chosen
 * option to OnSubmitListener, then dismisses.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class OfferingsUnitDialog extends Dialog {

    WheelView vWheelView = null;
    /**
     * Held only to be passed back unchanged in onSubmit.
     */
    int temple_id = 0, tribute_id = 0;
    List<SelectObject> datalist = null;
    OnSubmitListener mListener = null;

    /**
     * Every constructor applies the same bottom style and setup.
     */
    public OfferingsUnitDialog(Context context, int type) {
        super(context, R.style.dialogStyleBottom);
        intialize(context);
    }

    protected OfferingsUnitDialog(Context context, boolean cancelable,
                                  DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyleBottom);
        intialize(context);
    }

    public OfferingsUnitDialog(Context context) {
        this(context, 0);
    }

    private void intialize(Context context) {
        // Outside taps do not cancel; closeImage and vMark dismiss explicitly instead.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_offerings_unit);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(p);
        View closeImage = findViewById(R.id.closeImage);
        View vMark = findViewById(R.id.vMark);
        TextView submitText = (TextView) findViewById(R.id.submitText);
        vWheelView = (WheelView) findViewById(R.id.vWheelView);
        vWheelView.setOffset(2);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        vMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The selected index is looked up in datalist. The display text must contain the option's
        // content, using contains because a price suffix may follow it. The listener is called and
        // the dialog closes only when a listener is set. Any exception, such as a null datalist
        // before setDataList or an index out of range, shows a retry toast.
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SelectObject data = datalist.get(vWheelView.getSeletedIndex());
                    if (vWheelView.getSeletedItem().contains(data.content) && mListener != null) {
                        mListener.onSubmit(temple_id, tribute_id, data);
                        dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "数据出错，请重试选择..", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public void setOfferingsTitle(String title) {
        TextView titleText = findViewById(R.id.titleText);
        titleText.setText(title);
    }

    public void setOfferingsButton(String text) {
        TextView submitText = findViewById(R.id.submitText);
        submitText.setText(text);
    }

    public void setDataList(int temple_id, int tribute_id, List<SelectObject> list) {
        this.temple_id = temple_id;
        this.tribute_id = tribute_id;
        this.datalist = list;
        List<String> _items = new ArrayList<>();
        for (SelectObject object : list) {
            String content = object.content;
            if (object.price > 0) {
                content += "　" + object.price + "福币";
            }
            _items.add(content);
        }
        vWheelView.setItems(_items);
        vWheelView.setSeletion(0);
    }

    public void setOnSubmitListener(OnSubmitListener l) {
        this.mListener = l;
    }

    public interface OnSubmitListener {
        void onSubmit(int temple_id, int tribute_id, SelectObject data);
    }
}
