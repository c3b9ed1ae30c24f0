/*
 * A SmartRefreshLayout pull-to-refresh header that shows a static image while pulling and an
 * animated drawable while refreshing. The constructor builds two 34dp image views in a centered
 * row with a 60dp minimum height. onStateChanged chooses which one is visible, while
 * onStartAnimator and onFinish start and stop the frame animation. The other callbacks do nothing.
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
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {
    private ImageView mArrowView;
    private ImageView mProgressView;
    private AnimationDrawable mProgressDrawable;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        //初始化布局内容
        this.setGravity(Gravity.CENTER);
        // The cast requires ic_fresh_loading to be an animation-list drawable; the same instance
        // is displayed by mProgressView and driven by onStartAnimator and onFinish.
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

    //---------RefreshHeader---------

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // With the Translate style, the header moves along with the content as it is pulled down.
        return SpinnerStyle.Translate;
    }

    @Override
    public View getView() {
        return this;//真实的视图就是自己，不能添加其他视图
    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(RefreshLayout layout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {
        // The frame animation runs only between this call and onFinish.
        mProgressDrawable.start();
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        mProgressDrawable.stop();
        // Returns a delay of 10 ms before the layout finishes closing the header, compared with 0
        // for the footer.
        return 10;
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
        // The idle and pulling states show the static image, and the refreshing and released
        // states show the spinner. Each case sets both views, so the two never show together; any
        // other state leaves them as they were.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                mArrowView.setVisibility(VISIBLE);
                mProgressView.setVisibility(GONE);
                break;
            case Refreshing:
            case RefreshReleased:
                mProgressView.setVisibility(VISIBLE);
                mArrowView.setVisibility(GONE);
                break;
        }
    }
}
