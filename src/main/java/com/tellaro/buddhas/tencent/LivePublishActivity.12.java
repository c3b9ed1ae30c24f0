package com.tellaro.buddhas.tencent;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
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
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.rtmp.TXLivePusher;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener, View.OnClickListener, TCLocationHelper.OnLocationListener
        , LivePushHelper.OnLivePushListener, LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack, OnLPChatRoomListener
        , LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener
        , LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener
        , LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener
        , VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener
        , LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener
        , LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks
        , LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener
        , ShareVideoDialog.OnShareLiveVedioOrShot {

    int publisherMembernum;
    private List<LiveRobot> robotList;
    TCLinkMicPublishView txcloudVideoView = null;
    TCLinkMicPlayView tcLinkMicPlayView = null;
    TextView setScreenText = null;
    FrameLayout containerFrame = null;
    TextView txtUserNumber = null;
    View closePushImage = null;
    TextView networkText = null;
    ImageView imgLinkSwitch = null;
    FrameLayout closeFrame = null;
    UserInfoDialog userInfoDialog = null;
    LiveFBGivedDialog fbGivedDialog = null;
    LiveFBOpenDialog fbOpenDialog = null;
    LiveFBStatusDialog fbStatusDialog = null;
    LiveDesireDialog desireDialog = null;
    LiveRankingDialog1 rankingDialog = null;
    MessageDialog messageDialog = null;
    Standard3Dialog standard3Dialog = null;
    App appDefault = null;
    LivePushHelper livePushHelper = null;
    VirtualHelper virtualHelper = null;
    DivergeViewUtils divergeViewUtils = null;
    SoftKeyBoardListener softKeyListener = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    boolean isPageCover = false;
    long mSecond = 0L;
    int publisherLiveid = 0;
    int serverUserId = 0;
    boolean isViewCovered = false;

    /**
     * EasyPermissions calls this again after request 1012 is granted, so the request code here
     * must match the one in requestPermissions. Once storage is granted it enters record mode: the
     * live controls hide and the record panel shows.
     */
    @AfterPermissionGranted(1012)
    public void saveFilePermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Marks the view as covered by the record panel.
            isViewCovered = true;//进入录屏界面
            containerFrame.setVisibility(View.GONE);
            closePushImage.setVisibility(View.GONE);
            vRecordContent.setVisibility(View.VISIBLE);
            txtRecordStatu.setText("长按开始录制");
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    "请打开本地存储权限",
                    1012,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * The given-dialog closes before the open-dialog appears. The isShowing check keeps a second
     * show from stacking.
     */
    public void setFubaoOpen() {
        if (fbGivedDialog != null)
            fbGivedDialog.dismiss();
        if (fbOpenDialog != null && !fbOpenDialog.isShowing())
            fbOpenDialog.show();
    }

    @Override
    public void onLiveFBStatusListener() {
        setFubaoSend();
    }

    @Override
    public void onFuBaoOpenCallback(final UserData toUser, int getFubaoUserId, String getFuBaoUserNKname, String showMsg, int icon_show) {
        setFuBaoIconAnim(icon_show == 1);
        if (fbStatusDialog != null) {
            fbStatusDialog.dismiss();
            if (getFubaoUserId == 0) {
                handleFuBaoMemberGetMsg(true, getSimpleUserInfo(), new SimpleTIMInfo(getFuBaoUserNKname));
                fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_normal);
            } else if (getFubaoUserId == 1) {
                fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_has_get);
            } else if (getFubaoUserId == 2) {
                fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_noone);
            }
            fbStatusDialog.setLiveFBStatusMsg(showMsg);
            fbStatusDialog.setLiveFBStatusShow(true);
            fbStatusDialog.show();
        }
    }

    @Override
    public void onLinkMicPermissionCallback(String s, int status) {
        doToast(s);
        imgLinkSwitch.setSelected(status == 1);
        //SendMessage
        lpChatRoomMgr.sendLinkmicMessage(getSimpleUserInfo(), status, s);
    }

    @Override
    public void onLinkMicMixStreamCallback(final int status, final String message, final String userID, final String userName) {
        if (TextUtils.isEmpty(userID)) {
            if (status == 0) {
                if (tcLinkMicPlayView.isEnablePureAudioPush()) {
                    lpChatRoomMgr.sendLinkVoiceMessage(getSimpleUserInfo(), 0, tcLinkMicPlayView.linMicInfo, tcLinkMicPlayView.mServerUserID);
                }
            } else {
                doToast(message);
            }
        } else {
            if (status == 0) {
                if (tcLinkMicPlayView.isEnablePureAudioPush()) {
                    lpChatRoomMgr.sendLinkVoiceMessage(getSimpleUserInfo(), 1, tcLinkMicPlayView.linMicInfo, tcLinkMicPlayView.mServerUserID);
                }
                handleRoomMsg(true, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo(userName + "与主播正在连麦"));
            } else {
                confirmDialog.setMsgTitle("连麦混流失败");
                confirmDialog.setMessage("是否重新请求连麦混流");
                confirmDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The play view is wider than the pusher view only while the guest holds
                        // the large slot, so the views are swapped back before the guest is kicked
                        // and released.
                        if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width)
                            switchPlayView();
                        lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(), new SimpleTIMInfo("",
                                tcLinkMicPlayView.mUserID, "", "", "请求混流失败"));
                        tcLinkMicPlayView.release();
                        txcloudVideoView.setVideoQuality(1, false, false);
                        dialog.dismiss();
                    }
                });
                confirmDialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry resends the same request. The orientation flag is 0 when
                        // setScreenText is selected and 1 otherwise. Pure audio is sent as 1 and
                        // video as 0.
                        livePushHelper.setLiveMixStreamLinkMic(serverUserId,
                                publisherLiveid, tcLinkMicPlayView.mServerUserID,
                                setScreenText.isSelected() ? 0 : 1, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0
                                , userID, userName);
                        dialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        }
    }

    View imgHuiXiang;
    /**
     * Measured in mSecond units (5 * 60 = 300) and compared in LiveHandler case 2.
     */
    int hxbtime = 5 * 60;

    @Override
    public void onUserInfoCallBack(int status, final TCChatEntity entity, final int user_id, final int isshuffup) {
        final UserData user = App.getApplication().getUserData();
        switch (status) {
            case 2://消息
                if (isLiveClose()) {
                    if (messageDialog == null) {
                        // The message dialog is created once, so its orientation argument is fixed
                        // at that moment. The argument is 0 if setScreenText was selected and 1
                        // otherwise, and later rotations do not change it.
                        messageDialog = new MessageDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
                        messageDialog.setMessageListener(LivePublishActivity.this);
                    }
                    messageDialog.setMessageParam(-1, entity.getNickName(), user_id, false);
                    messageDialog.show();
                }
                break;
            case 3://禁言
                if (user_id == user.getUserid())
                    doToast("主播不能禁言自己");
                else {
                    standard3Dialog.setMessageContent(isshuffup == 1 ? "请确认将该用户解除禁言?" : "请确认将该用户禁言?");
                    standard3Dialog.setNegativeClick("取消", null);
                    standard3Dialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (livePushHelper != null)
                                livePushHelper.setMemberGagData(user, serverUserId, entity, isshuffup, publisherLiveid);
                        }
                    });
                    standard3Dialog.show();
                }
                break;
            case 4://黑名单
                standard3Dialog.setMessageContent(isshuffup == 1 ? "请确认将该用户解除黑名单?" : "请确认将该用户加入黑名单?");
                standard3Dialog.setNegativeClick("取消", null);
                standard3Dialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (livePushHelper != null)
                            livePushHelper.setMemberGagData(user, serverUserId, entity, isshuffup, 0);
                    }
                });
                standard3Dialog.show();
                break;
            case 5://榜单
                // Ranking and desire open only when no message dialog is showing and the close
                // frame is not visible.
                if (rankingDialog != null && (messageDialog == null || !messageDialog.isShowing()) && isLiveClose())
                    rankingDialog.show();
                break;
            case 6:
                if (desireDialog != null && (messageDialog == null || !messageDialog.isShowing()) && isLiveClose())
                    desireDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onOpenUserInfoDialog(int checked_id, TCChatEntity entity) {
        if (userInfoDialog != null && isLiveClose()) {
            userInfoDialog.initUserId(entity, serverUserId, publisherLiveid, checked_id, false, true);
            userInfoDialog.show();
        }
    }

    TextView txtRecordStatu;
    View vRecordContent;
    @Override
    public void onDismiss(boolean dismiss) {
        onViewDismiss(dismiss);
    }

    @Override
    public void onJavaScriptLogin() {//JavaScript回调方法

    }

    public void setJumpScreen() {
        setJumpScreen(true, false);
    }

    public void setJumpScreen(boolean isOpen) {
        setJumpScreen(false, isOpen);
    }

    /**
     * A click forces portrait unless setScreenText is selected, and it tells the keyboard listener
     * the activity is hidden first. The non-click path goes landscape only when isOpen is true and
     * the device is currently portrait.
     */
    public void setJumpScreen(boolean isClick, boolean isOpen) {
        if (isClick) {
            if (!setScreenText.isSelected()) {
                if (softKeyListener != null)
                    softKeyListener.setActivityHide(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            }
        } else {
            if (!setScreenText.isSelected() && isOpen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
                if (softKeyListener != null)
                    softKeyListener.setActivityHide(false);
            }
        }
    }

    /**
     * Returns true when the close frame is absent or not visible. The dialogs in this class open
     * only while it returns true.
     */
    public boolean isLiveClose() {
        return closeFrame == null || closeFrame.getVisibility() != View.VISIBLE;
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive. Every case checks the referent and its views for null before touching them.
     */
    private static class LiveHandler extends Handler {
        private WeakReference<LivePublishActivity> mActivity;

        public LiveHandler(LivePublishActivity activity) {
            mActivity = new WeakReference<LivePublishActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            LivePublishActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 3:
                        if (activity.networkText != null) {
                            int netData = msg.arg1;
                            // Arg1 carries the speed in Kb/s. At 100 or more the text is green
                            // (ARGB 0xFF0DBC18), and below 100 it is orange.
                            activity.networkText.setTextColor(netData >= 100 ? 0xFF0DBC18 : 0xFFFF7700);
                            activity.networkText.setText(netData + "Kb/s");
                        }
                        break;
                    // Timer cases run on mSecond, which is only read here. 10, 70, 130 trigger the
                    // virtual helper. 0, 60, 120 refresh the user list, including the very first
                    // tick at 0.
                    case 2:
                        if (activity.virtualHelper != null && activity.mSecond % 60 == 10) {
                            activity.virtualHelper.setMinuteEnter(activity.mSecond, activity.publisherMembernum, activity.robotList);
                        }
                        if (activity.livePushHelper != null && activity.mSecond % 60 == 0) {
                            activity.livePushHelper.getUserList(activity.appDefault.getUserData(), activity.serverUserId);
                        }
                        if (activity.divergeViewUtils != null && !activity.isPageCover) {//背景是否暂停闪动
                            // Flares are added only in the first 20 counts of each 300-count
                            // window. For example, 300 to 319 add one and 320 does not. Nothing is
                            // added while isPageCover is true.
                            if (activity.mSecond % (5 * 60) < 20)
                                activity.divergeViewUtils.addFlar();
                        }
                        // Shown once mSecond reaches hxbtime (300). A selected imgHuiXiang stays
                        // hidden, and the GONE check keeps this from repeating.
                        if (activity.mSecond >= activity.hxbtime && activity.imgHuiXiang.getVisibility() == View.GONE && !activity.imgHuiXiang.isSelected() && !activity.isFinishing()) {
                            activity.imgHuiXiang.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        if (activity.txtUserNumber != null)
                            activity.txtUserNumber.setText("观众:" + activity.publisherMembernum);
                        break;
                    default:
                        break;
                }
            }
            // Runs after every case, including messages dropped because the activity is gone.
            super.handleMessage(msg);
        }
    }

    /**
     * Holds the pusher weakly so the listener does not keep it alive. Ringing and off-hook both
     * pause, and idle resumes. Idle is also reported right after registration, so resumePusher can
     * run without a prior pause.
     */
    private static class LivePhoneStateListener extends PhoneStateListener {
        WeakReference<TXLivePusher> mPusher;

        public LivePhoneStateListener(TXLivePusher pusher) {
            mPusher = new WeakReference<TXLivePusher>(pusher);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            TXLivePusher pusher = mPusher.get();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:  //电话挂断
                    if (pusher != null)
                        pusher.resumePusher();
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //电话响了
                    if (pusher != null)
                        pusher.pausePusher();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: //电话接听
                    if (pusher != null)
                        pusher.pausePusher();
                    break;
                default:
                    break;
            }
        }
    }

    private class PublisherBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the page-background broadcast whose app_background extra is true. It
            // reattaches this activity as push listener unless the activity is finishing.
            if (intent.getAction().equals(App.MESSAGE_PAGE_BACKGROUND)) {
                boolean app_background = intent.getExtras().getBoolean("app_background");
                if (app_background) {
                    if (txcloudVideoView != null && !isFinishing())
                        txcloudVideoView.setPushListener(LivePublishActivity.this);
                }
            }
        }
    }

    private void handleRequestLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleAcceptLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleRejectLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleKickOutLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    @Override
    public void onLPSendMsgCallback(int state, V2TIMMessage timMessage) {

    }

    @Override
    public void onLPGroupDelete(String groupId) {
    }
}
