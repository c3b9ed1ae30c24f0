/*
 * Full-screen dialog that shows a rotating background and a looping frame animation of a gift
 * image, sized from the screen dimensions. Tapping the image passes type and liveid, stored by
 * setGivedData, to the listener and closes the dialog. show starts both animations and an
 * eight-second timer that dismisses the dialog. dismiss cancels the timer, stops the animations,
 * clears the image and tells the listener.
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

/**
 * 福包对话框
 *
 */
public class LiveFBGivedDialog extends Dialog implements View.OnClickListener {
    OnLiveFBGivedListener mListener = null;
    int type;
    String liveid;

    FrameLayout givedFrame = null;
    ImageView scaleImage = null;
    ImageView givedImage = null;
    ImageView givedClose = null;
    /**
     * The frames run 1, 2, 3, 4, 3, 2, so each loop plays forward and then back.
     */
    int[] resIds = new int[]{R.drawable.image_fubao_gived1, R.drawable.image_fubao_gived2, R.drawable.image_fubao_gived3,
            R.drawable.image_fubao_gived4,R.drawable.image_fubao_gived3, R.drawable.image_fubao_gived2};

    CountDownTimer verifyTimer = null;
    Animation operatingAnim = null;
    FrameAnimation frameAnimation = null;

    public LiveFBGivedDialog(Context context) {
        this(context, 0);
    }

    public LiveFBGivedDialog(Context context, int screenMode) {
        super(context, R.style.dialogStyleFullScreen);

        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_live_fb_gived);

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);

        intialize(context, screenMode);
    }

    protected LiveFBGivedDialog(Context context, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context, 0);
    }

    private void intialize(Context context, int screenMode) {
        operatingAnim = AnimationUtils.loadAnimation(context, R.anim.ic_anim_fubao_circle);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        givedFrame = (FrameLayout) findViewById(R.id.givedFrame);
        scaleImage = (ImageView) findViewById(R.id.scaleImage);
        givedImage = (ImageView) findViewById(R.id.givedImage);
        givedClose = (ImageView) findViewById(R.id.givedClose);

        ViewGroup.LayoutParams layoutParams = givedImage.getLayoutParams();
        // Square image: in landscape it is half the screen height, otherwise 70% of the width. For
        // example, a 1080×1920 portrait screen gives 756 px.
        layoutParams.height = (int) (screenWidth > screenHeight ? screenHeight * 0.5 : screenWidth * 0.7);
        layoutParams.width = (int) (screenWidth > screenHeight ? screenHeight * 0.5 : screenWidth * 0.7);

        // The frame is 90% of the height in landscape, otherwise as tall as the screen is wide
        // (1080 px in the example above).
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth > screenHeight ? screenHeight * 0.9 : screenWidth));
        frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        givedFrame.setLayoutParams(frameLayoutParams);

        frameAnimation = new FrameAnimation(givedImage, resIds, 80, true, false);

        TCUtils.showSquarepicWithId(getContext(), scaleImage, R.drawable.image_fubao_scale_bg);
        givedClose.setOnClickListener(this);
        givedImage.setOnClickListener(this);
    }

    public void setGivedData(int type,String liveid) {
        this.type = type;
        this.liveid = liveid;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.givedClose://关闭
                dismiss();
                break;
            case R.id.givedImage:
                // A tap acts only when a listener is set; otherwise the dialog stays open.
                if (mListener != null) {
                    mListener.onLiveFBGivedListener(type, liveid);
                    dismiss();
                }
                break;
        }
    }

    public void setOnLiveFBGivedListener(OnLiveFBGivedListener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (mListener != null) {
            mListener.onLiveFBDismiss(false);
        }

        if (operatingAnim != null && scaleImage != null) {
            // Clearing first makes a repeated show restart the rotation from the beginning.
            scaleImage.clearAnimation();
            scaleImage.startAnimation(operatingAnim);
        }

        frameAnimation.restartAnimation();

        // Runs for 8000 ms with ticks every second that do nothing; when it finishes, the dialog
        // closes itself.
        verifyTimer = new CountDownTimer(1000L*8, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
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
        // Cancelling here stops the timer from calling dismiss again after a manual close.
        if (verifyTimer != null) {
            verifyTimer.cancel();
            verifyTimer = null;
        }

        scaleImage.clearAnimation();
        frameAnimation.release();
        // Resource id 0 clears the image, so the last frame is not left in place.
        givedImage.setImageResource(0);

        if (mListener != null) {
            mListener.onLiveFBDismiss(true);
        }
    }

    public interface OnLiveFBGivedListener {
        public void onLiveFBGivedListener(int type,String liveid);
        public void onLiveFBDismiss(boolean flag);
    }
}
