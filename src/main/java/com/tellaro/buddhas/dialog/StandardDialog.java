/*
 * Shows a full-screen modal dialog with a title, a message and two text buttons, all built from
 * R.layout.dialog_standard. Every constructor runs intialize, which sets the layout, stretches the
 * window and wires both buttons. Callers then fill in the text and listeners through the setters.
 * The listeners are read only when a button is clicked, so they can be set before or after show.
 * Touching outside the dialog and pressing the back key do nothing, so it closes only through a
 * button or a direct dismiss call.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class StandardDialog extends Dialog {

    TextView messageText = null;
    TextView titleText = null;
    TextView txtCancel = null;
    TextView txtSubmit = null;
    /**
     * Each field is read when its button is clicked. A null value makes that button simply dismiss
     * the dialog.
     */
    OnClickListener plistener = null;
    OnClickListener nlistener = null;

    public StandardDialog(Context context) {
        this(context, 0);
    }

    public StandardDialog(Context context, int style) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected StandardDialog(Context context, boolean cancelable, OnCancelListener listener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        // Together with the back-key override below, this keeps the dialog open until code or a
        // button closes it.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_standard);
        int sWidth = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams mLparam = getWindow().getAttributes();
        // MATCH_PARENT in both directions makes the dialog window cover the screen.
        mLparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(mLparam);
        messageText = (TextView) findViewById(R.id.messageText);
        titleText = (TextView) findViewById(R.id.titleText);
        txtSubmit = (TextView) findViewById(R.id.txtSubmit);
        txtCancel = (TextView) findViewById(R.id.txtCancel);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != plistener) {
                    // A set listener replaces the default dismiss, so the dialog stays open unless
                    // the listener closes it. Both buttons pass 0 as the second argument, so a
                    // shared listener cannot tell them apart by that value.
                    plistener.onClick(StandardDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != nlistener) {
                    nlistener.onClick(StandardDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });
    }

    public void setMessageContent(String msg) {
        messageText.setText(msg);
    }

    public void setMessageTitle(String msg) {
        titleText.setText(msg);
    }

    /**
     * Passing a null listener brings back dismiss-on-click for this button.
     */
    public void setPositiveClick(String submit, OnClickListener listener) {
        txtSubmit.setText(submit);
        plistener = listener;
    }

    public void setNegativeClick(String cancel, OnClickListener listener) {
        txtCancel.setText(cancel);
        nlistener = listener;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot close the dialog
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
