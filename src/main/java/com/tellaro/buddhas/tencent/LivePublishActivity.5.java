package com.tellaro.buddhas.tencent;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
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
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.StandardDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.ShareVideoPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCFrequeControl;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RecordedButton;
import com.tellaro.buddhas.widget.SpecialGiftView;
import com.tencent.rtmp.TXLivePusher;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Broadcaster screen for a live stream: camera preview, push start and stop, link-mic, chat,
 * rankings, recording, snapshots, and the dialogs that report back through the listed callbacks.
 */
public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
        LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener,
        LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener,
        LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener,
        SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener,
        VirtualHelper.OnVirtualListener,
        LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener, LiveRankingDialog1.OnLiveRankingListener,
        LiveFieldGagDialog.OnLiveFieldGagListener, LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks,
        LiveBlackListDialog.OnLiveBlackListener,
        UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {
    TextView imgRecoredClose;
    TextView imgScreenshot;
    RecordedButton rbRecordVideo;
    View vRecordContent;
    TCLinkMicPublishView txcloudVideoView = null;
    TCLinkMicPlayView tcLinkMicPlayView = null;
    View vSelectKinds = null;
    ImageView setCameraImage = null;
    TextView txtLivePreview = null;
    View setLivesText = null;
    TextView setScreenText = null;
    FrameLayout containerFrame = null;
    ImageView heartImage = null;
    TextView linThisRankList = null;
    LinearLayout rankingLayout = null;
    View closePushImage = null;
    LinearLayout menuLayout = null;
    FrameLayout inputMsgFrame = null;
    EditText inputMsgEdit = null;
    TextView sendTxet = null;
    ImageView imgLinkSwitch = null;
    View imgHuiXiang = null;
    SpecialGiftView mSpecailGift = null;
    TextView publishEndText = null;
    SelectEducationDialog selectLiveKinds = null;
    LiveMoreMenuDialog moreMenuDialog = null;
    AdmixtureDialog admixtureDialog = null;
    LiveShareDialog liveShareDialog = null;
    LiveDesireDialog desireDialog = null;
    LiveRankingDialog1 rankingDialog = null;
    LinkMicListDialog linkDialog = null;
    LiveBeautyDialog beautyDialog = null;
    LiveModeDialog liveModeDialog = null;
    StandardDialog standardDialog = null;
    ShareVideoDialog shareVideoDialog = null;
    LiveModeDialog.ModeParams modeParams = new LiveModeDialog.ModeParams();
    App appDefault = null;
    LivePushHelper livePushHelper = null;
    LPChatMsgListAdapter mChatMsgAdapter = null;
    DivergeViewUtils divergeViewUtils = null;
    TCFrequeControl setFrequeControl = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    boolean isLoginIM = false;
    boolean isGroupClose = false;
    int publisherLiveid = 0;
    String guanchan_number = "";
    int serverUserId = 0;
    String mPushNickname = "";
    int usertype = 0;
    boolean isShare = false;
    private long mLastClickTime = 0;
    boolean isViewCovered = false;

    /**
     * Handles every clickable control of the publish screen. Actions that go to the chat system
     * are blocked while isLoginIM is set.
     */
    @Override
    public void onClick(View v) {
        // Every click first hides the soft keyboard.
        super.hideInputMethod();
        UserData session = appDefault.getUserData();
        switch (v.getId())
        {
            case R.id.imgLinkSwitch://连麦开关
                if(isLoginIM){
                    doToast("聊天系统登录失败，正在重试...");
                    return;
                }
                // Taps within 1000 ms of the previous tap are ignored. The timestamp is updated
                // even when a tap is ignored, so steady tapping keeps being ignored: taps at 0,
                // 800 and 1600 ms send only the first request, because 1600 - 800 = 800. The share
                // button uses the same mLastClickTime, so a tap on one also blocks the other for a
                // second.
                if (0==mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                    // Requests the opposite of the switch's current selected state (selected sends
                    // 0, unselected sends 1). The switch itself is not toggled here.
                    livePushHelper.setLiveLinkMicPermission(publisherLiveid, imgLinkSwitch.isSelected() ? 0 : 1);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.imgRecoredClose://关闭录制布局
            {
                isViewCovered = false;
                // Stops the recording before the live controls are restored and the recording
                // layout is hidden.
                txcloudVideoView.getmTXLivePusher().stopRecord();
                containerFrame.setVisibility(View.VISIBLE);
                closePushImage.setVisibility(View.VISIBLE);
                vRecordContent.setVisibility(View.GONE);
            }
            break;
            case R.id.imgScreenshot://短视频截图
                // A recording progress above zero means a recording is running, so no snapshot is
                // taken.
                if (rbRecordVideo.getCurrentPro() > 0) {
                    doToast("正在录屏中...");
                    return;
                }
                txcloudVideoView.getmTXLivePusher().snapshot(new TXLivePusher.ITXSnapshotListener() {
                    @Override
                    public void onSnapshot(Bitmap bitmap) {
                        // The dialog is filled inside the snapshot callback, so it shows only
                        // after the bitmap arrives. The nickname goes through getLimitString with
                        // 8.
                        shareVideoDialog.setShareVideo(publisherLiveid, guanchan_number, TCUtils.getLimitString(mPushNickname, 8));
                        shareVideoDialog.show(bitmap);
                    }
                });
                break;
            case R.id.setCameraImage://切换摄像
                // Flips the selection first; the camera then follows the new state, with selected
                // meaning front camera.
                setCameraImage.setSelected(!setCameraImage.isSelected());
                txcloudVideoView.setFrontCamera(setCameraImage.isSelected());
                break;
            case R.id.txtLivePreview: //打开短视频页面
                this.startActivity(new Intent(this, ShareVideoPage.class));
                break;
            case R.id.videoRecordMenu://点击录制
                saveFilePermission();
                break;
            case R.id.sendTxet://发送消息
            {
                String msgData = inputMsgEdit.getText().toString().trim();
                if (TextUtils.isEmpty(msgData)) {
                    doToast("请输入内容");
                    return;
                }
                // The button label picks the mode. "发布公告" sends a notice, anything else sends a
                // chat message.
                if(sendTxet.getText().toString().equals("发布公告")){
                    // A true result from the filter drops the notice without sending. The notice
                    // text is sent with a fixed span prefix.
                    if(RegHelper.filterExpression(this,msgData))return;
                    livePushHelper.sendLiveNotice(session,publisherLiveid, "<span>公告: </span>" + msgData);
                }else{
                    sendMsgData();
                }
            }
            break;
            case R.id.setBehaviorText: //点击主播行为守则
                setWebViewPage(false, "主播直播间行为规范", AppConstants.getHttpBaseUrl()
                        + "/Public/Home/zhuboguifan/index.html", 0, false);
                break;
            case R.id.setGuideText: //点击主播操作指南
                setWebViewPage(false, "主播操作指南", AppConstants.getHttpBaseUrl()
                        + "/index.php?m=Home&c=Xieyi&a=zb_operation&version=" + App.getVersionName(), 0, false);
                break;
            case R.id.setAppBack: {//点击应用退出
                // Stops the camera preview before the activity finishes.
                txcloudVideoView.stopCameraPreview(true);
                finish();
                break;
            }
            case R.id.setLivesText: {//点击直播回放
                Intent intent = new Intent(this, HomeAnchorPage.class);
                intent.putExtra("serverUserId", session.getUserid());
                intent.putExtra("startType", 3);
                startActivity(intent);
                break;
            }
            case R.id.publishEndText: //点击结束直播
                finish();
                break;
            case R.id.setLivemodeLayout: //点击直播形式
                liveModeDialog.show();
                break;
            case R.id.setScreenText: //点击切换横屏
                // Selected means portrait. The label names the orientation the next tap will
                // switch to.
                setScreenText.setSelected(!setScreenText.isSelected());
                setScreenText.setText(setScreenText.isSelected() ? "切换横屏" : "切换竖屏");
                setRequestedOrientation(setScreenText.isSelected() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.setPublishText: {//点击直播
                hideInputMethod();
                if (modeParams.mLiveMode) {
                    // Gives 1 while the button is unselected (landscape) and 0 once portrait was
                    // chosen. It is captured by both dialog listeners below.
                    int mScreenMode = !setScreenText.isSelected() ? 1 : 0;
                    // A publisher-times count above zero makes the app offer to resume the
                    // previous room. Resume passes the stored room id, flag 1 and that count; a
                    // new broadcast passes an empty id and zeros.
                    if (appDefault.getPublisherTimes() > 0) {
                        if (confirmDialog != null)
                            confirmDialog.dismiss();
                        confirmDialog.setMsgTitle("异常退出");
                        confirmDialog.setMessage("上次直播异常退出是否继续上次直播？");
                        confirmDialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                                setLiveRoomCreated(appDefault.getPublisherRoomId(), 1, appDefault.getPublisherTimes(), mScreenMode, 0);
                            }
                        });
                        confirmDialog.setNegativeButton("新直播", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                                setLiveRoomCreated("", 0, 0, mScreenMode, 0);
                            }
                        });
                        confirmDialog.show();
                    } else {
                        setLiveRoomCreated("", 0, 0, mScreenMode, 0);
                    }
                } else {
                    // When modeParams.mLiveMode is false, the screen mode is always sent as 1 and
                    // the last argument as 1, whatever orientation was picked.
                    setLiveRoomCreated("", 0, 0, 1, 1);
                }
            }
            break;
            case R.id.linkRMenu: { //点击申请连麦
                setJumpScreen();
                // Passes the user id held by the link-mic play view, together with the live id.
                linkDialog.setLinkMicData(publisherLiveid, tcLinkMicPlayView.mServerUserID);
                linkDialog.show();
            }
            break;
            case R.id.imgHuiXiang: { //点击回向佛前
                // Selected means the action was already confirmed. Confirming also hides the
                // button, so it cannot be sent twice.
                if(!imgHuiXiang.isSelected()) {
                    if (standardDialog == null) {
                        standardDialog = new StandardDialog(this);
                    }
                    standardDialog.setMessageTitle("温馨提示");
                    standardDialog.setMessageContent("感恩法布施，愿普及一切\n您已激活“回向”功能\n可向直播间及十方善信回向功德\n准备完毕后，点击“确认回向”按钮开始回向");
                    standardDialog.setNegativeClick("暂不回向", null);
                    standardDialog.setPositiveClick("确认回向", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imgHuiXiang.setSelected(true);
                            imgHuiXiang.setVisibility(View.GONE);
                            livePushHelper.addHuiXiangData(session,publisherLiveid);
                            standardDialog.dismiss();
                        }
                    });
                    standardDialog.show();
                }else{
                    doToast("已经回向过了");
                }
            }
            break;
            case R.id.closePushImage: { // 点击关闭，退出不退出
                // The exit prompt is replaced by this reminder only while the feature is shown and
                // not yet done. Only "不回向" goes on to close the broadcast; confirming records it
                // and leaves the broadcast running.
                if(imgHuiXiang.getVisibility() == View.VISIBLE && !imgHuiXiang.isSelected()) {
                    if (standardDialog == null) {
                        standardDialog = new StandardDialog(this);
                    }
                    standardDialog.setMessageTitle("温馨提示");
                    standardDialog.setMessageContent("您尚未进行回向，是否现在回向！\n获得的愿力!感恩法布施，愿普及一切\n您已激活“回向”功能\n可向直播间及十方善信回向功德\n准备完毕后，点击“确认回向”按钮开始回向");
                    standardDialog.setPositiveClick("确认回向", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            livePushHelper.addHuiXiangData(session,publisherLiveid);
                            imgHuiXiang.setSelected(true);
                            imgHuiXiang.setVisibility(View.GONE);
                            standardDialog.dismiss();
                        }
                    });
                    standardDialog.setNegativeClick("不回向", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            standardDialog.dismiss();
                            setPublisherClose();
                        }
                    });
                    standardDialog.show();
                    return;
                }
                admixtureDialog.setMsgTitle("");
                admixtureDialog.setMessage("当前正在直播，是否退出直播？");
                admixtureDialog.setNegativeLable("取消");
                admixtureDialog.setPositiveLable("确定");
                admixtureDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setPublisherClose();
                    }
                });
                admixtureDialog.show();
            }
            break;
            case R.id.MessageMenu: //输入消息
                if(isLoginIM){
                    doToast("聊天系统登录失败，正在重试...");
                    return;
                }
                AppUtils.onUmengEvent(this,"live_dialog_box");
                if (!isGroupClose) {
                    // Leaves notice mode, so this input sends a normal chat message.
                    if(sendTxet.getText().toString().equals("发布公告")){
                        sendTxet.setText("发送");
                    }
                   showMsgInput();
                } else {
                    doToast("直播间当前禁止发言");
                }
                break;
            case R.id.shareMenu: //分享
                AppUtils.onUmengEvent(this,"live_share");
                if (0==mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                    liveShareDialog.setShareData(1, 2, false);
                    liveShareDialog.show();
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.moreMenu: // 更多设置
                if (moreMenuDialog != null)
                    moreMenuDialog.show();
                break;
            case R.id.beautyMenu:
            case R.id.setBeautyLayout:  // 美颜设置
                beautyDialog.show();
                break;
            case R.id.linThisRankList: //本场排行
                rankingDialog.setRankingData(publisherLiveid, serverUserId, usertype);
                rankingDialog.show();
                break;
            case R.id.rankingLayout: {// 更多排行
                hideInputMethod();
                // User type 11 gets the desire ranking dialog; every other type gets the regular
                // ranking.
                if (usertype == 11) {
                    desireDialog.setRankingData(publisherLiveid, serverUserId);
                    desireDialog.show();
                } else {
                    rankingDialog.setRankingData(publisherLiveid, serverUserId, usertype);
                    rankingDialog.show();
                }
                break;
            }
            case R.id.heartImage: { //点赞
                // Likes are throttled by setFrequeControl. When it refuses, neither the animation
                // nor the message happens. The animation also depends on divergeViewUtils being
                // set; the message does not.
                if(setFrequeControl.canTrigger()) {
                    if (null != divergeViewUtils) {
                        divergeViewUtils.addFlar();
                    }
                    lpChatRoomMgr.sendLikePraiseMessage(getSimpleUserInfo());
                }
            }
            break;
            case R.id.mSpecailGift:{//点击特殊礼物
                // Only a positive special id is requested. Zero or less means there is no gift to
                // fetch.
                if(mSpecailGift.getSpecialId()>0) {
                    livePushHelper.getSpecialGift(session, mSpecailGift.getSpecialId());
                }
            }
            break;
            case R.id.vSelectKinds://选择分类
                hideInputMethod();
                // The category dialog stays null until the type list has loaded. A tap before then
                // only starts the fetch, and the user has to tap again.
                if(selectLiveKinds==null){
                    doToast("请稍等,正在初始化...");
                    livePushHelper.getLiveType();
                }else{
                    selectLiveKinds.show();
                }
                break;
        }

    }
    /**
     * Called when the soft keyboard opens. Swaps the menu and like button for the message input
     * and makes room for the video views.
     */
    @Override
    public void keyBoardShow(int height) {
        // Nothing changes while sharing is in progress, or before the chat adapter exists.
        if(!isShare) {
            if(null==mChatMsgAdapter) return;
            menuLayout.setVisibility(View.GONE);
            heartImage.setVisibility(View.GONE);
            inputMsgFrame.setVisibility(View.VISIBLE);
            // Shrinks the chat list to two items while the input box is open.
            mChatMsgAdapter.setShowItemCount(2, true);
            // Only in portrait (setScreenText selected) with the link-mic view shown. The narrower
            // of the two video views is shifted up, so it stays clear of the keyboard.
            if (setScreenText.isSelected() && tcLinkMicPlayView.getVisibility() == View.VISIBLE) {
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    txcloudVideoView.setInputUpTransLation(true);
                } else {
                    tcLinkMicPlayView.setInputUpTransLation(true);
                }
            }
        }
    }
}
