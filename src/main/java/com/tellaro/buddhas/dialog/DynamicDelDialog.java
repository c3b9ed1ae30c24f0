/*
 * Shows a full-window two-button prompt with a message, a confirm button and a close button. The
 * constructor inflates the layout and caches the views. setPositiveButton and setCloseButton store
 * a label and a listener that the matching click handler reads at tap time. A button with a
 * listener passes this dialog and 0 to it and leaves the dialog open, so the listener must
 * dismiss; a button without one dismisses the dialog directly.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * Desc: 动态删除
 */
public class DynamicDelDialog extends Dialog {

    public DynamicDelDialog(Context context) {
        this(context, 0);
    }

    protected DynamicDelDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public DynamicDelDialog(Context context, int layout) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    TextView messageText = null;
    Button positiveBttn = null;
    Button closeBttn = null;

    private void intialize(Context context) {
        // Outside taps do not close the dialog; it closes only through its buttons, a listener or
        // the back key.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_dynamica_del);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        messageText = (TextView) findViewById(R.id.messageText);
        positiveBttn = (Button) findViewById(R.id.positiveBttn);
        closeBttn = (Button) findViewById(R.id.closeBttn);

        positiveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(plistener!=null){
                    plistener.onClick(DynamicDelDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });

        closeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nlistener!=null){
                    nlistener.onClick(DynamicDelDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });

    }

    public void setMessage(int textId){
        // textId goes through getString, so it must name a string resource or getString throws
        // Resources.NotFoundException.
        messageText.setText(getContext().getString(textId));
    }

    public void setMessage(String msg){
        messageText.setText(msg);
    }

    DialogInterface.OnClickListener plistener;
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener){
        positiveBttn.setText(text);
        this.plistener = listener;
    }

    DialogInterface.OnClickListener nlistener;
    /**
     * A null listener makes the close button dismiss the dialog directly, and a non-null one takes
     * over that job.
     */
    public void setCloseButton(String text, DialogInterface.OnClickListener listener){
        closeBttn.setText(text);
        this.nlistener = listener;
    }


}
