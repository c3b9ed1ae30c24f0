package com.tellaro.buddhas.tencent;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AdmixtureDialog;
import com.tellaro.buddhas.dialog.IssuanceNoticeDialog;
import com.tellaro.buddhas.dialog.LinkMicListDialog;
import com.tellaro.buddhas.dialog.LiveBeautyDialog;
import com.tellaro.buddhas.dialog.LiveBlackListDialog;
import com.tellaro.buddhas.dialog.LiveDesireDialog;
import com.tellaro.buddhas.dialog.LiveFBGivedDialog;
import com.tellaro.buddhas.dialog.LiveFBOpenDialog;
import com.tellaro.buddhas.dialog.LiveFBSendDialog;
import com.tellaro.buddhas.dialog.LiveFBStatusDialog;
import com.tellaro.buddhas.dialog.LiveFieldGagDialog;
import com.tellaro.buddhas.dialog.LiveModeDialog;
import com.tellaro.buddhas.dialog.LiveMoreMenuDialog;
import com.tellaro.buddhas.dialog.LiveRankingDialog1;
import com.tellaro.buddhas.dialog.LiveShareDialog;
import com.tellaro.buddhas.dialog.LiveWebViewDialog;
import com.tellaro.buddhas.dialog.MessageDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Broadcasting-side live room screen. It implements the callbacks of its pusher, chat, location
 * and dialogs, so every one of them runs on this activity.
 */
public class LivePublishActivity extends BaseActivity implements
        TCLivePublishListenerImpl.ITCLivePlayListener, View.OnClickListener,
        TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
        LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener,
        LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener,
        LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener,
        LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener,
        IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener,
        LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener,
        LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener,
        LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks,
        LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack,
        MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {

    String publisherGroupid;
    TCLinkMicPublishView  txcloudVideoView = null;//直播推流视图
    TCLinkMicPlayView     tcLinkMicPlayView = null;//连麦小窗口
    ImageView             setCameraImage = null;//前后置摄像头
    LinearLayout          setContentView = null;//直播头部信息布局
    LinearLayout          setButtonView = null;//直播底部按钮布局
    TextView              setScreenText = null;
    FrameLayout containerFrame = null;
    LinearLayout          memberLayout = null;
    LinearLayout          marqueeLayout = null;//跑马灯布局
    RecyclerView          msgListview = null;//直播间消息显示列表
    RelativeLayout        praiseLayout = null;
    TextView              unreadMsgText = null;
    LinearLayout          rightMenuLayout = null;
    LinearLayout          menuLayout = null;
    EditText              inputMsgEdit = null;
    TextView              sendTxet = null;
    View                  imgHuiXiang = null;
    AdmixtureDialog               admixtureDialog = null;
    IssuanceNoticeDialog          noticeDialog = null;
    UserInfoDialog                userInfoDialog = null;
    LiveFieldGagDialog            fieldGagDialog = null;
    LiveBlackListDialog           blackListDialog = null;
    LiveBeautyDialog              beautyDialog = null;
    LiveBeautyDialog.BeautyParams beautyParams = null;//美颜美型参数
    /**
     * Starts as a default instance rather than null and is replaced whole by onLiveMode.
     */
    LiveModeDialog.ModeParams     modeParams = new LiveModeDialog.ModeParams();//纯直播模式参数
    /**
     * Bound to the main looper, so delayed runnables posted here run on the UI thread and may
     * touch views.
     */
    Handler                       mHandler = new Handler(Looper.getMainLooper());
    App                           appDefault = null;
    LivePushHelper                livePushHelper = null;//推流助手
    MarqueeManager                marqueeManager = null;//跑马灯
    SoftKeyBoardListener          softKeyListener = null;//键盘监听
    boolean                       isGroupClose = false;
    boolean                       isMute = false;//是否静音，默认否
    int                           publisherLiveid = 0;//当前直播间id
    int                           serverUserId = 0;
    private void setViewSeat(int screenMode) {
        int mScreenW = getResources().getDisplayMetrics().widthPixels;
        int mScreenH = getResources().getDisplayMetrics().heightPixels;


        // Selected screen text maps to mode 0 and unselected maps to 1. beautyDialog must already
        // exist here or this throws.
        beautyDialog.setScreenMode(setScreenText.isSelected() ? 0 : 1);
        beautyDialog.setLiveBeautyCallBack(beautyParams, this);
        admixtureDialog = new AdmixtureDialog(this, setScreenText.isSelected() ? 0 : 1);
        //横竖屏视频布局
        txcloudVideoView.setViewSeat(screenMode,mScreenW,mScreenH);
        tcLinkMicPlayView.setViewSeat(screenMode,mScreenW,mScreenH);

        RelativeLayout.LayoutParams layoutParams;
        View vBottomButton = findViewById(R.id.vBottomButton);
        View setTopView    = findViewById(R.id.setTopView);
        if(screenMode == 1)
        {
            layoutParams = (RelativeLayout.LayoutParams)setTopView.getLayoutParams();
            // Landscape side margins scale a 280-of-1334 design value to the real width, e.g. a
            // width of 2400 px gives 280 * 2400 / 1334 = 503 px. Multiplying before dividing keeps
            // integer precision.
            int sw = 280 * mScreenW / 1334;
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;

            layoutParams = (RelativeLayout.LayoutParams)setContentView.getLayoutParams();
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;
            layoutParams.topMargin = DensityUtil.dp2px(this, 10);
            setContentView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams)setButtonView.getLayoutParams();
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 20);
            setButtonView.setLayoutParams(layoutParams);
            // The cast requires vBottomButton's parent to be a LinearLayout. With any other parent
            // it throws ClassCastException.
            LinearLayout.LayoutParams layoutLinear = (LinearLayout.LayoutParams) vBottomButton.getLayoutParams();
            layoutLinear.topMargin = DensityUtil.dp2px(this, 5);
            layoutLinear.bottomMargin = DensityUtil.dp2px(this, 5);

        }else{
            layoutParams = (RelativeLayout.LayoutParams)setTopView.getLayoutParams();
            // Portrait side margins scale a 16-of-750 design value, e.g. a width of 1080 px gives
            // 16 * 1080 / 750 = 23 px.
            int sw = 16 * mScreenW / 750;
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;

            layoutParams = (RelativeLayout.LayoutParams)setContentView.getLayoutParams();
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;
            layoutParams.topMargin = DensityUtil.dp2px(this, 20);
            setContentView.setLayoutParams(layoutParams);

            // A fresh params object is used here, so any left, right or top margins from an
            // earlier landscape pass are dropped. Only bottom alignment and a 50dp bottom margin
            // remain.
            RelativeLayout.LayoutParams layoutRelative = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT
            ) ;
            layoutRelative.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutRelative.bottomMargin = DensityUtil.dp2px(this, 50);
            setButtonView.setLayoutParams(layoutRelative);
            LinearLayout.LayoutParams layoutLinear = (LinearLayout.LayoutParams) vBottomButton.getLayoutParams();
            layoutLinear.topMargin = DensityUtil.dp2px(this, 20);
            layoutLinear.bottomMargin = DensityUtil.dp2px(this, 10);
        }
    }
    /** 设置视图大小与位置 */
    private void setLiveViewSeat(int screenMode){
        int mScreenW = getResources().getDisplayMetrics().widthPixels;
        int mScreenH = getResources().getDisplayMetrics().heightPixels;
        // A new soft keyboard listener is registered on every call, whatever the screen mode.
        softKeyListener =  SoftKeyBoardListener.setListener(containerFrame, this);

        // Only mode 1 changes these views. Any other mode leaves the current layout as it is.
        if(screenMode == 1){
            RelativeLayout.LayoutParams marquee = (RelativeLayout.LayoutParams) marqueeLayout.getLayoutParams();
            marquee.addRule(RelativeLayout.LEFT_OF, R.id.closePushImage);
            marquee.addRule(RelativeLayout.RIGHT_OF ,R.id.linThisRankList);
            // An anchor of 0 removes the BELOW rule, so the marquee sits beside the rank list and
            // close button instead of under them.
            marquee.addRule(RelativeLayout.BELOW ,0);
            marquee.topMargin = DensityUtil.dp2px(this,6);
            marqueeLayout.setLayoutParams(marquee);
            RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.live_msg_landscape_height));
            msgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // In landscape the message list keeps the left 4/9 of the width, e.g. a width of 1920
            // px gives a right margin of 1066 px. This matches the menu's 4/9 left margin below.
            msgParams.rightMargin = 5 * mScreenW / 9;
            msgListview.setLayoutParams(msgParams);
            RelativeLayout.LayoutParams layoutUnread = (RelativeLayout.LayoutParams)unreadMsgText.getLayoutParams();
            layoutUnread.bottomMargin =0;
            RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // This layout anchors above msgListview, so it relies on the list keeping the
            // R.id.msgListview id.
            avatarParams.addRule(RelativeLayout.ABOVE,R.id.msgListview);
            memberLayout.setLayoutParams(avatarParams);
            RelativeLayout.LayoutParams layoutPraisePramas= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            // Landscape praise area bottom margin, e.g. a height of 1080 px gives 120 * 1080 / 750
            // = 172 px.
            layoutPraisePramas.bottomMargin = 120 * mScreenH / 750;
            praiseLayout.setLayoutParams(layoutPraisePramas);

            RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
            menuParams.leftMargin = 4 * mScreenW / 9;
            menuLayout.setLayoutParams(menuParams);

            RelativeLayout.LayoutParams rightMentParams = (RelativeLayout.LayoutParams) rightMenuLayout.getLayoutParams();
            rightMentParams.addRule(RelativeLayout.BELOW ,R.id.closePushImage);
            rightMenuLayout.setLayoutParams(rightMentParams);
            LinearLayout.LayoutParams linHui = (LinearLayout.LayoutParams) imgHuiXiang.getLayoutParams();
            linHui.leftMargin = 0;
        }
    }

    /** 触发聊天信息事件 */
    @Override
    public void onItemClick(TCChatEntity entity) {
        appDefault.getUserData();
        // Only entities of type 1 open the user info dialog. Other chat entries ignore the click.
        if(entity.getType() == 1){
            userInfoDialog.initUserId(entity, serverUserId, publisherLiveid, 1, false, true);
            userInfoDialog.show();
        }
    }
    /** 推流端美颜设置 dialog关闭后执行此方法 */
    @Override
    public void onBeautyDialogDismiss(boolean show){
        // Without a container frame, the bottom buttons follow the dialog's show flag directly.
        if(containerFrame == null){
            setButtonView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // The right side views are only changed while the container frame is visible.
        if(containerFrame != null && containerFrame.getVisibility() == View.VISIBLE ) {
            setRightViewShow(setScreenText.isSelected() ? 0 : 1, show);
        }
    }
    /** 直播房间弹窗关闭执行此方法 */
    @Override
    public void onDialogDismiss(boolean show){
        if(containerFrame != null && containerFrame.getVisibility() == View.VISIBLE) {
            setRightViewShow(setScreenText.isSelected() ? 0 : 1, show);
        }
    }
    /** 纯直播模式设置 */
    @Override
    public void onLiveMode(LiveModeDialog.ModeParams params) {
        modeParams = params;
    }
    /** 美型美颜设置 */
    @Override
    public void onLiveBeauty(LiveBeautyDialog.BeautyParams params) {
        if(txcloudVideoView != null){
            txcloudVideoView.setBeautyFilter(params);
        }
    }
    /** 美颜滤镜效果设置 */
    @Override
    public void onBeautyFilter(Bitmap bitmap) {
        if(txcloudVideoView != null){
            txcloudVideoView.setFilter(bitmap);
        }
    }
    boolean shareFubao = false;
    /** 分享事件回调 */
    @Override
    public void onShareItemListener(SHARE_MEDIA platform, int shareType, String content, int shareLiveId, boolean fubao) {
        shareFubao = fubao;
        if (livePushHelper != null) {
            /** 获取分享信息与地址 */
            livePushHelper.getShareInfo(platform, serverUserId, shareType,(shareLiveId > 0 ? shareLiveId : publisherLiveid), content,false);
        }
    }

    /** 一键公告弹窗回调 */
    boolean isPageCover = false;
    @Override
    public void onNoticeDismiss(boolean b) {
        // The page counts as covered when the notice dialog reports false.
        isPageCover = !b;
    }

    /** 一键公告执行发送消息回调 */
    @Override
    public void onNoticeIssuanceListener(final int options) {
        if(options == 1){//直接发布公告
            // Option 1 publishes at once with empty content. Values other than 1 and 2 do nothing.
            livePushHelper.sendLiveNotice(appDefault.getUserData(), publisherLiveid,"");
        }else if(options == 2){//打开输入框编辑公告
            // The label changes only when it reads exactly "发送", so repeated calls leave "发布公告" as
            // it is.
            if(sendTxet.getText().toString().equals("发送")){
                sendTxet.setText("发布公告");
            }
            // A non-empty draft is kept in the view's tag before clearing. An empty field leaves
            // any earlier tag untouched.
            if(!TextUtils.isEmpty(inputMsgEdit.getText().toString())){
                inputMsgEdit.setTag(inputMsgEdit.getText().toString());
                inputMsgEdit.setText("");
            }
            // Opening the input waits 200 ms and runs on the main looper after this callback has
            // returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMsgInput();
                }
            },200L);
        }
    }

    /** 更多功能操作回调 */
    @Override
    public void onLiveMenuListener(int type){
        UserData userData = appDefault.getUserData();
        switch (type){
            case 1://开关禁言
                // The opposite of the current gag state is sent. isGroupClose itself is not
                // changed here.
                if(livePushHelper != null) livePushHelper.setGroupGagData(userData, publisherGroupid, isGroupClose ? 0 : 1);
                break;
            case 2://关闭声音
                if(livePushHelper != null) {
                    AppUtils.onUmengEvent(this,"push_user_mute","mute",isMute ? "关闭声音" : "开启声音");
                    // The opposite of the current mute state is requested. isMute is not flipped
                    // here.
                    livePushHelper.setPushMute(userData, publisherLiveid,!isMute);
                }
                break;
            case 3:
                setJumpScreen();/** 禁言聊天室用户 */
                fieldGagDialog.setPushFieldGagData(1,serverUserId,publisherLiveid);
                fieldGagDialog.show();
                break;
            case 4://发送红包
                setFubaoSend();
                break;
            case 5://摄像头切换
                // The selected state is the source of truth: toggling it first means the camera
                // call gets the new state, with true meaning front.
                setCameraImage.setSelected(!(setCameraImage.isSelected()));
                txcloudVideoView.setFrontCamera(setCameraImage.isSelected());
                break;
            case 6://一键公告
                // Saved notices open the notice dialog. Without any, this goes straight to the
                // input box in the same way as notice option 2.
                if(marqueeManager.getMarqueeNoticeSize() > 0){
                    if(noticeDialog != null) noticeDialog.show();
                }else{
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(sendTxet.getText().toString().equals("发送")){
                                sendTxet.setText("发布公告");
                            }
                            if(!TextUtils.isEmpty(inputMsgEdit.getText().toString())){
                                inputMsgEdit.setTag(inputMsgEdit.getText().toString());
                                inputMsgEdit.setText("");
                            }
                            showMsgInput();
                        }
                    },200L);
                }
                break;
            case 7:
                setJumpScreen();/** 黑名单列表 */
                if(blackListDialog != null)blackListDialog.show();
                break;
            default:
                break;
        }
    }
    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden after super.finish(), so finishing still goes ahead even if this
        // call fails.
        hideInputMethod();
    }
}
