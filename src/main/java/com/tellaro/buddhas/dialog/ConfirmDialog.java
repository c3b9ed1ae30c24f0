/*
 * Shows a generic full-window confirmation with an optional title, a message, and positive and
 * negative buttons. Passing 1 as the layout argument selects the full-screen style; every
 * constructor inflates the same layout and caches the views the setters use. Each button calls its
 * own DialogInterface.OnClickListener with 0 as which, or dismisses the dialog when no listener
 * was given. A listener that wants the dialog gone must therefore dismiss it itself.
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
 * Desc: 通用确认对话框
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        this(context, 0);
    }

    protected ConfirmDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public ConfirmDialog(Context context, int layout) {
        super(context, layout==1? R.style.dialogStyleFullScreen: R.style.dialogStyle);
        intialize(context);
    }

    TextView msgTitle = null;
    TextView messageText = null;
    Button positiveBttn = null;
    Button negativeBttn = null;

    private void intialize(Context context) {
        // Outside taps are ignored, so the dialog closes through its buttons, a listener or the
        // back key.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_confirm);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        msgTitle = (TextView) findViewById(R.id.msgTitle);
        messageText = (TextView) findViewById(R.id.messageText);
        positiveBttn = (Button) findViewById(R.id.positiveBttn);
        negativeBttn = (Button) findViewById(R.id.negativeBttn);

        positiveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(plistener!=null){
                    plistener.onClick(ConfirmDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });

        negativeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nlistener!=null){
                    nlistener.onClick(ConfirmDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });

    }

    public void setMsgTitle(int textId){
        // The title is revealed only by these setters, so a dialog that never sets one keeps the
        // visibility the layout gives it.
        msgTitle.setVisibility(View.VISIBLE);
        msgTitle.setText(getContext().getString(textId));
    }

    public void setMsgTitle(String text){
        msgTitle.setVisibility(View.VISIBLE);
        msgTitle.setText(text);
    }

    public String getMsgTitle(){
        // Returns the current title text even when the title view is not shown.
        return msgTitle.getText().toString();
    }

    public void setMessage(int textId){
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
     * A null listener here makes the negative button dismiss the dialog directly.
     */
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener){
        negativeBttn.setText(text);
        this.nlistener = listener;
    }

    public void setNegativeLable(String text){
        // Only the label changes, and any listener set by setNegativeButton stays attached.
        negativeBttn.setText(text);
    }

}
