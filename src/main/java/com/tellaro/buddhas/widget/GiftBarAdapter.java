/*
 * Implements the GiftViewLayout callbacks for a gift bar. Most event callbacks only log the model.
 * The count shown is read from the model's showcount, which is reset to 0 when an animation is
 * over.
 */
package com.tellaro.buddhas.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.GlideCircleTransform;
import com.tellaro.common.LogUtils;

public class GiftBarAdapter implements GiftViewLayout.GiftCallBack {

    private static final String TAG = "GiftBarAdapter";

    @Override
    public void onGiftAnimOver(GiftViewLayout.GiftModel giftModel) {
        // Reset so that a later onRequestShowGiftCount for the same model returns 0.
        giftModel.setShowcount(0);
        LogUtils.w(TAG,"onGiftAnimOver:"+giftModel);
    }

    @Override
    public void onFindExistGiftAnim(GiftViewLayout.GiftModel giftModel) {
        LogUtils.w(TAG,"onFindExistGiftAnim:"+giftModel);
    }

    @Override
    public void onAddNewGift(GiftViewLayout.GiftModel giftModel) {
        LogUtils.w(TAG,"onAddNewGift:"+giftModel);
    }

    @Override
    public void onAddWaitUnique(GiftViewLayout.GiftModel giftModel) {
        LogUtils.w(TAG,"onAddWaitUnique:"+giftModel);
    }

    @Override
    public int onRequestShowGiftCount(GiftViewLayout.GiftModel giftModel, StrokeTextView textView) {
        int num = giftModel.getShowcount();
        LogUtils.w(TAG,"onRequestShowGiftCount :showCount:"+num);
        return num;
    }

    @Override
    public ViewGroup getGiftLayout(GiftViewLayout parent) {
        // Inflated against the parent for its layout params but not attached, leaving the adding
        // of the view to GiftViewLayout.
        return (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_giftview_bar_layout, parent, false);
    }

    @Override
    public boolean onBindPic(GiftViewLayout.UserInfo userInfo, GiftViewLayout.GiftModel model, GiftViewLayout.GiftHolder holder, GiftViewLayout parent) {
        // The sender's head picture is center-cropped and then made circular, with a placeholder
        // while it loads; the gift picture is only center-cropped. DiskCacheStrategy.RESOURCE
        // caches the transformed results on disk. The method always returns true.
        RequestManager manager = Glide.with(parent.getContext());
        manager.load(userInfo.getHeadpic())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.head_photo_default)
                .transform(new CenterCrop(),new GlideCircleTransform(parent.getContext()))
                .into(holder.headImage);
        manager.load(model.getGiftUrl()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(holder.giftImage);

        return true;
    }
}
