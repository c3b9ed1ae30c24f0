/*
 * A one-button alert filling the window, built from the alert_dialog layout. The button calls the
 * listener if one is set, passing which=0, or otherwise dismisses the dialog.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class AlertDialog extends Dialog {

    /**
     * When set, this listener replaces the default dismiss, so it must dismiss the dialog itself
     * if needed.
     */
    DialogInterface.OnClickListener listener = null;
    Button sureBttn;

    public AlertDialog(Context context, int type) {
        // Type 1 picks the full-screen style, and any other value the normal dialog style.
        super(context, type == 1 ? R.style.dialogStyleFullScreen : R.style.dialogStyle);
        intialize(context);
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        // cancelable and cancelListener are ignored, and the dialogStyle theme is always used.
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public AlertDialog(Context context) {
        this(context, 0);
    }

    private void intialize(Context context) {
        // A touch outside does not cancel, and the window is stretched to match its parent in both
        // directions.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.alert_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        sureBttn = (Button) findViewById(R.id.sureBttn);
        sureBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
    }


    public void setTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.title);
        // The title must not be null, because equals is called on it. Only an exactly empty string
        // hides the view.
        tv.setVisibility(title.equals("") ? View.GONE : View.VISIBLE);
        tv.setText(title);
    }

    public void setMessage(String msg) {
        TextView tv = (TextView) findViewById(R.id.message);
        tv.setText(msg);
    }

    public void setButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the button text as well as the listener. The one-argument overload keeps the layout's
     * text.
     */
    public void setButtonListener(String text, DialogInterface.OnClickListener listener) {
        sureBttn.setText(text);
        this.listener = listener;
    }
}
