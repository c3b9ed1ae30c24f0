/*
 * Shows a full-window progress dialog with one button that an outside touch does not close.
 * Callers push fractional progress through setProgress and may replace the button's default
 * dismiss with their own listener through setCancleButton. Every constructor runs intialize, and
 * both methods rely on the views it looks up.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.tellaro.buddhas.R;

public class ProgressDialog extends Dialog {
    ProgressBar progress;
    Button button;

    /**
     * While null, the button dismisses the dialog. Once set, the listener gets the click with
     * which 0, and the dialog stays open unless the listener closes it.
     */
    DialogInterface.OnClickListener plistener;

    public ProgressDialog(Context context) {
        this(context, 0);
    }

    protected ProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public void intialize(Context context){
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_progress);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wl);
        progress = (ProgressBar)findViewById(R.id.progress);
        button = (Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(plistener != null){
                    plistener.onClick(ProgressDialog.this, 0);
                }else{
                    ProgressDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Scales a fraction to a whole number by truncation, so 0.5 gives 50 and 0.129 gives 12.
     */
    public void setProgress(float value) {
        progress.setProgress((int) (value * 100.0f));
    }

    public void setCancleButton(String title,OnClickListener listener){
        button.setText(title);
        plistener = listener;
    }
}
