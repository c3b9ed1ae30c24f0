/*
 * Shows a circular countdown over a gift container for five seconds, then removes it and calls the
 * listener. start inflates the progress view, adds it to the FrameLayout and runs a CountDownTimer
 * that lowers the progress every 50 ms.
 */
package com.tellaro.buddhas.utils;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.CircleProgressView;

public class GiftLoadTimeUtils {

    private FrameLayout frameLayout;
    private CircleProgressView progressView;

    private OnGiftLoadTimeListener loadTimeListener;

    public interface OnGiftLoadTimeListener {
        /**
         * 执行完成
         */
        void onFinish();
    }

    public GiftLoadTimeUtils(FrameLayout frameLayout, OnGiftLoadTimeListener loadTimeListener) {
        this.frameLayout = frameLayout;
        this.loadTimeListener = loadTimeListener;
    }

    /**
     * 往礼物显示控件中添加进度view，倒计时结束后移除
     */
    public void start() {
        progressView = (CircleProgressView) View.inflate(frameLayout.getContext(), R.layout.item_gift_load_progress, null);

        CountDownTimer countDownTimer = new CountDownTimer(5 * 1000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies to millisUntilFinished before the division, so the value falls
                // from about 100 at 5000 ms left toward 0; with 2500 ms left it is 50.
                progressView.setProgress((int) millisUntilFinished / 50);
            }

            @Override
            public void onFinish() {
                frameLayout.removeView(progressView);
                loadTimeListener.onFinish();
            }
        };

        frameLayout.addView(progressView);

        countDownTimer.start();

    }

}
