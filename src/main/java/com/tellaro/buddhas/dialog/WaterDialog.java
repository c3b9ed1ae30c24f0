/*
 * Shows a dialog with an HTML message and one button whose text and listener come from
 * setPositiveButton. A tap calls the listener, if any, with BUTTON_POSITIVE and then dismisses the
 * dialog.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class WaterDialog extends Dialog {

    TextView contextText = null, knowBtn = null;
    DialogInterface.OnClickListener plistener;

    public WaterDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_please_know);

        contextText = (TextView)findViewById(R.id.contextText);
        knowBtn = (TextView)findViewById(R.id.knowBtn);
        knowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal follows the listener call in every case, so a listener need not close
                // the dialog itself.
                if (plistener != null) {
                    plistener.onClick(WaterDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                WaterDialog.this.dismiss();
            }
        });
    }

    public void setMessage(String message) {
        // HTML in the message is rendered, not shown as literal text.
        contextText.setText(Html.fromHtml(message));
    }

    public  void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        knowBtn.setText(text);
        plistener = listener;
    }

    public int getDefaultLayoutGravity(){
        return Gravity.BOTTOM;
    }
}
