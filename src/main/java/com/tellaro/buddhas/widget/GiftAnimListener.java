/*
 * Listener for a gift item's entry animation. When the animation ends, it clears that item's
 * animation and then either posts a RepeatRunnale for gifts numbering more than one, or schedules
 * the runnable in the pair after the layout's showDuration.
 */
package com.tellaro.buddhas.widget;

import android.animation.Animator;

import androidx.core.util.Pair;

import com.tellaro.common.LogUtils;

class GiftAnimListener implements Animator.AnimatorListener {

    final GiftViewLayout giftLayout;

    /**
     * first is cast to GiftViewLayout.GiftHolder and second to Runnable, so the pair must hold
     * those types.
     */
    final Pair pair;

    final GiftViewLayout.GiftModel giftModel;

    final GiftViewLayout.UserInfo userInfo;

    GiftAnimListener(GiftViewLayout giftLayout, Pair pair, GiftViewLayout.GiftModel giftModel, GiftViewLayout.UserInfo userInfo) {
        this.giftLayout = giftLayout;
        this.pair = pair;
        this.giftModel = giftModel;
        this.userInfo = userInfo;
    }

    public void onAnimationStart(Animator animation) {

    }

    public void onAnimationEnd(Animator animation) {
        LogUtils.d(GiftViewLayout.TAG,"showAnim动画已经结束");
        ((GiftViewLayout.GiftHolder) pair.first).getItemView().clearAnimation();
        // A count of one or less takes the delayed-runnable path; a greater count hands the full
        // number to RepeatRunnale.
        if (giftModel.getGiftNumber()>1) {
            giftLayout.post(giftLayout.new RepeatRunnale(giftLayout.getContext(), giftModel, userInfo, pair,giftModel.getGiftNumber()));
        }else {
            giftLayout.postDelayExecuteRunnable((Runnable) pair.second, giftLayout.showDuration);
        }
    }

    public void onAnimationCancel(Animator animation) {

    }

    public void onAnimationRepeat(Animator animation) {

    }
}
