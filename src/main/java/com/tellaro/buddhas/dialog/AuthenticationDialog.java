/*
 * Shows a full-window choice between two options, each with its own button and listener, plus a
 * message. The constructor inflates the layout and caches the message and button views that the
 * setters fill. setMonksButton and setRealButton each store a label and the listener that their
 * button's click handler reads later. A button with no listener dismisses the dialog; a button
 * with a listener leaves dismissal to that listener.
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
 * Desc: 认证选择
 */
public class AuthenticationDialog extends Dialog {

    public AuthenticationDialog(Context context) {
        this(context, 0);
    }

    protected AuthenticationDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public AuthenticationDialog(Context context, int layout) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    TextView messageText = null;
    Button monksBttn = null;
    Button real_nameBttn = null;

    private void intialize(Context context) {
        // Outside taps do not close the dialog, so it closes only through a button, a listener or
        // the back key.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_authentication);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        messageText = (TextView) findViewById(R.id.messageText);
        monksBttn = (Button) findViewById(R.id.monksBttn);
        real_nameBttn = (Button) findViewById(R.id.real_nameBttn);

        monksBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(plistener!=null){
                    // Both buttons pass 0 as which, so a caller tells the two choices apart by
                    // which listener fires, not by that value.
                    plistener.onClick(AuthenticationDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });

        real_nameBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nlistener!=null){
                    nlistener.onClick(AuthenticationDialog.this, 0);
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

    DialogInterface.OnClickListener plistener = null;
    public void setMonksButton(String text, DialogInterface.OnClickListener listener){
        monksBttn.setText(text);
        this.plistener = listener;
    }

    DialogInterface.OnClickListener nlistener = null;
    public void setRealButton(String text, DialogInterface.OnClickListener listener){
        real_nameBttn.setText(text);
        this.nlistener = listener;
    }

}
