/*
 * Full-screen confirmation dialog with a message, a positive button, an optional negative button
 * and an optional close icon. Each button calls its DialogInterface listener, if one was set
 * through setPositiveClick or setNegativeClick, and otherwise just dismisses. A listener that
 * wants the dialog closed must dismiss it itself. The close icon dismisses without any callback,
 * and outside touches and the back key are ignored.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * 确定弹窗
 */
public class InheritDialog extends Dialog {

    TextView messageText = null;
    Button negativeButton = null;
    View lineView = null;
    Button positiveButton = null;
    ImageView closeImage = null;

    /**
     * Null until setPositiveClick; while null the positive button only dismisses, and nlistener
     * works the same way for the negative button.
     */
    DialogInterface.OnClickListener plistener = null;
    DialogInterface.OnClickListener nlistener = null;

    public InheritDialog(Context context) {
        this(context, 0);
    }

    public InheritDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected InheritDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog_inherit);

        int width = context.getResources().getDisplayMetrics().widthPixels;

        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowLayoutParams);

        messageText = (TextView) findViewById(R.id.messageText);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        lineView = (View) findViewById(R.id.lineView);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        closeImage = (ImageView) findViewById(R.id.closeImage);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plistener != null) {
                    // Both buttons pass 0 as which, so a listener shared by both cannot tell them
                    // apart by that argument.
                    plistener.onClick(InheritDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nlistener != null) {
                    nlistener.onClick(InheritDialog.this, 0);
                } else {
                    dismiss();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * true leaves only the positive button by removing the negative button and its divider.
     */
    public void setSingleButton(boolean isType) {
        negativeButton.setVisibility(isType ? View.GONE : View.VISIBLE);
        lineView.setVisibility(isType ? View.GONE : View.VISIBLE);
    }

    /**
     * The sense is inverted compared with the name: true hides the close icon and false shows it.
     */
    public void setCloseButton(boolean isType) {
        closeImage.setVisibility(isType ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Despite its name this takes the text and also centers it; the int overload below only
     * changes gravity.
     */
    public void setMessageGravity(String message) {
        messageText.setText(message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Same as setMessageGravity(String) but keeps the spans of styled text.
     */
    public void setMessage1Gravity(Spanned message) {
        messageText.setText(message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * The int here is a string resource id, unlike setMessageGravity(int), where it is a Gravity
     * value.
     */
    public void setMessage(int message) {
        messageText.setText(message);
    }

    public void setMessage(Spanned message) {
        messageText.setText(message);
    }

    public void setMessageGravity(int gravity) {
        messageText.setGravity(gravity);
    }

    /**
     * Sets label and listener together; passing a null listener restores plain dismissal.
     */
    public void setPositiveClick(String button, DialogInterface.OnClickListener listener) {
        positiveButton.setText(button);
        this.plistener = listener;
    }

    public void setNegativeClick(String button, DialogInterface.OnClickListener listener) {
        negativeButton.setText(button);
        this.nlistener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on press, so only the buttons, the close icon or a call to dismiss
        // close the dialog.
        if(keyCode==KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
