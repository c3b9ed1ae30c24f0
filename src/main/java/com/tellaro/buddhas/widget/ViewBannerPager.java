/*
 * Shows a paged banner of images, loaded either from URLs through Glide or from drawable ids, with
 * one dot indicator per page added to a caller-supplied LinearLayout. Each setImages call builds
 * the page views into viewlist, installs a BannerAdapter that hands those same views to the pager,
 * and adds the dots; the page-change listener then repaints the dots. startCarousel schedules a
 * repeating timer whose ticks post messages to the handler, which advances the page and wraps to
 * the first one. Pressing the banner pauses the timer and lifting the finger restarts it if the
 * carousel was running.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.BannerData;
import com.tellaro.buddhas.tools.GlideRoundTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ViewBannerPager extends ViewPager implements View.OnTouchListener
{

    private Context mContext;
    private List<View> viewlist;//页面集合
    private BannerAdapter bannerAdapter;
    /**
     * Interval in milliseconds, 3000 by default; it is read only when startCarousel creates the
     * timer.
     */
    private long scroolSpaceTime = 3*1000;//轮播图切换时间
    /**
     * Also records whether to resume after a touch: onTouch keeps it true while the timer is
     * stopped during a press.
     */
    private boolean isPlaying = false; //是否在播放轮播（定时器是否停止）
    private ScheduledThreadPoolExecutor carouselService; //设置计时器
    /*打点的点*/
    private LinearLayout mRoot;
    private OnItemClickListener mListener;  //点击事件

    public ViewBannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setPageMargin(getResources().getDimensionPixelSize(R.dimen.viewpager_margin));
        this.setOnTouchListener(this);//设置触碰监听器
        // Keeps the dots in step with the page, whether it changed by a swipe or by the timer.
        this.setOnPageChangeListener(new OnPageChangeListener() {
            public void onPageSelected(int position) {//页面选择响应函数
                setDot(position);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {//滑动中。。。

            }
            public void onPageScrollStateChanged(int arg0) {//滑动状态改变
            }
        });
    }

    /*通过网络链接 设置图片*/
    public void setImagesByUrls(List<BannerData> list_url, LinearLayout root) {
        viewlist = new ArrayList<View>();
        mRoot  = root;
        for (int i = 0; i < list_url.size(); i++) {
            BannerData bannerData = list_url.get(i);
            ImageView img = createImageView();
            // The placeholder shows until the download finishes; RESOURCE caches the transformed
            // image on disk.
            Glide.with(mContext).load(bannerData.picurl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.image_default_figure_banner)   //懒加载图片
                    .transform(new GlideRoundTransformation(mContext,20, 0, GlideRoundTransformation.
                            CornerType.ALL))
                    .into(img);
            viewlist.add(img);
        }
        bannerAdapter = new BannerAdapter();
        setAdapter(bannerAdapter);//设置页卡视图适配器
        // The dot count equals the page count, so dot i stands for page i.
        createDotToDotLayout(viewlist.size(), root);
    }

    /*通过数组 设置图片*/
    public void setImagesByIds(Integer [] ids, LinearLayout root) {
        viewlist = new ArrayList<View>() ;
        mRoot  = root;
        for (int i = 0; i < ids.length; i++) {
            ImageView imageView = createImageView();
            imageView.setImageResource(ids[i]);
            viewlist.add(imageView);
        }
        bannerAdapter = new BannerAdapter();
        setAdapter(bannerAdapter);//设置页卡视图适配器
        // Keeps every page attached, so pages are not removed and re-added while swiping.
        setOffscreenPageLimit(bannerAdapter.getCount());
        createDotToDotLayout(viewlist.size(), root);
    }

    /**
     * Converts to an array and delegates; an empty list gives zero pages and zero dots.
     */
    public void setImagesByIds(List<Integer> ids, LinearLayout root) {
        Integer[] integers = new Integer[ids.size()];
        ids.toArray(integers);

        setImagesByIds(integers, root);
    }

    /*创建imageview*/
    private ImageView createImageView(){
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /*创建轮播点的线性布局*/
    private void createDotToDotLayout(int count, LinearLayout root){
        for (int i = 0; i < count; i++){
            ImageView iv_dot = new ImageView(mContext);
            // Sizes are raw pixels, not dp: a 20px dot with 15px on each side takes 50px of width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20,20);
            params.leftMargin = 15;
            params.rightMargin = 15;
            iv_dot.setLayoutParams(params);
            root.addView(iv_dot);
            // The first dot starts selected because the pager starts on page 0.
            if (i == 0){
                root.getChildAt(i).setBackgroundResource(R.drawable.indicator_whiteshape_selected);
            }else {
                root.getChildAt(i).setBackgroundResource(R.drawable.indicator_gray_default);
            }
        }
    }

    private class BannerAdapter extends PagerAdapter {  //适配器

        @Override                                         //视图，对象
        public boolean isViewFromObject(View view, Object object) {
            // Identity is enough because instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public int getCount() {
            return viewlist.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Reuses the prebuilt view; the click listener reads mListener at click time, so a
            // listener set later still applies.
            View view = viewlist.get(position);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null){
                        mListener.onItemListener(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same instance so it can be added again when the page returns.
            container.removeView(viewlist.get(position));
        }
    }
    /*-------------------------  触摸响应  -------------------------*/
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            //按下，暂停自动轮播；抬起，恢复自动轮播
            case MotionEvent.ACTION_DOWN:
                // stopCarousel clears isPlaying, so it is set back to true here; without that,
                // ACTION_UP would not restart and a tap would end autoplay.
                if (isPlaying){
                    stopCarousel();
                    isPlaying = true; //保留播放状态，抬起时恢复
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPlaying){
                    startCarousel();
                }
                break;
        }
        // Returning false lets the ViewPager still handle the swipe itself.
        return false;
    }

    /*开始自动轮播*/
    public void startCarousel(){
        isPlaying = true;
        /*自动轮播的启动*/
        if (carouselService == null){
            carouselService = new ScheduledThreadPoolExecutor(2);  //计时器核心线程数为两个
            //按固定间隔发送消息，每隔几秒自动切换一次图片
             carouselService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs on an executor thread, so it only posts a message; the handler changes
                    // the page on the thread that built the view. handleMessage does not check
                    // what.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            },scroolSpaceTime,scroolSpaceTime, TimeUnit.MILLISECONDS);
        }
    }


    /*停止自动轮播*/
    public void stopCarousel(){
        isPlaying = false;

        if (carouselService != null){
            // Shutdown stops further periodic runs; clearing the field lets startCarousel build a
            // new timer.
            carouselService.shutdown();  //本次任务完成后关闭计时器
            carouselService = null;
        }
    }
    /*构建handler对象，切换图片*/
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int current = ViewBannerPager.this.getCurrentItem();
            current++;
            // Wraps at the end: with 3 pages, current 2 becomes 3, which is not below 3, so the
            // pager returns to page 0.
            if (current >= viewlist.size()){
                ViewBannerPager.this.setCurrentItem(0);
            }else {
                ViewBannerPager.this.setCurrentItem(current);
            }
        }
    };
    /*设置轮播点*/
    private void setDot(int position){
        // Expects children 0 to n-1 of mRoot to be the dots added by createDotToDotLayout.
        for (int i = 0; i < viewlist.size(); i++){
            if (i == position){
                mRoot.getChildAt(i).setBackgroundResource(R.drawable.indicator_whiteshape_selected);  //选中点的背景图片
            }else {
                //没被选中
                mRoot.getChildAt(i).setBackgroundResource(R.drawable.indicator_gray_default);
            }
        }
    }

    /*点击事件接口*/
    public interface OnItemClickListener{
        //点击某一页时回调，参数为页面位置
        public void onItemListener(final int position);
    }

    /*设置点击事件*/
    public  void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }
    public long getScroolSpaceTime() {
        return scroolSpaceTime;
    }

    /**
     * A new value takes effect only when startCarousel next creates the timer, after stopCarousel
     * has cleared it.
     */
    public void setScroolSpaceTime(long scroolSpaceTime) {
        this.scroolSpaceTime = scroolSpaceTime;
    }
}
