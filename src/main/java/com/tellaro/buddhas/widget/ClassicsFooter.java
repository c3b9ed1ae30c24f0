/*
 * A SmartRefreshLayout load-more footer that shows a static image until loading starts, then swaps
 * it for an animated drawable. The constructor builds two 34dp image views in a centered row with
 * a 60dp minimum height. onStateChanged toggles which view is visible, while onStartAnimator and
 * onFinish start and stop the frame animation. Most other callbacks do nothing.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellaro.buddhas.R;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class ClassicsFooter extends LinearLayout implements RefreshFooter {
    private ImageView mArrowView;
    private ImageView mProgressView;
    private AnimationDrawable mProgressDrawable;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        //初始化布局内容
        this.setGravity(Gravity.CENTER);
        // The cast requires ic_fresh_loading to be an animation-list drawable; mProgressView shows
        // this same instance, which the callbacks start and stop.
        mProgressDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_fresh_loading);
        mArrowView = new ImageView(context);
        mProgressView = new ImageView(context);
        mProgressView.setImageDrawable(mProgressDrawable);
        mArrowView.setImageResource(R.drawable.ic_fresh_loading01);
        addView(mProgressView, DensityUtil.dp2px(34), DensityUtil.dp2px(34));
        addView(mArrowView, DensityUtil.dp2px(34), DensityUtil.dp2px(34));

        //缺省高度
        setMinimumHeight(DensityUtil.dp2px(60));

        //初始化状态
        mProgressView.setVisibility(GONE);
        mArrowView.setVisibility(VISIBLE);
    }

    //---------RefreshFooter---------

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // With the Translate style, the footer moves along with the content as it is pulled.
        return SpinnerStyle.Translate;
    }

    @Override
    public View getView() {
        return this;//真实的视图就是自己，不能添加其他视图
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Reports the no-more-data state as not handled; nothing in the view changes for it.
        return false;
    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {
        // Runs the frame animation only between the layout's start callback and onFinish.
        mProgressDrawable.start();
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        mProgressDrawable.stop();
        // A delay of 0 ms, so the layout may close the footer right after loading ends, unlike the
        // header's 10.
        return 0;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // None falls through into PullUpToLoad, so it shows the static image and hides the
        // spinner, while PullUpToLoad alone only hides the spinner. Refreshing hides the static
        // image and leaves the spinner as it was. Any state not listed leaves both views
        // unchanged.
        switch (newState) {
            case None:
                mArrowView.setVisibility(VISIBLE);
            case PullUpToLoad:
                mProgressView.setVisibility(GONE);
                break;
            case Loading:
            case LoadReleased:
                mProgressView.setVisibility(VISIBLE);
                mArrowView.setVisibility(GONE);
                break;
            case Refreshing:
                mArrowView.setVisibility(GONE);
                break;
        }
    }
}
