/*
 * Moves the swipe controller's view group sideways to each value the animator produces, so the
 * animation drives its translationX frame by frame.
 */
package com.tellaro.buddhas.tencent;

import android.animation.ValueAnimator;

/**
 * 平移动画的更新监听器, 每次更新时设置视图的横向位移
 */

class TCSwipeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final TCSwipeAnimationController controller;

    TCSwipeUpdateListener(TCSwipeAnimationController swipeController) {
        controller = swipeController;
    }
    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast requires Integer values, so the animator must be built with int values; float
        // values would throw ClassCastException.
        int translateX = (Integer) valueAnimator.getAnimatedValue();
        controller.mViewGroup.setTranslationX(translateX);
    }
}
