/*
 * Shows a countdown on a TextView: each tick enables and shows the view with the whole seconds
 * left, then plays a one-second fade-in and shrink that hides it again. On finish it calls the
 * listener once and hides the view. If an activity was given and is finishing, tick and finish
 * cancel the timer and drop the listener instead.
 */
package com.tellaro.buddhas.widget;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * 计时器
 */
public class MyCountTimer extends CountDownTimer {

  /**
   * Milliseconds; with the one-second interval, ticks count down from about 30.
   */
  public static final int TIME_COUNT = 31000;// 默认总计时时长
  private OnFinishListener listener;
  private TextView btn;
  /**
   * Stays null with the two-argument constructor, so the finishing checks are skipped.
   */
  private Activity activity;

  /**
   * 用于activity的构造函数
   *
   * @param millisInFuture    总计时时长
   * @param countDownInterval 间隔时间。如：13000,1000则在13秒后执行完onFinish()方法，间隔一秒执行一次onTick()方法。
   */
  public MyCountTimer(Activity activty, long millisInFuture, long countDownInterval,
                      TextView btn, OnFinishListener listener) {
    super(millisInFuture, countDownInterval);
    this.listener = listener;
    this.activity = activty;
    this.btn = btn;
  }

  /**
   * 使用默认总计时时长TIME_COUNT，间隔1秒
   */
  public MyCountTimer(TextView btn, OnFinishListener listener) {
    super(TIME_COUNT, 1000);
    this.listener = listener;
    this.btn = btn;
  }

  @Override
  public void onFinish() {

    if (activity != null && activity.isFinishing()) {
      cancel();
      listener = null;
      this.activity = null;
      return;
    } else {
      if (listener != null) {
        listener.onFinish();
        // Cleared after the call so the listener cannot fire twice.
        listener = null;
        this.activity = null;
      }
    }
    // Reached only when the activity is absent or not finishing.
    btn.setEnabled(false);
    btn.setText("开始");
    btn.setVisibility(View.GONE);
  }

  @Override
  public void onTick(long millisUntilFinished) {
    if (activity != null && activity.isFinishing()) {
      cancel();
      listener = null;
    } else {
      btn.setEnabled(true);
      btn.setVisibility(View.VISIBLE);
      // Integer division drops the remainder, so 30999 ms left shows "30".
      btn.setText(millisUntilFinished / 1000 + "");
      AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
      mAlphaAnimation.setDuration(1000);

      // Shrinks from twice to half size around the view's centre.
      ScaleAnimation mScaleAnimation = new ScaleAnimation(2.0f, 0.5f, 2.0f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
      mScaleAnimation.setDuration(1000);
      mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

          // Hides the view after each tick; the next tick shows it again.
          btn.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      // false lets each animation keep its own interpolator.
      AnimationSet mAnimationSet = new AnimationSet(false);
      mAnimationSet.addAnimation(mAlphaAnimation);
      mAnimationSet.addAnimation(mScaleAnimation);
      btn.startAnimation(mAnimationSet);

    }
  }

  public interface OnFinishListener {
    void onFinish();
  }
}
