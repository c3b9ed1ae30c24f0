/*
 * Shows a floating mini-player as a system overlay window with the current item's cover, title and
 * author, and a play/pause icon that follows the player. The constructor inflates the layout and
 * registers a listener on the shared MusicUtils instance. It then builds the window parameters and
 * wires the views. openDesk adds the view to the WindowManager and closeDesk removes it, detaches
 * the listener and drops both references; the y-offset methods only act between those two calls.
 * Clicks toggle audio playback or open DetailsVideoPage, and the collapse and expand controls
 * change the window width.
 */
package com.tellaro.buddhas.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.DetailsVideoPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.MusicUtils;

public class DesktopLayout extends LinearLayout {

    private WindowManager mWindowManager;
    private Activity mContext;
    private ASDownBean downBean;
    private MusicUtils musicUtils;
    /**
     * Window parameters shared by createWindowManager, the collapse and expand clicks and the move
     * methods; every change is applied through updateViewLayout on this view.
     */
    private WindowManager.LayoutParams mLayout;


    FrameLayout bottomMusFrame = null;
    ImageView titleImg = null ;// 头像
    ImageView playerPauseImage = null;//pause 1 播放 0 是暂停
    ImageView playerPauseImage1 = null;//pause 1 播放 0 是暂停
    TextView nameText = null;//audio显示 标题 video 作者
    TextView timeText = null;//audio显示 作者 video 点赞

    TextView upText = null;//收起
    TextView closeText = null;//关闭
    ImageView deleteImage = null ;

    public static final int AUDIO = 1;
    public static final int VIDEO = 3;
    public static final int NONE = 4;
    /**
     * Copied from downBean.file_type in the constructor and in changeData. It decides what a click
     * on bottomMusFrame does and is passed to closeWin; setFlag changes it without touching the
     * bean.
     */
    private int flag = AUDIO ;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public DesktopLayout(Activity context, ASDownBean downBean) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View mWinView = LayoutInflater.from(context).inflate(R.layout.loader_bottom_win, null);
        addView(mWinView);

        mContext = context;
        mWindowManager = (WindowManager) mContext.getApplication().getSystemService(Context.WINDOW_SERVICE);
        this.downBean = downBean;
        musicUtils = MusicUtils.getIntance();
        // Registering here replaces any listener the shared instance already held, so track and
        // play-state changes reach this window until closeDesk clears it.
        musicUtils.setUpateMusicListener(new MusicUtils.OnUpdateMusicListener() {
            @Override
            public void loadMusic(ASDownBean bean) {

            }

            @Override
            public void updateMusic(ASDownBean bean) {
                changeData(bean);
            }

            @Override
            public void switchPlay(boolean play) {
                switchDeskPlay(play);
            }
        });
        // For audio, the passed bean is swapped for the player's current track, and its type is
        // forced back to AUDIO so flag below reads 1.
        if (this.downBean.file_type==AUDIO) {
            this.downBean = musicUtils.getMusicData();
            this.downBean.file_type = AUDIO;
        }
        flag =  this.downBean.file_type;
        // createWindowManager must run first, because the click handlers wired in
        // createDesktopLayout read and update mLayout.
        createWindowManager();
        createDesktopLayout(mWinView);
    }

    /**
     * 切换播放
     *
     * @param isPlay
     */
    public void switchDeskPlay(boolean isPlay) {
        // Video items always get the ic_player_false_bottom icon, whatever isPlay says.
        if(downBean.file_type == VIDEO){
            playerPauseImage.setImageResource(R.drawable.ic_player_false_bottom);
            playerPauseImage1.setImageResource(R.drawable.ic_player_false_bottom);
            return;
        }
        // For audio, paused (false) shows ic_player_true_bottom and playing (true) shows
        // ic_player_false_bottom; both images always get the same drawable.
        if (!isPlay) {
            playerPauseImage.setImageResource(R.drawable.ic_player_true_bottom);
            playerPauseImage1.setImageResource(R.drawable.ic_player_true_bottom);
        }else{
            playerPauseImage.setImageResource(R.drawable.ic_player_false_bottom);
            playerPauseImage1.setImageResource(R.drawable.ic_player_false_bottom);
        }
    }
    public void createDesktopLayout(View mWinView ) {
        bottomMusFrame = (FrameLayout)mWinView.findViewById(R.id.bottomMusFrame);
        titleImg = (ImageView)mWinView.findViewById(R.id.titleImg);
        playerPauseImage =  (ImageView)mWinView.findViewById(R.id.playerPauseImage);
        playerPauseImage1 =  (ImageView)mWinView.findViewById(R.id.playerPauseImage1);
        nameText = (TextView)mWinView.findViewById(R.id.nameText);
        timeText = (TextView)mWinView.findViewById(R.id.timeText);
        upText = (TextView)mWinView.findViewById(R.id.upText);
        closeText = (TextView)mWinView.findViewById(R.id.closeText);
        TCUtils.showCirclepicWithUrl(mContext.getApplicationContext(), titleImg, downBean.file_cover,  R.drawable.head_photo_default);
        nameText.setText(downBean.file_name);
        timeText.setText(downBean.file_anchor);
        playerPauseImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if(downBean.file_type==VIDEO){
                   Intent intent = new Intent(mContext, DetailsVideoPage.class);
                   // file_id must be a decimal integer string; otherwise parseInt throws
                   // NumberFormatException inside the click.
                   intent.putExtra("vid", (Integer.parseInt(downBean.file_id)));
                   mContext.startActivity(intent);
               }else{
                   if(musicUtils!=null)musicUtils.switchPlay();
               }
            }
        });
        // Sets the initial icon from the player's state, since no switchPlay callback may arrive
        // until playback changes.
        switchDeskPlay(musicUtils.getPlayState());


        upText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the window to the dp50 width and hides the details frame; a click on
                // playerPauseImage1 undoes this.
                mLayout.width = (int) getResources().getDimension(R.dimen.dp50);
                mWindowManager.updateViewLayout(DesktopLayout.this, mLayout);
                bottomMusFrame.setVisibility(GONE);
            }
        });
        closeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭浮窗
                if (musicUtils != null) {
                    // Playback is paused before closeWin is asked to close the window of the
                    // current flag type.
                    musicUtils.pause();
                    musicUtils.closeWin(flag);
                }
            }
        });


        playerPauseImage1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the full width set in createWindowManager.
                mLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
                mWindowManager.updateViewLayout(DesktopLayout.this, mLayout);
                bottomMusFrame.setVisibility(VISIBLE);
            }
        });
        bottomMusFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (  flag == AUDIO ) {
                    // Passes the inverse of the current state, so a playing track gets false and a
                    // paused one gets true.
                    AppUtils.MusicPlayTo(mContext, downBean.file_id, !musicUtils.getPlayState());
                }else if(flag == VIDEO){
                    Intent intent = new Intent(mContext, DetailsVideoPage.class);
                    intent.putExtra("vid", (Integer.parseInt(downBean.file_id)));
                    mContext.startActivity(intent);
                }
            }
        });

    }
    /**
     * 浮窗上移到头布局高度
     */
    public void FindDeskMoveUp() {
        // Because gravity includes BOTTOM, y is an offset up from the screen bottom; setting it to
        // headbar_base_height lifts the window by that many pixels.
        if (mWindowManager != null && isOpen) {
            mLayout.y = (int) getResources().getDimension(R.dimen.headbar_base_height);
            mWindowManager.updateViewLayout(this, mLayout);
        }
    }

    public void DeskMoveUp() {
        if (mWindowManager != null && isOpen) {
            // Raising the window by footbar_base_height keeps it just above a bottom bar of that
            // height.
            mLayout.y = (int) getResources().getDimension(R.dimen.footbar_base_height);
            mWindowManager.updateViewLayout(this, mLayout);
        }
    }

    public void DeskMoveDown() {
        if (mWindowManager != null && isOpen) {
            // Zero puts the window back against the bottom edge.
            mLayout.y = 0;
            mWindowManager.updateViewLayout(this, mLayout);
        }
    }

    public ASDownBean getDownBean() {
        return downBean;
    }

    public void setDownBean(ASDownBean downBeanA) {
        this.downBean = downBeanA;
    }

    /**
     * Set by openDesk and cleared by closeDesk; the move methods check it so they never update a
     * view that is not attached.
     */
    private boolean isOpen;//是否已经打开
    public void openDesk() {
        isOpen = true;
        // Must come after createWindowManager, because mLayout is the window's layout.
        mWindowManager.addView(this, mLayout);
    }

    /**
     * 有头布局 隐藏
     */
    public void hideWinDesk(){
        // After closeDesk has cleared musicUtils, this no longer hides the view.
        if (musicUtils != null) setVisibility(GONE);
    }

    /**
     * 无头布局显示
     */
    public void showWinDesk(){
        setVisibility(VISIBLE);
    }

    public void changeData(ASDownBean downBeanA) {
        downBean = downBeanA;
        // Only flag and the texts and cover are refreshed; the play icon keeps its state until the
        // next switchPlay callback.
        flag =  this.downBean.file_type;
        TCUtils.showCirclepicWithUrl(mContext.getApplicationContext(), titleImg, this.downBean.file_cover, R.drawable.head_photo_default);
        nameText.setText(this.downBean.file_name);
        timeText.setText(this.downBean.file_anchor);
    }

    public void closeDesk() {
        if (mWindowManager != null&&isOpen) {
            // The listener is cleared and references dropped only after removal, so later
            // MusicUtils updates no longer reach this view. Because mWindowManager becomes null,
            // the move methods then do nothing.
            mWindowManager.removeView(this);
            if (musicUtils != null) {
                musicUtils.setUpateMusicListener(null);
                musicUtils = null;
            }
            isOpen = false;
            mWindowManager = null ;
            // Passes false to AppUtils.muteAudioFocus after the window is removed.
            AppUtils.muteAudioFocus(mContext,false);
        }
    }

    public void createWindowManager(){
        mLayout = new WindowManager.LayoutParams();
            // API 26 and up use TYPE_APPLICATION_OVERLAY; 24 and 25, and below 19, use TYPE_PHONE;
            // only 19 through 23 use TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT > 23) {
                mLayout.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    //4.4 to 6.0以下
                    mLayout.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    //4.4以下
                    mLayout.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
            }
        // The overlay never takes key focus, so keys such as back keep going to the activity
        // underneath.
        mLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayout.format = PixelFormat.RGBA_8888;


        // Anchors the window to the bottom-left, which makes mLayout.y count upward from the
        // bottom.
        mLayout.gravity = Gravity.LEFT | Gravity.BOTTOM;

        // Full width is the expanded state; the collapse click narrows it and the expand click
        // restores this value.
        mLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


}
