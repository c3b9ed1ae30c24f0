/*
 * A two-button dialog filling the window, built from the dialog_admixture layout, with an optional
 * title, message text, and positive and negative buttons split by a center view. Each button calls
 * its listener if one is set, passing which=0, or otherwise dismisses the dialog. A listener must
 * therefore dismiss the dialog itself. An empty label hides its button.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class AdmixtureDialog extends Dialog {

    TextView msgTitle = null;
    TextView messageText = null;
    Button positiveBttn = null;
    View centerView = null;
    Button negativeBttn = null;
    DialogInterface.OnClickListener plistener;
    DialogInterface.OnClickListener nlistener;

    public AdmixtureDialog(Context context) {
        this(context, 0);
    }

    /**
     * cancelable and cancelListener are ignored, and the dialogStyle theme is always used.
     */
    protected AdmixtureDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public AdmixtureDialog(Context context, int type) {
        // Type 1 picks the full-screen style, and any other value the normal dialog style.
        super(context, type == 1 ? R.style.dialogStyleFullScreen : R.style.dialogStyle);
        intialize(context);
    }

    /**
     * A touch outside does not cancel the dialog, and the window is stretched to match its parent
     * in both directions. The click handlers read the listener fields at click time, so listeners
     * set after construction still apply.
     */
    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_admixture);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        msgTitle = (TextView) findViewById(R.id.msgTitle);
        messageText = (TextView) findViewById(R.id.messageText);
        positiveBttn = (Button) findViewById(R.id.positiveBttn);
        centerView = findViewById(R.id.centerView);
        negativeBttn = (Button) findViewById(R.id.negativeBttn);
        positiveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(plistener!=null){
                    // Both buttons pass 0 as which, so one listener shared by both cannot tell
                    // them apart.
                    plistener.onClick(AdmixtureDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
        negativeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nlistener!=null){
                    nlistener.onClick(AdmixtureDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
    }


    /**
     * The resource overload always shows the title. The String overload hides it for a null or
     * empty text.
     */
    public void setMsgTitle(int msgRestId) {
        msgTitle.setVisibility(View.VISIBLE);
        msgTitle.setText(getContext().getString(msgRestId));
    }

    public void setMsgTitle(String msg) {
        msgTitle.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        msgTitle.setText(msg);
    }

    public void setMessage(int msgRestId) {
        messageText.setText(getContext().getString(msgRestId));
    }

    public void setMessage(String msg) {
        messageText.setText(msg);
    }

    public void setPositiveLable(String lable) {
        positiveBttn.setVisibility(TextUtils.isEmpty(lable) ? View.GONE : View.VISIBLE);
        // Both label setters set the center view, so the last call decides it. For example,
        // setPositiveLable("OK") then setNegativeLable("") hides the divider while OK stays
        // visible.
        centerView.setVisibility((TextUtils.isEmpty(lable) ? View.GONE : View.VISIBLE));
        positiveBttn.setText(lable);
    }

    public void setPositiveButton(OnClickListener listener) {
        plistener = listener;
    }

    public void setNegativeLable(String lable) {
        negativeBttn.setVisibility(TextUtils.isEmpty(lable) ? View.GONE : View.VISIBLE);
        centerView.setVisibility((TextUtils.isEmpty(lable) ? View.GONE : View.VISIBLE));
        negativeBttn.setText(lable);
    }

    public void setNegativeButton(OnClickListener listener) {
        nlistener = listener;
    }

}
