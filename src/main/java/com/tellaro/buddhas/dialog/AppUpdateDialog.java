/*
 * Shows an update prompt with a scrollable message, an update-now button and an optional later
 * button, and passes each button press to a listener the caller sets. Callers set the text with
 * setMessage, choose with setUpdate whether only update-now is offered, and attach the listeners.
 * The window fills the screen, keeps the screen on, ignores taps outside, and a second back press
 * within two seconds ends the whole process.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.ToastUtils;

public class AppUpdateDialog extends Dialog{
    TextView updateText=null;

    LinearLayout updateButton=null;
    Button updateNext=null;
    View lineView=null;
    Button updateNow=null;

    android.content.DialogInterface.OnClickListener nowlistener=null;
    android.content.DialogInterface.OnClickListener nextlistener=null;

    /**
     * Time of the last back press in milliseconds, 0 until the first press.
     */
    private long lastPressBackKeyTime;

    public AppUpdateDialog(Context context){
        this(context,0);
    }

    /**
     * Both constructors use dialogStyle; their theme, cancelable and cancelListener arguments are
     * not read.
     */
    protected AppUpdateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    public AppUpdateDialog(Context context, int theme) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context){
        setCanceledOnTouchOutside(false);
        //隐藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_app_update);

        int screenWidth=context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);

        updateText=(TextView)findViewById(R.id.updateText);
        updateButton=(LinearLayout)findViewById(R.id.updateButton);
        updateNext=(Button)findViewById(R.id.updateNext);
        lineView=findViewById(R.id.lineView);
        updateNow=(Button)findViewById(R.id.updateNow);
        // Lets a long message scroll inside the TextView.
        updateText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // With a listener set, the listener receives this dialog and which = 0, and must dismiss
        // the dialog itself if that is needed. Without a listener, the button only dismisses the
        // dialog.
        updateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nowlistener!=null)
                {nowlistener.onClick(AppUpdateDialog.this,0);}
                else
                {AppUpdateDialog.this.dismiss();}
            }
        });
        updateNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextlistener!=null)
                {nextlistener.onClick(AppUpdateDialog.this,0);}
                else
                {AppUpdateDialog.this.dismiss();}
            }
        });
    }

    public void setMessage(String message){
        updateText.setText(message);
    }

    /**
     * true hides the later button and its divider, so only update-now remains; false shows both.
     * The button row is made visible in either case.
     */
    public void setUpdate(boolean isUpdate){
        updateButton.setVisibility(View.VISIBLE);
        updateNext.setVisibility(isUpdate ? View.GONE : View.VISIBLE);
        lineView.setVisibility(isUpdate ? View.GONE : View.VISIBLE);
    }
    public void setMessage(int resid){
        updateText.setText(resid);
    }

    public void setUpdateNow(DialogInterface.OnClickListener listener){
        nowlistener=listener;
    }

    public void setUpdateNext(DialogInterface.OnClickListener listener){
        nextlistener=listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never cancels the dialog. The first press shows a hint and records the time. For
        // example, presses at 1000 and 2500 ms are 1500 ms apart, so the app exits through
        // System.exit and then killProcess. Presses at 1000 and 3500 ms only rearm the timer.
        // Other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastPressBackKeyTime < 2000){
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }else {
                ToastUtils.showShort("再按一次退出程序");
                lastPressBackKeyTime = currentTime;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
