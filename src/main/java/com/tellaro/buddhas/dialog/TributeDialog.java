/*
 * Shows a full-screen dialog with an HTML message and two tappable frames. Construction inflates
 * the layout, stretches the window and wires both frames. A tap goes to the listener stored by
 * setPositiveButton or setNegativeButton, or dismisses the dialog when none is stored. The setters
 * look up views inflated during construction, so they work any time after the constructor returns.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class TributeDialog extends Dialog {

    /**
     * Views are looked up in intialize and stay null only until the constructor finishes.
     */
    TextView messageText = null;
    FrameLayout negativeFrame = null, positiveFrame = null;
    /**
     * Tap handlers for the two frames; null means a tap only dismisses.
     */
    DialogInterface.OnClickListener plistener, nlistener;

    public TributeDialog(Context context) {
        this(context, 0);
    }

    public TributeDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected TributeDialog(Context context, boolean cancelable, OnCancelListener cancelListener){
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context){
        // Touches outside the window do not close it, so by touch the frames are the only way out.
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_tribute);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The window fills the screen both ways. Changes take effect once setAttributes is
        // called.
        layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height=WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        messageText = (TextView) findViewById(R.id.messageText);
        negativeFrame = (FrameLayout) findViewById(R.id.negativeFrame);
        positiveFrame = (FrameLayout) findViewById(R.id.positiveFrame);
        // When a listener is set, it is called with which = 0, and the dialog stays open unless
        // the listener dismisses it.
        positiveFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plistener != null) {
                    plistener.onClick(TributeDialog.this, 0);
                } else {
                    TributeDialog.this.dismiss();
                }
            }
        });
        negativeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nlistener != null) {
                    nlistener.onClick(TributeDialog.this, 0);
                } else {
                    TributeDialog.this.dismiss();
                }
            }
        });
    }

    public void setMessage(String message) {
        // The message is parsed as HTML, so "<b>Hi</b>" shows bold text, and markup characters in
        // the string are interpreted rather than shown.
        messageText.setText(Html.fromHtml(message));
    }

    public void setPositiveButton(String positiveTest, DialogInterface.OnClickListener plistener)
    {
        ((TextView) findViewById(R.id.positiveBttn)).setText(positiveTest);
        // Passing null restores dismiss-on-tap for the positive frame.
        this.plistener = plistener;
    }

    public void setNegativeButton(String negativeTest, DialogInterface.OnClickListener nlistener)
    {
        ((TextView) findViewById(R.id.negativeBttn)).setText(negativeTest);
        this.nlistener = nlistener;
    }

}
