/*
 * Shows a full-screen popup with a rotating background image and a frame-animated image, offering
 * two actions: open or close. show() starts both animations and an eight-second auto-close timer.
 * dismiss() stops the timer, clears both animations and the image, and then notifies the listener.
 * A tap on the animated image reports an open request, and the close icon only dismisses. The
 * listener hears onLiveFBDismiss(false) on each show and onLiveFBDismiss(true) on each dismiss, so
 * callers can track visibility.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.FrameAnimation;

public class LiveFBOpenDialog extends Dialog implements View.OnClickListener {
    OnLiveFBOpenListener mListener = null;
    FrameLayout openFrame = null;
    ImageView scaleImage = null;
    ImageView openImage = null;
    ImageView openClose = null;
    /**
     * The frames climb to open4 and step back down, so a repeated cycle returns toward open1
     * without showing the peak frame twice in a row.
     */
    int[] resIds = new int[]{
            R.drawable.image_fubao_open1,
            R.drawable.image_fubao_open2,
            R.drawable.image_fubao_open3,
            R.drawable.image_fubao_open4,
            R.drawable.image_fubao_open3,
            R.drawable.image_fubao_open2
    };
    /**
     * Created anew in each show() and set to null once cancelled, so a non-null value means a
     * countdown is pending.
     */
    CountDownTimer verifyTimer = null;
    Animation operatingAnim = null;
    FrameAnimation frameAnimation = null;

    public LiveFBOpenDialog(Context context) {
        this(context, 0);
    }

    /**
     * Outside touches do not close the dialog, and the window is stretched to match the parent in
     * both directions.
     */
    public LiveFBOpenDialog(Context context, int theme) {
        super(context, R.style.dialogStyleFullScreen);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dialog_live_fb_open);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        intialize(context, theme);
    }

    protected LiveFBOpenDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        this.setContentView(R.layout.dialog_live_fb_open);
        intialize(context, 0);
    }

    private void intialize(Context context, int theme) {
        operatingAnim = AnimationUtils.loadAnimation(context, R.anim.ic_anim_fubao_circle);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        openFrame = (FrameLayout) findViewById(R.id.openFrame);
        scaleImage = (ImageView) findViewById(R.id.scaleImage);
        openImage = (ImageView) findViewById(R.id.openImage);
        openClose = (ImageView) findViewById(R.id.openClose);
        ViewGroup.LayoutParams openImageLP = openImage.getLayoutParams();
        // The image is a square: in portrait 1080x1920 it is 0.7*1080 = 756 px per side, and in
        // landscape 1920x1080 it is 0.5*1080 = 540 px.
        openImageLP.height = screenWidth > screenHeight ? (int) (0.5 * screenHeight) : (int) (0.7 * screenWidth);
        openImageLP.width = screenWidth > screenHeight ? (int) (0.5 * screenHeight) : (int) (0.7 * screenWidth);
        // The frame fills the width and is centred vertically; its height is the screen width in
        // portrait (1080) or 90% of the height in landscape (972).
        FrameLayout.LayoutParams openFrameLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenWidth > screenHeight ? (int) (0.9 * screenHeight) : screenWidth);
        openFrameLP.gravity = Gravity.CENTER_VERTICAL;
        openFrame.setLayoutParams(openFrameLP);
        frameAnimation = new FrameAnimation(openImage, resIds, 80, true, false);
        TCUtils.showSquarepicWithId(getContext(), scaleImage, R.drawable.image_fubao_scale_bg);
        openClose.setOnClickListener(this);
        openImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //关闭弹窗
            case R.id.openClose:
                dismiss();
                break;
            //开启福宝
            case R.id.openImage:
                // With no listener set, tapping the image does nothing and the dialog stays open.
                if (mListener != null) {
                    mListener.onLiveFBOpenListener();
                    dismiss();
                }
                break;
        }
    }

    public interface OnLiveFBOpenListener {
        void onLiveFBOpenListener();

        /**
         * Gets false right after showing and true after dismissal.
         */
        void onLiveFBDismiss(boolean isDismissed);
    }

    public void setOnLiveFBOpenListener(OnLiveFBOpenListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void show() {
        // The window is shown before the listener is notified and the animations start, so the
        // views are on screen when they begin.
        super.show();
        if (mListener != null) {
            mListener.onLiveFBDismiss(false);
        }
        if (operatingAnim != null && scaleImage != null) {
            // Clearing first makes a repeated show restart the rotation from its beginning.
            scaleImage.clearAnimation();
            scaleImage.startAnimation(operatingAnim);
        }
        frameAnimation.restartAnimation();
        // Auto-close the dialog after 8 seconds
        verifyTimer = new CountDownTimer(8 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The field is nulled before dismiss(), so dismiss() does not cancel this timer a
                // second time.
                verifyTimer.cancel();
                verifyTimer = null;
                dismiss();
            }
        };
        verifyTimer.start();
    }

    @Override
    public void dismiss() {
        // Cleanup runs after the window is gone; on an open tap the listener gets the open call
        // first and then onLiveFBDismiss(true).
        super.dismiss();
        if (verifyTimer != null) {
            verifyTimer.cancel();
            verifyTimer = null;
        }
        scaleImage.clearAnimation();
        frameAnimation.release();
        // Resource 0 clears the last drawn frame.
        openImage.setImageResource(0);
        if (mListener != null) {
            mListener.onLiveFBDismiss(true);
        }
    }


}
