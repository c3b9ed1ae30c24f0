/*
 * Shows a full-screen loading dialog with a running frame animation and an optional message, and
 * the user cannot cancel it: setCancelable(false) blocks cancelling by back or outside taps, and
 * onKeyUp consumes every key release.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context,R.style.dialogStyleFull);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyleFull);
        intialize(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        intialize(context);
    }

    private void intialize(Context context){
        setCancelable(false);
        setContentView(R.layout.dialog_loading);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        ImageView loadImage = (ImageView) findViewById(R.id.loadImage);
        // The ic_loading drawable must be an animation list, since it is cast to
        // AnimationDrawable; the animation starts here, once, when the dialog is built.
        AnimationDrawable anim = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        anim.start();
    }

    public void setLoadingMsg(String msg){
        TextView loadText = (TextView) findViewById(R.id.loadText);
        loadText.setVisibility(View.VISIBLE);
        loadText.setText(msg);
    }

    /**
     * Reads the message back with leading and trailing whitespace trimmed.
     */
    public String getLoadMsg(){
        return ((TextView) findViewById(R.id.loadText)).getText().toString().trim();
    }

    /**
     * Makes the vContent background transparent and recolors the message to the hint gray.
     */
    public void setTransBackground(){
        findViewById(R.id.vContent).setBackgroundResource(R.color.transparent);
        ((TextView) findViewById(R.id.loadText)).setTextColor(getContext().getResources().getColor(R.color.font_hint_gray));
    }

    /**
     * Returning true for every key release stops the base dialog from handling back and other
     * keys.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
}
