/*
 * Queues HTML text items for a banner that slides each item into the given LinearLayout and back
 * out, one at a time. setFubaoMarqueeControl adds, rewrites or blanks items and starts playback
 * when idle. showFubaoPiaoping shows the head item with the in animation; the end of that
 * animation calls removeFBPPingView, whose out animation end removes the item and shows the next.
 * Notice items that still have text go back to the tail after playing, so they loop until cleared,
 * while other items play once.
 */
package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.common.LogUtils;

import java.util.ArrayList;

public class MarqueeManager {

    private Activity activity;

    /*福報飄屏*/
    private TranslateAnimation marqueeIn;
    LinearLayout marqueeLayout = null;
    private TranslateAnimation marqueeOut;
    /**
     * Set when an in animation starts and cleared only when the out animation ends, so items added
     * mid-cycle wait in the queue instead of restarting playback.
     */
    boolean isMove = false; //福报飘屏是否在移动中
    /**
     * Values for marqueeType; 3 is only a command and is never stored as an item type.
     */
    public static final int Marquee_fubao = 1, Marquee_Notice = 2, Marquee_Notice_Clear = 3;

   public MarqueeManager(Activity activity,LinearLayout marqueeLayout){
       this.activity=activity;
       this.marqueeLayout=marqueeLayout;
        // Both results are cast to TranslateAnimation, so the cast fails if an anim resource loads
        // as any other Animation type.
        marqueeIn = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_fubao_piaoping_in);
        marqueeOut = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_fubao_piaoping_out);
    }

    /**
     * Index 0 is the item on screen during a cycle; it stays in the list until its out animation
     * ends.
     */
    private ArrayList<MarqueeData> marqueelist = new ArrayList<>(); //飘屏列表

    /**
     * @param marqueeType 1:福报飘屏 2:公告飘屏 3:清除公告
     */
    public void setFubaoMarqueeControl(int marqueeType, String marqueeContent) {
        // Null or empty content is ignored for every type, so the clear command also needs
        // non-empty content to run.
        if (TextUtils.isEmpty(marqueeContent)) {
            return;
        }
        MarqueeData marqueeData = null;
        if (marqueeType == Marquee_fubao) {
            // Span tags become red font tags that Html.fromHtml colours, e.g. "a<span>b</span>"
            // becomes "a<font color='#fe2f24'>b</font>".
            marqueeContent = marqueeContent.replace("<span>", "<font color='#fe2f24'>");
            marqueeContent = marqueeContent.replace("</span>", "</font>");
            marqueelist.add(new MarqueeData(marqueeType, marqueeContent));
        } else if (marqueeType == Marquee_Notice) {
            LogUtils.e("dd", "--ee:" + marqueeContent);
            // Queued notices get the new text in place.
            for (int j = marqueelist.size() - 1; j >= 0; j--) {
                marqueeData = marqueelist.get(j);
                if (marqueeData.marqueeType == Marquee_Notice) {
                    // Every queued notice gets the same converted text, including one on screen or
                    // one that was blanked.
                    marqueeData.marqueeContent = marqueeContent.replace("<span>", "<font color='#fe2f24'>").replace("</span>", "</font>");
                }
            }
            LogUtils.e("dd", "--ee:" + marqueelist.size());
            //列表中没有公告
            if (getMarqueeNoticeSize() <= 0) {
                marqueeContent = marqueeContent.replace("<span>", "<font color='#fe2f24'>").replace("</span>", "</font>");
                LogUtils.e("dd", "--ee:" + marqueeContent);
                // Together with the loop above, this keeps at most one notice item queued; a
                // blanked notice still counts, so it takes the new text instead of a new item
                // being added.
                marqueelist.add(new MarqueeData(marqueeType, marqueeContent));
            }
        } else if (marqueeType == Marquee_Notice_Clear) { //清除公告
            for (int j = marqueelist.size() - 1; j >= 0; j--) {
                marqueeData = marqueelist.get(j);
                if (marqueeData.marqueeType == Marquee_Notice) { //清空内容
                    // A blanked notice stays queued; showFubaoPiaoping drops it when it reaches
                    // the head, and removeFBPPingView does not re-queue it.
                    marqueeData.marqueeContent = "";
                }
            }
        }
        if (!isMove) { //是否在进行移入与移除动画
            // Playback starts here only when the queue holds at most one item. E.g. the first item
            // added to an empty idle queue gives size 1 and is shown, while a clear on an empty
            // queue leaves size 0 and showFubaoPiaoping returns at once.
            if (marqueelist.size() <= 1) {
                showFubaoPiaoping();
            }
        }
    }

    /*获取公告排队飘屏数*/
    public int getMarqueeNoticeSize() {
        int marqueeNoticeSize = 0;
        for (int i = marqueelist.size() - 1; i >= 0; i--) {
            MarqueeData data = marqueelist.get(i);
            if (data.marqueeType == Marquee_Notice) {
                marqueeNoticeSize += 1;
            }
        }
        return marqueeNoticeSize;
    }

    private void showFubaoPiaoping() {
        // Returns at once after onDestroy, because activity is then null.
        if (marqueelist.size() > 0 && activity != null) {
            if (marqueeLayout.getVisibility() == View.GONE) {
                marqueeLayout.setVisibility(View.VISIBLE);
            }
            MarqueeData data = marqueelist.get(0);
            // A blank head is dropped and the next queued item is shown instead.
            if (TextUtils.isEmpty(data.marqueeContent)) {
                marqueelist.remove(0);
                if (marqueelist.size() > 0) {
                    showFubaoPiaoping();
                } else {
                    // Hides the layout once no items are left.
                    marqueeLayout.setVisibility(View.GONE);
                }
                return;
            }
            // Each item gets a freshly inflated TextView, and the layout holds only that child.
            final TextView contextText = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_fubao_piaoping, null);
            contextText.setText(Html.fromHtml(data.marqueeContent));
            // The child's width is taken from the TextView's maxWidth, not from its measured text.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(contextText.getMaxWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
            marqueeLayout.removeAllViews();
            marqueeLayout.addView(contextText, params);

            // A new listener replaces the previous one on the shared in animation each cycle, so
            // it refers only to the current view and item.
            marqueeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isMove = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (contextText != null) {
                        // The out animation starts as soon as the in animation ends, with no hold
                        // between them.
                        removeFBPPingView(contextText, data);
                    }
                }
            });

            contextText.startAnimation(marqueeIn);
        }
    }

    private void removeFBPPingView(View reView, final MarqueeData data) {
        final View removeView = reView;
        if (marqueeOut != null) {
            marqueeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (marqueeLayout != null && removeView != null) {
                        // Removes this exact object; MarqueeData keeps Object equality.
                        marqueelist.remove(data);
                        //有内容的公告重新排到队尾,循环播放
                        if (data.marqueeType == Marquee_Notice && !TextUtils.isEmpty(data.marqueeContent)) {
                            marqueelist.add(data);
                        }
                        marqueeLayout.removeView(removeView);
                        // Cleared before the next item is shown; the next in animation sets it
                        // again when it starts.
                        isMove = false;
                        if (marqueelist.size() > 0) {
                            showFubaoPiaoping();
                        } else {
                            marqueeLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        if (activity != null) {
            // The out animation starts through runOnUiThread and is skipped once onDestroy has
            // nulled activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeView.startAnimation(marqueeOut);
                }
            });
        }
    }
    /**
     * Content is mutable so queued notices can be rewritten or blanked in place.
     */
    private class MarqueeData {
        int marqueeType; //1:福报飘屏 2:系统公告
        String marqueeContent; //内容
        public MarqueeData(int type, String content) {
            marqueeType = type;
            marqueeContent = content;
        }
    }


    /**
     * Only the references are dropped; later showFubaoPiaoping calls return at once because
     * activity is null.
     */
    public void onDestroy(){
       activity=null;
       marqueeIn=null;
       marqueeOut=null;
       marqueeLayout=null;
    }
}
