/*
 * Shows queued member entry banners in the given LinearLayout one after another. addMemberComein
 * queues entries whose chat level reaches the minimum and starts playback when no banner is
 * showing. showMemberLevel builds a view for the head entry and slides the layout in; 3000 ms
 * after that animation ends, removeMemberComView slides the view out. The entry stays at the head
 * until the out animation ends, then it is dequeued and the next one is shown.
 */
package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;

import java.util.LinkedList;

public class MemberInUtils {


    private Activity activity;


    /*等级进场动画*/
    private LinearLayout memberLayout;
    private TranslateAnimation animMemberIn;
    private TranslateAnimation animMemberOut;
    /**
     * True from showMemberLevel until the out animation ends, so addMemberComein does not start a
     * second banner.
     */
    private boolean isMemberLevel;
    /*可以进场的最低等级*/
    private int isMinlevel=0;

    public MemberInUtils(Activity activity,LinearLayout memberLayout){
        this.activity=activity;
        this.memberLayout=memberLayout;
        animMemberIn =(TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_member_in);
        animMemberOut =(TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_member_out);
   }

    /*设置可以进场的会员级别*/
    public void setMemberMinLevel(int isMinGrade) {
        // The minimum starts at 0, so until it is set, every entry with a non-negative chat level
        // is queued.
        this.isMinlevel = isMinGrade;
    }
    /*获取设置的最低可进场等级*/
    public int isMemberMinLevel() {
        return isMinlevel;
    }
    /*添加会员进场*/
    public void addMemberComein(TCChatEntity qavchat) {
        // Entries below the minimum are dropped, e.g. with a minimum of 5 an entry at chat level 4
        // is never queued.
        if(qavchat.getChatLevel()>=isMinlevel){
            enMQueue(qavchat);
        }
        // Runs even when the entry was filtered out; showMemberLevel then returns at once if the
        // queue is empty.
        if (!isMemberLevel) showMemberLevel();
    }

    /**
     * 展示会员等级的进场动画
     */
    private void showMemberLevel() {
        if (QueueMEmpty()) return;
        // Peeks rather than removes, so the shown entry stays at the head until the out animation
        // dequeues it.
        final TCChatEntity chatEntity = QueueMPeek();
        isMemberLevel = true;
        final View memberView = LayoutInflater.from(activity).inflate(R.layout.item_member_level, null);
        memberView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView bgImage = (ImageView) memberView.findViewById(R.id.bgImage);
        ImageView iconImage = (ImageView) memberView.findViewById(R.id.iconImage);
        TextView contextText = (TextView) memberView.findViewById(R.id.contextText);
        // Grades 9 to 16 share one background, grades 8 and 7 each have their own, and any other
        // grade, e.g. 3 or 17, gets the last one.
        if (chatEntity.getGrade() >= 9 && chatEntity.getGrade() <= 16) {
            bgImage.setBackgroundResource(R.drawable.member_624b0a82_drawable);
        } else if (chatEntity.getGrade() == 8) {
            bgImage.setBackgroundResource(R.drawable.member_62df354a_drawable);
        } else if (chatEntity.getGrade() == 7) {
            bgImage.setBackgroundResource(R.drawable.member_62117dcb_drawable);
        } else {
            bgImage.setBackgroundResource(R.drawable.member_40000000_drawable);
        }
        // The icon is set only when RegHelper returns a positive resource id; otherwise the
        // layout's own image stays.
        if (RegHelper.getGradeSquare212Icon(chatEntity.getGradeicon()) > 0) {
            iconImage.setImageResource(RegHelper.getGradeSquare212Icon(chatEntity.getGradeicon()));
        }
        // Chat level 8 or more uses colorfcd500 for the text, and lower levels use
        // font_base_white.
        contextText.setTextColor(activity.getResources().getColor(chatEntity.getChatLevel() >= 8 ? R.color.colorfcd500 : R.color.font_base_white));
        contextText.setText(chatEntity.getContext());
        // Clearing first keeps only one banner view in the layout at a time.
        memberLayout.removeAllViews();
        memberLayout.addView(memberView);
        animMemberIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Runnable runnable  = new Runnable() {
                    @Override
                    public void run() {
                        removeMemberComView(memberView);
                    }
                };
                // Keeps the banner on screen for 3000 ms after it slides in, then starts the out
                // animation.
                memberView.postDelayed(runnable, 3000);
            }
        });
        // The in animation runs on the whole layout, while the out animation later runs on the
        // banner view alone.
        memberLayout.startAnimation(animMemberIn);
    }

    public void onDestroy(){
        if(memberLayout!=null){
            memberLayout.clearAnimation();
        }
        this.activity=null;
        this.memberLayout=null;
        this.animMemberIn=null;
        this.animMemberOut=null;
    }

    /**
     * 移除会员等级进场动画
     * @param mView
     */
    private void removeMemberComView(View mView) {
        final View removeView = mView;
        // Returns after onDestroy nulls the out animation, so no further banners follow.
        if (animMemberOut == null) return;
        animMemberOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (memberLayout != null && removeView != null) {
                    memberLayout.removeView(removeView);
                    // Removes the entry just shown, which showMemberLevel left at the head.
                    deMQueue();
                    isMemberLevel = false;
                    // Entries added while a banner was showing play next, in arrival order.
                    if (QueueMLength() > 0) {
                        showMemberLevel();
                    }
                }
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeView.startAnimation(animMemberOut);
            }
        });
    }

    //======================================================================
    //  进场存储队列
    //======================================================================
    LinkedList<TCChatEntity> memberlist = new LinkedList<>();//定义集合
    /**
     * deMQueue returns null on an empty list, but QueueMPeek and QueueMLast throw
     * NoSuchElementException, so callers check QueueMEmpty first, as showMemberLevel does.
     */
    void queueMClear(){
        memberlist.clear();
     }
    boolean QueueMEmpty() {
        return memberlist.isEmpty();
    }
    void enMQueue(TCChatEntity data) {
        memberlist.addLast(data);
    }
    TCChatEntity deMQueue() {
        if (!memberlist.isEmpty()) return memberlist.removeFirst();
        return null;
    }
    int QueueMLength() {
        return memberlist.size();
    }
    TCChatEntity QueueMPeek() {
        return memberlist.getFirst();
    }
    TCChatEntity QueueMLast(){
          return memberlist.getLast();
    }
}
