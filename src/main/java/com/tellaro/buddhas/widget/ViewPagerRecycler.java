/*
 * Supplies the page views of a RecyclerBannerFrame. Each page is inflated from
 * item_viewpager_recycler. Binding a page passes its position and its picture and two text views,
 * looked up by id, to the listener, which decides what they show.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * Banner whose pages hold a picture with a title and a description over it; OnSwitchRvBannerListener
 * fills each page for its position.
 */
public class ViewPagerRecycler extends RecyclerBannerFrame {

    private OnSwitchRvBannerListener onSwitchRvBannerListener;

    public ViewPagerRecycler(Context context) {
        this(context, null);
    }

    public ViewPagerRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is stored before notifyBannerListener runs, so that call already sees the new
     * listener.
     */
    public void setOnSwitchRvBannerListener(OnSwitchRvBannerListener listener) {
        this.onSwitchRvBannerListener = listener;
        notifyBannerListener();
    }

    @Override
    View createItemView(ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the view is not
        // added to it here.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viewpager_recycler, parent, false);
    }

    @Override
    void bindItem(View itemView, int position) {
        // With no listener set, binding leaves the page as inflated.
        if (onSwitchRvBannerListener != null) {
            onSwitchRvBannerListener.switchBanner(position, (ImageView) itemView.findViewById(R.id.bannerImage),
                    (TextView) itemView.findViewById(R.id.bannerTitle), (TextView) itemView.findViewById(R.id.bannerDesc));
        }
    }

    public interface OnSwitchRvBannerListener {
        void switchBanner(int position, ImageView imageView, TextView vidTextView, TextView descTextView);
    }
}
