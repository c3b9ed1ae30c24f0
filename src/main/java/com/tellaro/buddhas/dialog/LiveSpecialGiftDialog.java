/*
 * Shows a full-screen special-gift prompt whose image, when tapped, passes the stored user and IM
 * info to a listener and closes the dialog. Each show sets the gift image and starts a 60-second
 * timer that dismisses the dialog if nothing is tapped. dismiss cancels that timer, clears the
 * image and reports to the listener, which also hears about each show.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.SimpleTIMInfo;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;

public class LiveSpecialGiftDialog extends Dialog implements View.OnClickListener {

    OnLiveSpecialGiftListener mListener = null;

    FrameLayout openFrame = null;
    ImageView openImage = null;

    /**
     * Set through setUserInfoIMInfo and passed as they are to onSpecialGiftClick; they stay null
     * if never set.
     */
    TCSimpleUserInfo userInfo;
    SimpleTIMInfo simpleTIMInfo;

    /**
     * Non-null from show until dismiss or until the countdown ends.
     */
    CountDownTimer verifyTimer = null;

    /**
     * The mode argument does not change the window, which always uses the full-screen style and
     * layout.
     */
    public LiveSpecialGiftDialog(Context context, int mode) {
        super(context, R.style.dialogStyleFullScreen);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_live_special_gift);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        intialize(context, mode);
    }

    public LiveSpecialGiftDialog(Context context) {
        this(context, 0);
    }

    protected LiveSpecialGiftDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        setContentView(R.layout.dialog_live_special_gift);
        intialize(context, 0);
    }

    private void intialize(Context context, int mode) {
        openFrame = (FrameLayout) findViewById(R.id.openFrame);
        openImage = (ImageView) findViewById(R.id.openImage);

        openImage.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.openImage:
                // The tap is ignored while no listener is set, leaving the dialog open until the
                // timer closes it.
                if (mListener != null) {
                    mListener.onSpecialGiftClick(userInfo, simpleTIMInfo);
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        if (mListener != null) {
            mListener.onViewDismiss(false);
        }

        openImage.setImageResource(R.drawable.icon_live_specialgift);

        verifyTimer = new CountDownTimer(60 * 1000, 1000) {//60s, ticks every 1s
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Clearing the field before dismiss() lets dismiss skip its own cancel step.
                verifyTimer.cancel();
                verifyTimer = null;
                dismiss();
            }
        };
        verifyTimer.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (verifyTimer != null) {
            verifyTimer.cancel();
            verifyTimer = null;
        }
        // Resource id 0 removes the drawable, and show sets it again on the next display.
        openImage.setImageResource(0);
        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
    }

    public void setLiveSpecialListener(OnLiveSpecialGiftListener listener) {
        mListener = listener;
    }

    public void setUserInfoIMInfo(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTIMInfo) {
        this.userInfo = userInfo;
        this.simpleTIMInfo = simpleTIMInfo;
    }

    public interface OnLiveSpecialGiftListener {
        void onSpecialGiftClick(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTIMInfo);

        void onViewDismiss(boolean isDismiss);
    }

}
