package com.tellaro.buddhas.tencent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.RequestManager;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.MessageDialog;
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.ShareVideoDialog;
import com.tellaro.buddhas.dialog.Standard2Dialog;
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.dialog.StandardDialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPlayView;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePlayListenerImpl;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCFrequeControl;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.UserListAdapter;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.tools.TimerHelper;
import com.tellaro.buddhas.utils.BigGiftShowManager;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.tellaro.buddhas.utils.MemberInUtils;
import com.tellaro.buddhas.widget.FubaoImageView;
import com.tellaro.buddhas.widget.GiftViewLayout;
import com.tellaro.buddhas.widget.RecordedButton;
import com.tellaro.buddhas.widget.SpecialGiftView;
import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Anchor-side live publishing screen. It implements the callback interface of each dialog and
 * helper it opens, so those report straight back into this activity.
 */
public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener,
        View.OnClickListener, TCLocationHelper.OnLocationListener, LivePushHelper.OnLivePushListener,
        LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack,
        OnLPChatRoomListener, LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener,
        LiveShareDialog.OnLiveShareListener, LiveFBSendDialog.OnLiveFBSendListener,
        LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener,
        IssuanceNoticeDialog.OnNoticeIssuanceListener, VirtualHelper.OnVirtualListener,
        LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener,
        LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener,
        LinkMicListDialog.OnLickMicAgreeListener, EasyPermissions.PermissionCallbacks,
        LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack, MessageDialog.OnLiveMessageListener,
        ShareVideoDialog.OnShareLiveVedioOrShot {

    /**
     * Request codes passed to the permission and file-saving requests. They must stay distinct so
     * the results can be told apart.
     */
    public static final int RC_VIDEO_PERM = 1130;
    public static final int RC_SAVE_FILE = 1012;
    private static final String TAG = "LivePublishActivity";

    /*-------登录------*/
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_APP_LOGIN = 2;
    TCLinkMicPublishView txcloudVideoView = null;

    TCLinkMicPlayView tcLinkMicPlayView = null;

    TextView setlbsText = null, txtShareTitle, txtShareContent, txtCloseAnchorName, attentionCloseText, membersText,
            attentionText, txtCloseContent, msgText, downTimeText, totalText, timeText,
            linThisRankList, txtRecordStatu, txtRecordTime, dailyText, fobiText, publishEndText;


    ImageView userImage, heartImage, imgCloseAnchorAvatar, txtShareHeader,
            imgLinkSwitch;

    FrameLayout rootFrame, containerFrame, inputMsgFrame,
            closeFrame, dailyFrame;

    RelativeLayout viewLayout, praiseLayout;

    View closePushImage, menuView, vDailyDoit;

    View vSharePicture, vRecordContent, imgHuiXiang;

    View vSelectKinds, vSelectKindView, setLivesText;

    GiftViewLayout giftviewLayout;

    LinearLayout memberLayout, setButtonView, userLayout, setContentView,
            menuLayout, marqueeLayout, rankingLayout, rightMenuLayout;

    EditText inputMsgEdit, setTitleEdit;

    RecordedButton rbRecordVideo;

    RecyclerView msgListview, rvUserList;


    TextView sendTxet, txtUserNumber, unreadMsgText, guanchanText, imgRecoredClose, imgScreenshot, userName,
            setScreenText, networkText, txtLiveKinds, txtLivePreview;

    ImageView closeAppImage, setCameraImage, setUserImage;

    Standard3Dialog standard3Dialog;

    SVGAImageView svgaImageView;

    SpecialGiftView mSpecailGift;

    SelectEducationDialog selectLiveKinds;//分类信息

    LoadingDialog loadDialog;
    LiveMoreMenuDialog moreMenuDialog;//更多菜单

    AdmixtureDialog admixtureDialog;

    IssuanceNoticeDialog noticeDialog;

    UserInfoDialog userInfoDialog;

    LiveShareDialog liveShareDialog;

    LiveFBSendDialog fbSendDialog;

    LiveFBGivedDialog fbGivedDialog;

    LiveFBOpenDialog fbOpenDialog;

    LiveFBStatusDialog fbStatusDialog;

    LiveWebViewDialog webViewDialog;

    LiveDesireDialog desireDialog;

    LiveRankingDialog1 rankingDialog;

    LiveFieldGagDialog fieldGagDialog;

    LiveBlackListDialog blackListDialog;

    LinkMicListDialog linkDialog;
    //美颜
    LiveBeautyDialog beautyDialog;
    LiveBeautyDialog.BeautyParams beautyParams = null;

    LiveModeDialog liveModeDialog;
    /**
     * Created up front, unlike beautyParams, so it is never null when first read.
     */
    LiveModeDialog.ModeParams modeParams = new LiveModeDialog.ModeParams();

    MessageDialog messageDialog;

    StandardDialog standardDialog;

    Standard2Dialog standard2Dialog;

    StandardNoticeDialog standardNoticeDialog;//通知提示框

    ShareVideoDialog shareVideoDialog;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    App appDefault = null;

    LivePushHelper livePushHelper = null;
    VirtualHelper virtualHelper = null;

    RequestManager glideManager = null;

    //电话监听
    LivePhoneStateListener phoneListener = null;

    //消息列表
    ArrayList<TCChatEntity> mChatMsgArray = new ArrayList<>();
    LPChatMsgListAdapter mChatMsgAdapter = null;

    //用户列表
    UserListAdapter userListAdapter = null;
    PublisherBroadcastReceiver mReceiver = null;
    DivergeViewUtils divergeViewUtils = null;
    BigGiftShowManager bigGiftShowManager = null;
    TCSwipeAnimationController animationController = null;
    TCFrequeControl setFrequeControl = null;
    TCFrequeControl getFrequeControl = null;
    MemberInUtils memberInUtils = null;
    MarqueeManager marqueeManager = null;
    TimerHelper mBroadcastHelper = null;
    CountDownTimer verifyTimer = null;
    SoftKeyBoardListener softKeyListener = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    /**
     * A separate handler from mHandler; the two are not interchangeable.
     */
    private LiveHandler mHnadler;
    boolean isLoginIM = false;
    int getPushUrl = 0;
    boolean isGroupClose = false;
    boolean isMute = false;
    boolean isPageCover = false;

    String mPushUrl = "";//视频推流地址
    long mSecond = 0L;//时长

    int publisherLiveid = 0;
    String publisherAddtime;
    int publisherDefinition;
    String publisherGroupid;
    String publisherLocation;
    int publisherMembernum;
    String publisherTitle;
    String guanchan_number = "";

    int serverUserId = 0;

    String mPushUsername = "";
    String mPushNickname = "";
    String mPushHeadPic = "";
    String liveName = "";
    int usertype = 0;
    int mAttentionNum = 0;
    int mFobiTotal = 0;
    int mYuanLiTotal = 0;

    String fubaorule_url = "";
    int bigGiftAnimMenu = 0;
    String charity_title = "";
    String charity_link = "";
    CountDownTimer stopubTimer = null;
    boolean isNet = true;
    int hxbtime = 300;
    boolean isShare = false;
    long lastClick;
    private long mLastClickTime = 0;

    //福报
    FubaoImageView fubaoIconImage;
    int audioBirateCount = 0;

    /**
     * Playback callbacks for the co-hosting viewer's stream shown in tcLinkMicPlayView.
     */
    public TCLivePlayListenerImpl.ITCLivePlayListener itcLivePlayListener = new TCLivePlayListenerImpl.ITCLivePlayListener() {

        /**
         * 连麦播放事件
         */
        @Override
        public void onLivePlayEvent(String playUrl, int event, Bundle param) {
            switch (event) {
                // Only this event clears the loading state of the co-host view.
                case 2001:
                    tcLinkMicPlayView.stopLoading();
                    break;
                case -2302:
                case -2301:
                case 2006:
                    // These events only end a session that is still marked pending; otherwise they
                    // are ignored.
                    if (tcLinkMicPlayView.mPending) {
                        doToast("连麦观众视频断流，结束连麦");
                        // When the co-host view is the wider one, the windows are swapped back
                        // first, so the anchor's own view is the main one after release.
                        if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                            switchPlayView();
                        }

                        // The mix-stream update and the kick-out message read mServerUserID and
                        // mUserID from the play view, so both must run before release().
                        livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                                setScreenText.isSelected() ? 0 : 1, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);

                        lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                                new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "连麦观众视频断流，结束连麦"));

                        tcLinkMicPlayView.release();
                        // After the co-host leaves, the pusher is reset to a single-stream quality
                        // setting.
                        txcloudVideoView.setVideoQuality(1, false, false);
                    }
                    break;
            }
        }

        @Override
        public void onLivePlayNetStatus(String playUrl, Bundle status) {

        }

        /**
         * 踢出连麦成员
         */
        @Override
        public void onKickOutLinkMicMember(int reason, String reasonMsg) {
            // Reason 1 ends the session without the toast or window swap of the stream-loss path.
            // Reason -1 only shows a timeout toast; any other reason does nothing.
            switch (reason) {
                case 1:
                    livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                            setScreenText.isSelected() ? 0 : 1, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);

                    lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                            new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "主播已结束连麦"));
                    tcLinkMicPlayView.release();
                    txcloudVideoView.setVideoQuality(1, false, false);
                    break;
                case -1:
                    doToast("连麦超时");
                    break;
                default:
                    break;
            }
        }

        /**
         * 切换连麦播放窗口
         */
        @Override
        public void onSwitchPlay(boolean isMain, TXCloudVideoView videoView) {
            switchPlayView();
        }
    };


    /**
     * isShare is true only between onStart and one of the three end callbacks.
     */
    private UMShareListener umShareListener = new UMShareListener() {

        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {

            isShare = true;
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // The share result is reported only while livePushHelper exists. It uses shareType,
            // shareLiveid and shareFile_id, which must be set before the share starts.
            if(livePushHelper!=null){
                livePushHelper.getShareInfo(platform, serverUserId, shareType, shareLiveid, shareFile_id,true);
            }
            isShare = false;
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            isShare = false;
            // Error and cancel toasts are posted to the main-looper handler, so they show on the
            // UI thread even if the share SDK calls back on another thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doToast(" 分享失败啦");
                }
            });
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            isShare = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doToast(" 分享取消了");
                }
            });
        }
    };

    /**
     * Context for the share in progress, read back in umShareListener.onResult.
     */
    int shareLiveid;
    int shareType;
    boolean shareFubao = false;
    String shareFile_id = "";
    boolean isViewCovered = false;

    private List<LiveRobot> robotList;

    /**
     * Listens for the app-wide background broadcast.
     */
    private class PublisherBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_PAGE_BACKGROUND)) {
                Bundle bundle = intent.getExtras();
                boolean isBackground = bundle.getBoolean("app_background");
                // Only the background=true case is handled: the pusher view gets this activity
                // back as its push listener, unless the view is gone or the activity is finishing.
                // The foreground case is ignored.
                if (isBackground) {
                    if (txcloudVideoView == null || isFinishing()) {
                        return;
                    } else {
                        txcloudVideoView.setPushListener(LivePublishActivity.this);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Static, with a weak reference to the pusher, so a registered phone listener keeps neither
     * this activity nor the pusher alive. Once the pusher is collected, every call-state change is
     * a no-op.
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
            // Pushing pauses while a call rings or is answered, and resumes when the line goes
            // idle. Other states leave the pusher as it is.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:  //空闲
                    if (pusher != null)
                        pusher.resumePusher();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: //接通电话
                    if (pusher != null)
                        pusher.pausePusher();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:  //电话等待接听
                    if (pusher != null)
                        pusher.pausePusher();
                    break;
            }
        }
    }
}
