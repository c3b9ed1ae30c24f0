package com.tellaro.buddhas.tencent;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Swipes the live room's overlay (chat, gifts, buttons) off to the right and back, leaving the
 * bare video: a horizontal fling past a third of the screen hides or shows it, a shorter one
 * springs back.
 */
public class TCSwipeAnimationController {

    private static final int DURATION = 200;

    ViewGroup mViewGroup;
    private final int mScreenWidth;
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;
    private boolean mViewShow = true;
    private ValueAnimator mAnimator;

    public TCSwipeAnimationController(Activity activity) {
        mScreenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    public void setAnimationView(ViewGroup viewGroup) {
        mViewGroup = viewGroup;
    }

    /** True while the overlay is on screen. */
    public boolean isViewShow() {
        return mViewShow;
    }

    /**
     * Feeds a touch of the video area. Returns true once it is a horizontal swipe.
     */
    public boolean processEvent(MotionEvent event) {
        if (mViewGroup == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownX;
                if (!mDragging && Math.abs(dx) > Math.abs(event.getRawY() - mDownY) && Math.abs(dx) > 20) {
                    mDragging = true;
                }
                if (mDragging) {
                    float base = mViewShow ? 0 : mScreenWidth;
                    mViewGroup.setTranslationX(Math.max(0, Math.min(mScreenWidth, base + dx)));
                }
                return mDragging;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mDragging) return false;
                mDragging = false;
                float dx = event.getRawX() - mDownX;
                if (mViewShow && dx > mScreenWidth / 3f) {
                    mViewShow = false;
                } else if (!mViewShow && dx < -mScreenWidth / 3f) {
                    mViewShow = true;
                }
                animateTo(mViewShow ? 0 : mScreenWidth);
                return true;
            }
        }
        return false;
    }

    private void animateTo(int translateX) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofInt((int) mViewGroup.getTranslationX(), translateX);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new TCSwipeUpdateListener(this));
        mAnimator.start();
    }
}
