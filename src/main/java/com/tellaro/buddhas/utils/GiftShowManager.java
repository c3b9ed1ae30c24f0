/*
 * Shows gift messages in a live room as stacked panels in a LinearLayout, and merges repeats of
 * one gift id into a single panel with a growing count. showGiftData either finds the panel whose
 * holder tag matches the id and bumps its count, or takes a holder from getGiftView, fills it and
 * slides it in. Each panel stores its last update time as the tag of its name view and its count
 * as the tag of its count view. A Timer started in the constructor removes stale panels every
 * second, and leakHandle must be called to stop it.
 */
package com.tellaro.buddhas.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.widget.MagicTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * describe：直播间礼物显示管理类
 */
public class GiftShowManager {

    /**
     * Caches the child views of one inflated panel. giftTag is the id of the gift the panel is
     * showing; a null or empty tag marks the holder as idle and reusable by getGiftView.
     */
    class ViewHolder {//礼物面板

        View giftView;
        ImageView headImage;//头像
        TextView nameText;//名字
        TextView contentText;//内容
        ImageView giftImage;//礼物图片
        MagicTextView giftNum;//礼物个数

        String giftTag;

        public void setTag(String tag) {
            giftTag = tag;
        }

        public void reset() {
            giftTag = null;
        }

    }

    /**
     * Every holder created so far, whether in use or idle. getViewHolder searches it by tag, and
     * removeGiftView drops holders from it only while it holds more than five.
     */
    List<ViewHolder> list = new ArrayList<>();

    /**
     * @param activity   activity
     * @param giftLayout 父控件
     */
    public GiftShowManager(Activity activity, LinearLayout giftLayout) {

        this.activity = activity;
        this.giftLayout = giftLayout;

        // Replaces the 1080 default of the field, because field initializers run before this body.
        pageWidth = activity.getResources().getDisplayMetrics().widthPixels;
        //平移动画
        inAnim = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_gift_in);
        //平移动画
        outAnim = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_gift_out);
        //礼物个数 变化动画
        giftNumAnim = new NumAnim();
        // Starts the cleanup timer at once, so each instance keeps a timer thread running until
        // leakHandle cancels it.
        clearTiming();
    }

    int pageWidth = 1080;
    private NumAnim giftNumAnim;
    private TranslateAnimation inAnim, outAnim;

    private Activity activity;
    private LinearLayout giftLayout;

    /**
     * A daemon timer created by clearTiming; its task runs off the UI thread.
     */
    Timer timer;

    /**
     * 显示礼物
     *
     * @param tcChatEntity 礼物消息
     * @param tageId       礼物面板标识
     */
    public void showGiftData(final TCChatEntity tcChatEntity, String tageId) {//执行显示礼物动画

        try {
            //计算礼物图片大小
            int puzzleSideLength = (int) (pageWidth * ConvertUtil.convertToFloat(tcChatEntity.getMultiple(), 1.0f) * 74 / 750);

            //查找页面中已存在的对应礼物面板
            ViewHolder dao = getViewHolder(tageId);

            if (dao == null) {//页面不存在 则创建出礼物页面数据
                // 如果子view多于两个，那么比较前两个子view的时间，移除较早的一个
                if (giftLayout.getChildCount() > 2) {

                    try {
                        TextView firstNameText = (TextView) giftLayout.getChildAt(0).findViewById(R.id.nameText);
                        long time1 = (long) firstNameText.getTag();
                        TextView secondNameText = (TextView) giftLayout.getChildAt(1).findViewById(R.id.nameText);
                        long time2 = (long) secondNameText.getTag();

                        if (time1 > time2) {
                            removeGiftView(1);
                        } else {
                            removeGiftView(0);
                        }
                    } catch (Exception ex) {
                        removeGiftView(0);
                        ex.printStackTrace();
                    }

                }

                final ViewHolder holder = getGiftView();
                // Claims the holder for this id, so later messages with the same id reach the else
                // branch.
                holder.setTag(tageId);

                ViewGroup.LayoutParams layoutParams = holder.giftImage.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = puzzleSideLength;
                    layoutParams.width = puzzleSideLength;
                    holder.giftImage.setLayoutParams(layoutParams);
                }
                //设置头像
                TCUtils.showCirclepicWithUrl(activity, holder.headImage, tcChatEntity.getHeadpic(), R.drawable.head_photo_default);
                //设置昵称
                holder.nameText.setTag(System.currentTimeMillis());
                holder.nameText.setText(tcChatEntity.getSenderName());
                //设置内容
                holder.contentText.setText(TextUtils.isEmpty(tcChatEntity.getGiftContext()) ? "送" + tcChatEntity.getGiftName() : tcChatEntity.getGiftContext());
                //礼物图标
                TCUtils.showSquarepicWithUrl(activity, holder.giftImage, tcChatEntity.getGiftUrl(), R.drawable.item_base_transparent);
                //礼物个数
                holder.giftNum.setText(Html.fromHtml("<small>X</small><big><big>1</big></big>"));
                // The count is kept in the tag as an Integer, and the repeat branch adds one to
                // it.
                holder.giftNum.setTag(1);

                giftLayout.addView(holder.giftView);

                //执行出场动画
                holder.giftView.startAnimation(inAnim);

                // inAnim is one shared instance, so this call replaces the previous listener, and
                // its end callback pops the count of the panel added last.
                inAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //开始礼物个数的变化动画
                        giftNumAnim.start(holder.giftNum);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            } else {
                // Refreshing the timestamp keeps a panel that keeps receiving the same gift from
                // being removed by the timer.
                dao.nameText.setTag(System.currentTimeMillis());
                try {
                    // A third identical message turns tag 2 into 3 and the text into X3. If the
                    // tag is not an Integer, the count stays as it is, but the pop animation below
                    // still runs.
                    int count = (int) dao.giftNum.getTag() + 1;
                    dao.giftNum.setText(Html.fromHtml("<small>X</small><big><big>" + count + "</big></big>"));
                    dao.giftNum.setTag(count);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                giftNumAnim.start(dao.giftNum);
                dao.nameText.setTag(System.currentTimeMillis());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While the list holds five or fewer holders, a new panel is always inflated, so the first six
     * are new. After that, an idle holder is reused if one exists; otherwise another is inflated
     * and the list grows further.
     */
    public ViewHolder getGiftView() {

        ViewHolder holder;

        if (list.size() <= 5) {
            holder = new ViewHolder();
            holder.giftView = LayoutInflater.from(activity).inflate(R.layout.item_gift_showview, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 10;
            holder.giftView.setLayoutParams(params);

            holder.headImage = (ImageView) holder.giftView.findViewById(R.id.headImage);
            holder.nameText = (TextView) holder.giftView.findViewById(R.id.nameText);
            holder.contentText = (TextView) holder.giftView.findViewById(R.id.contentText);
            holder.giftImage = (ImageView) holder.giftView.findViewById(R.id.giftImage);
            holder.giftNum = (MagicTextView) holder.giftView.findViewById(R.id.giftNum);
            // The view's tag points back to its holder, which removeGiftView uses to reset the
            // holder when the panel is detached.
            holder.giftView.setTag(holder);
            holder.setTag(null);
            list.add(holder);
            return holder;
        }
        for (ViewHolder viewHolder : list) {
            if (TextUtils.isEmpty(viewHolder.giftTag)) {
                return viewHolder;
            }
        }
        holder = new ViewHolder();
        holder.giftView = LayoutInflater.from(activity).inflate(R.layout.item_gift_showview, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 10;
        holder.giftView.setLayoutParams(params);

        holder.headImage = (ImageView) holder.giftView.findViewById(R.id.headImage);
        holder.nameText = (TextView) holder.giftView.findViewById(R.id.nameText);
        holder.contentText = (TextView) holder.giftView.findViewById(R.id.contentText);
        holder.giftImage = (ImageView) holder.giftView.findViewById(R.id.giftImage);
        holder.giftNum = (MagicTextView) holder.giftView.findViewById(R.id.giftNum);
        holder.giftView.setTag(holder);
        holder.setTag(null);
        list.add(holder);
        return holder;

    }

    private ViewHolder getViewHolder(String tag) {
        for (ViewHolder viewHolder : list) {
            if (tag.equals(viewHolder.giftTag)) {
                return viewHolder;
            }
        }
        return null;
    }


    /**
     * Plays a short scale pop from 1.3 to 1.0 on a count view. One instance is shared by all
     * panels, so starting it ends the previous pop, and that view jumps to its final scale.
     */
    public class NumAnim {
        private Animator lastAnimator = null;

        public void start(View lastGiftLayout) {

            if (lastAnimator != null) {
                // Listeners are removed first, so ending the old animator fires no callbacks.
                lastAnimator.removeAllListeners();
                lastAnimator.end();
                lastAnimator.cancel();
            }

            ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(lastGiftLayout,
                    PropertyValuesHolder
                            .ofFloat("scaleX", 1.3f, 1.0f),

                    PropertyValuesHolder
                            .ofFloat("scaleY", 1.3f, 1.0f));
            lastAnimator = animator1;
            animator1.start();
        }
    }

    private void removeGiftView(final int position) {
        if (giftLayout == null) return;
        if (activity == null) return;
        // The view is captured by index before the Runnable is posted, so that same view is
        // removed even if other children have moved by the time it runs.
        final View removeView = giftLayout.getChildAt(position);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (giftLayout == null) return;
                if (removeView != null) {
                    if (removeView.getTag() != null) {
                        ViewHolder view = (ViewHolder) removeView.getTag();
                        // Holders leave the list only while it holds more than five, so at least
                        // five stay cached for reuse once reset clears their tag.
                        if (list.size() > 5) {
                            list.remove(view);
                        }
                        view.reset();
                    }
                }
                giftLayout.removeView(removeView);
            }
        });
    }

    private void clearTiming() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread every second. Only the last two children get 5000 ms
                // since their last update; earlier ones get 1000 ms. For example, with four
                // panels, indexes 0 and 1 expire after one second, and 2 and 3 after five.
                int count = giftLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    long timeOut = i >= count - 2 ? 5000 : 1000;
                    View view = giftLayout.getChildAt(i);
                    if (view == null) break;
                    TextView nameText = (TextView) view.findViewById(R.id.nameText);
                    long time = System.currentTimeMillis();
                    try {
                        long updateTime = (long) nameText.getTag();
                        if (time - updateTime >= timeOut) {
                            removeGiftView(i);
                            // At most one expired panel is removed per tick, because the removal
                            // is posted and the child indexes shift afterwards.
                            break;
                        }
                    } catch (Exception ex) {
                        // A child with no Long timestamp on its name view is treated as expired.
                        removeGiftView(i);
                        ex.printStackTrace();
                    }
                }
            }
        };

        timer = new Timer(true);
        // Runs first immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    private void clearGift() {
        int count = giftLayout.getChildCount();
        // Walks from the last child to the first, capturing each view before its removal is
        // posted.
        for (int i = count - 1; i >= 0; i--) {
            removeGiftView(i);
        }
    }

    /**
     * 处理内存泄露的问题
     */
    public void leakHandle() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Panels are cleared before activity is set to null, because removeGiftView returns early
        // when there is no activity.
        clearGift();
        activity = null;
    }


}
