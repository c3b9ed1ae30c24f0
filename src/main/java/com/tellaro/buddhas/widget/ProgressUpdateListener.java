/*
 * Forwards each animated value of a ValueAnimator to a CircleProgressView as its progress, so the
 * view follows the animation frame by frame.
 */
package com.tellaro.buddhas.widget;

import android.animation.ValueAnimator;

/**
 * @Description 动画执行时更新
 */
class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final CircleProgressView progressView;

    ProgressUpdateListener(CircleProgressView progressView) {
        this.progressView = progressView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast assumes the animator produces Integer values, such as one made with ofInt;
        // Float values would throw a ClassCastException.
        int progress = (int) animation.getAnimatedValue();
        progressView.setProgress(progress);
    }
}
