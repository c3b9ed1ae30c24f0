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
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.GlideCircleTransform;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.tencent.ugc.TXRecordCommon;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.widget.GiftBarAdapter;
import com.tellaro.buddhas.widget.MyCountTimer;
import com.tellaro.buddhas.widget.hipraiseamination.HiPraiseAnimationView;
import android.graphics.Bitmap;
import com.tellaro.buddhas.utils.DensityUtil;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.ShareVideoPage;
import android.content.pm.PackageManager;
import android.os.Message;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import com.tellaro.buddhas.tencent.logic.TCLoginMgr;
import android.view.LayoutInflater;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.widget.WheelView;
import android.Manifest;
import android.os.Build;
import com.cjt2325.cameralibrary.util.CheckPermission;
import com.tencent.rtmp.TXLiveConstants;
import java.util.Iterator;
import java.util.Locale;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.tellaro.buddhas.tools.CensusLoader;
import android.view.inputmethod.InputMethodManager;
import com.tellaro.buddhas.utils.GiftUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * The activity implements every listener it needs itself, so dialogs, livePushHelper, the chat
 * room manager, the pusher view, the soft keyboard watcher and EasyPermissions all call back into
 * this one object, and the shared fields below are read and written from all of those callbacks.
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

    public static final int RC_VIDEO_PERM = 1130;
    public static final int RC_SAVE_FILE = 1012;
    private static final String TAG = "LivePublishActivity";

    /*-------登录------*/
    private static final int REQUEST_LOGIN = 1;
    /**
     * REQUEST_LOGIN is used when live info comes back with errCode 2, REQUEST_APP_LOGIN from the
     * signed-in-elsewhere dialog; onActivityResult branches on them. onJavaScriptRecharge also
     * starts VoucherCenterPage with the literal 1, so that result enters the REQUEST_LOGIN branch
     * and acts only if it carries a true "login" extra.
     */
    private static final int REQUEST_APP_LOGIN = 2;
    /**
     * The anchor's own camera and push view. Link-mic code compares its layout width with
     * tcLinkMicPlayView's to tell which of the two is currently the large window.
     */
    TCLinkMicPublishView txcloudVideoView = null;

    TCLinkMicPlayView tcLinkMicPlayView = null;

    /**
     * Views found in initView belong to the setup and close panels; views found in initData exist
     * only after a room is created, so callbacks that touch them, such as the keyboard listeners,
     * check for null or depend on initData having run.
     */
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
    /**
     * Stays null until initView builds it from the saved beauty and whiteness settings; onCreate
     * calls initView before setBeautyFilter, so that order keeps a real parameter object reaching
     * the pusher.
     */
    LiveBeautyDialog.BeautyParams beautyParams = null;

    LiveModeDialog liveModeDialog;
    /**
     * mLiveMode true means pushing from this device; false makes the publish button call
     * setLiveRoomCreated with screen mode 1 and otherDevice 1, which hands the room to
     * LivesEquipmentActivity.
     */
    LiveModeDialog.ModeParams modeParams = new LiveModeDialog.ModeParams();

    MessageDialog messageDialog;

    StandardDialog standardDialog;

    Standard2Dialog standard2Dialog;

    StandardNoticeDialog standardNoticeDialog;//通知提示框

    ShareVideoDialog shareVideoDialog;

    /**
     * Main-looper handler used to bring callback work onto the UI thread (share results, chat list
     * changes, JavaScript share) and to delay retries by 1000 ms or input focus by 200 ms.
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
    /**
     * Throttle for the anchor's own likes (heartImage), built in initData with init(3, 1);
     * canTrigger decides whether a tap sends a praise message.
     */
    TCFrequeControl setFrequeControl = null;
    /**
     * Throttle for praise received from the group, built with init(10, 1); incoming likes beyond
     * what canTrigger allows add no flare.
     */
    TCFrequeControl getFrequeControl = null;
    MemberInUtils memberInUtils = null;
    MarqueeManager marqueeManager = null;
    TimerHelper mBroadcastHelper = null;
    CountDownTimer verifyTimer = null;
    SoftKeyBoardListener softKeyListener = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    /**
     * Weak-reference handler for timer and network work: what 1 refreshes the viewer count, 2 runs
     * the per-second tasks, 3 shows the network speed held in arg1.
     */
    private LiveHandler mHnadler;
    /**
     * True after an IM login or group join has failed and retries are running. While true, the
     * link-mic switch and the message input refuse to open; the first success resets it and posts
     * a system line.
     */
    boolean isLoginIM = false;
    /**
     * Counts retries of the push-URL request; onGetPusherUrlListener allows three, so the fourth
     * failure ends the broadcast.
     */
    int getPushUrl = 0;
    /**
     * Whole-group mute state, taken from isforbid in the live info and from onGroupGagCallback;
     * while true the message input does not open and the more-menu shows the group as muted.
     */
    boolean isGroupClose = false;
    boolean isMute = false;
    /**
     * True while a dialog or page covers the live view or the summary is showing; it suppresses
     * praise flares and makes onFuBaoStatusCallback ignore status replies.
     */
    boolean isPageCover = false;

    String mPushUrl = "";//视频推流地址
    /**
     * Broadcast length in seconds, advanced once a second by startRecordAnimation's timer,
     * restored from the saved publisher record when a broadcast resumes, and reset to 0 by
     * stopRecordAnimation.
     */
    long mSecond = 0L;//时长

    /**
     * Room fields filled by onRoomCreatedListener on success; publisherLiveid and publisherGroupid
     * key almost every later server and chat call, so they must be set before initData runs.
     */
    int publisherLiveid = 0;
    String publisherAddtime;
    int publisherDefinition;
    String publisherGroupid;
    String publisherLocation;
    int publisherMembernum;
    String publisherTitle;
    String guanchan_number = "";

    /**
     * The anchor's server user id, first from the room reply's uid and then from the live info's
     * uid; passed to ranking, gag, blacklist and stream-mix requests.
     */
    int serverUserId = 0;

    String mPushUsername = "";
    String mPushNickname = "";
    String mPushHeadPic = "";
    String liveName = "";
    /**
     * User type from live info; 11 switches the counter to 愿力 totals, the ranking title to 供养, the
     * close label to 善信人数 and the ranking button to desireDialog.
     */
    int usertype = 0;
    /**
     * Follower count from live info, raised and lowered by follow messages and shown on the close
     * panel.
     */
    int mAttentionNum = 0;
    int mFobiTotal = 0;
    int mYuanLiTotal = 0;

    String fubaorule_url = "";
    int bigGiftAnimMenu = 0;
    String charity_title = "";
    String charity_link = "";
    /**
     * Reconnect countdown created on PUSH_ERR_NET_DISCONNECT and cancelled on PUSH_EVT_PUSH_BEGIN
     * or when the broadcast closes.
     */
    CountDownTimer stopubTimer = null;
    /**
     * False from a PUSH_WARNING_RECONNECT until the next PUSH_EVT_PUSH_BEGIN; while false,
     * onLivePlayNetStatus reports 0 Kb/s instead of the measured speed.
     */
    boolean isNet = true;
    /**
     * Measured in mSecond units (5 * 60 = 300) and compared in LiveHandler case 2. The server's
     * hxbtime replaces this 300 once live info is parsed.
     */
    int hxbtime = 300;
    /**
     * True between a share's start and its result, error or cancel; keyboard show and hide
     * callbacks are ignored meanwhile, so leaving for the share target does not rearrange the
     * overlay.
     */
    boolean isShare = false;
    /**
     * Time of the last record long-press, used only for the one-second record throttle.
     */
    long lastClick;
    /**
     * One debounce clock shared by the link switch, share menu, fubao icon, web share and fubao
     * share; a tap on any of them within 1000 ms of a tap on another is also blocked.
     */
    private long mLastClickTime = 0;

    //福报
    FubaoImageView fubaoIconImage;
    /**
     * Number of network-status reports that showed zero audio bitrate while the network was up;
     * onLivePlayNetStatus acts on every 60th.
     */
    int audioBirateCount = 0;

    /**
     * Play listener handed to tcLinkMicPlayView in onLinkMicAgree; it reports the guest stream's
     * events and ends the link when that stream fails. onDestroy sets the field to null.
     */
    public TCLivePlayListenerImpl.ITCLivePlayListener itcLivePlayListener = new TCLivePlayListenerImpl.ITCLivePlayListener() {

        /**
         * 连麦播放事件
         */
        @Override
        public void onLivePlayEvent(String playUrl, int event, Bundle param) {
            switch (event) {
                // Event 2001 only clears the guest view's loading state.
                case 2001:
                    tcLinkMicPlayView.stopLoading();
                    break;
                // These three events end a link the same way, but only when mPending shows the
                // guest stream had joined; before that, the timeout in onLinkMicAgree handles a
                // failed start.
                case -2302:
                case TXLiveConstants.PLAY_ERR_NET_DISCONNECT:
                case TXLiveConstants.PLAY_EVT_PLAY_END:
                    if (tcLinkMicPlayView.mPending) {
                        doToast("连麦观众视频断流，结束连麦");
                        // If the guest holds the large window, swap first so the anchor is large
                        // again before the guest view is released.
                        if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                            switchPlayView();
                        }

                        // The five-argument mix request, without the guest's live id and nickname,
                        // is the form every link-ending path sends; the seven-argument form
                        // follows a join or a retry. The screen-mode argument is 0 in portrait, 1
                        // in landscape.
                        livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                                setScreenText.isSelected() ? 0 : 1, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);

                        lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                                new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "连麦观众视频断流，结束连麦"));

                        tcLinkMicPlayView.release();
                        // Back to video quality 1, the value used outside a link;
                        // handleJoinLinkMicMsg raises it to 4 while a guest stream plays.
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
            // A kick by the anchor clears the mix, tells the guest and releases the view without
            // first swapping windows, unlike the activity's own onKickOutLinkMicMember. An
            // unanswered link only shows a toast.
            switch (reason) {
                case TCLivePublishListenerImpl.LINKMIC_KICKOUT:
                    livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                            setScreenText.isSelected() ? 0 : 1, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);

                    lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                            new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "主播已结束连麦"));
                    tcLinkMicPlayView.release();
                    txcloudVideoView.setVideoQuality(1, false, false);
                    break;
                case TCLivePublishListenerImpl.LINKMIC_UNANSWERED:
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
     * Share result listener passed to every ShareAction here; it toggles isShare so the keyboard
     * callbacks ignore the share round trip.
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
            // Reports a completed share with shareType, shareLiveid and shareFile_id as last set
            // by onShareCallback, or by shareLiveVedioOrShot, which only changes shareType. The
            // final true separates this report from the request in onShareItemListener, which
            // passes false.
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
            // The toast is posted through mHandler so it runs on the main looper whatever thread
            // the share SDK calls back on.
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

    int shareLiveid;
    int shareType;
    boolean shareFubao = false;
    String shareFile_id = "";
    boolean isViewCovered = false;

    private List<LiveRobot> robotList;

    /**
     * Listens for App.MESSAGE_PAGE_BACKGROUND. When the app goes to the background it re-attaches
     * this activity as the pusher's listener, unless the view is gone or the activity is
     * finishing; a foreground broadcast does nothing.
     */
    private class PublisherBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_PAGE_BACKGROUND)) {
                Bundle bundle = intent.getExtras();
                boolean isBackground = bundle.getBoolean("app_background");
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
     * Static with a weak reference, so the listener held by TelephonyManager does not keep the
     * pusher reachable after the activity drops it; every call-state branch checks for a cleared
     * reference.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isStatusBar = true;
		isDarkFont = false;
		isLiveShow = true;
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole time the activity is shown, setup screen included.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_publish_activity);
		appDefault = (App) this.getApplication();
		// Marks the app as broadcasting; setPublisherClose sets it back to false.
		appDefault.setUserLive(true);
		mHnadler = new LiveHandler(this);
		mReceiver = new PublisherBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_PAGE_BACKGROUND);
		// Registered here and unregistered in onDestroy; the receiver only re-attaches the push
		// listener.
		this.registerReceiver(mReceiver, filter);
		glideManager = Glide.with(this);
		livePushHelper = new LivePushHelper(this);
		livePushHelper.setOnLivePushListener(this);
		lpChatRoomMgr = LPChatRoomMgr.getInstance();
		lpChatRoomMgr.setOnLPChatRoomMessageListener(this);
		txcloudVideoView = findViewById(R.id.txcloudVideoView);
		tcLinkMicPlayView = findViewById(R.id.tcLinkMicPlayView);
		initView();
		UserData userData = appDefault.getUserData();
		// User types 10 and 11 get the same title filter with limit 34; other types get no filter
		// from this code.
		if (userData.getUsertype() == 10) {
			RegHelper.filterLength(this, setTitleEdit, 34, "标题长度不能超过17个字符", false, true, false, true);
		}
		if (userData.getUsertype() == 11) {
			RegHelper.filterLength(this, setTitleEdit, 34, "标题长度不能超过17个字符", false, true, false, true);
		}
		String path = userData.getUserphoto();
		glideManager.load(path).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.drawable.head_photo_default).transform(new CenterCrop(),
				new GlideCircleTransform(this)).into(setUserImage);
		// Location is looked up only when permission is already held; onRequestPermissionsResult
		// repeats the lookup after REQUEST_LOCATION is granted. A failed start shows the failure
		// text, which setLiveRoomCreated later treats as no location.
		if (TCLocationHelper.checkLocationPermission(this)) {
			boolean succ = TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的地理位置", this);
			if (!succ) {
				setlbsText.setText(getString(R.string.text_live_lbs_fail));
			}
		}
		txcloudVideoView.setPushListener(LivePublishActivity.this);
		// beautyParams has been built by initView just above, so the saved beauty levels and the
		// saved filter bitmap reach the pusher before the preview is used.
		txcloudVideoView.setBeautyFilter(beautyParams);
		txcloudVideoView.setFilter(LiveBeautyDialog.getFilterBitmap(getResources(), AppUtils.getLiveFilterParam(this)));
		// 电话监听器
		phoneListener = new LivePhoneStateListener(txcloudVideoView.getmTXLivePusher());
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Rearranges the setup screen on rotation. Once initData hides setLiveLayout, rotations return
	 * early, so only the setup screen is re-laid out here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View view = findViewById(R.id.setLiveLayout);
		if (view.getVisibility() == View.GONE)
			return;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setViewSeat(1);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setViewSeat(0);
		}
	}

	/**
	 * Binds the setup and close panel views, builds the setup dialogs with the starting screen
	 * mode, and wires the short-video record button.
	 */
	private void initView() {
		setlbsText = (TextView) findViewById(R.id.setlbsText);
		vSelectKinds = findViewById(R.id.vSelectKinds);
		vSelectKindView = findViewById(R.id.vSelectKindView);
		txtLiveKinds = (TextView) findViewById(R.id.txtLiveKinds);

		setCameraImage = (ImageView) findViewById(R.id.setCameraImage);
		setContentView = (LinearLayout) findViewById(R.id.setContentView);
		txtLivePreview = (TextView) findViewById(R.id.txtLivePreview);
		setUserImage = (ImageView) findViewById(R.id.setUserImage);
		setTitleEdit = (EditText) findViewById(R.id.setTitleEdit);
		setLivesText = findViewById(R.id.setLivesText);
		setButtonView = (LinearLayout) findViewById(R.id.setButtonView);
		setScreenText = (TextView) findViewById(R.id.setScreenText);

		closeFrame = (FrameLayout) findViewById(R.id.closeFrame);
		closeAppImage = (ImageView) findViewById(R.id.closeAppImage);
		totalText = (TextView) findViewById(R.id.totalText);
		txtCloseAnchorName = (TextView) findViewById(R.id.txtCloseAnchorName);
		txtCloseContent = (TextView) findViewById(R.id.txtCloseContent);
		imgCloseAnchorAvatar = (ImageView) findViewById(R.id.imgCloseAnchorAvatar);
		timeText = (TextView) findViewById(R.id.timeText);

		mSpecailGift = (SpecialGiftView) findViewById(R.id.mSpecailGift);

		membersText = (TextView) findViewById(R.id.membersText);
		attentionText = (TextView) findViewById(R.id.attentionText);
		attentionCloseText = (TextView) findViewById(R.id.attentionCloseText);
		msgText = (TextView) findViewById(R.id.msgText);
		publishEndText = (TextView) findViewById(R.id.publishEndText);

		vRecordContent = findViewById(R.id.vRecordContent);
		txtRecordTime = (TextView) findViewById(R.id.txtRecordTime);
		imgScreenshot = (TextView) findViewById(R.id.imgScreenshot);
		txtRecordStatu = (TextView) findViewById(R.id.txtRecordStatu);
		rbRecordVideo = (RecordedButton) findViewById(R.id.rbRecordVideo);
		imgRecoredClose = (TextView) findViewById(R.id.imgRecoredClose);

		vSharePicture = findViewById(R.id.vSharePicture);
		txtShareTitle = (TextView) findViewById(R.id.txtShareTitle);
		txtShareContent = (TextView) findViewById(R.id.txtShareContent);
		txtShareHeader = findViewById(R.id.txtShareHeader);

		setTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the title field has focus the window pans instead of resizing, so the
				// setup layout keeps its size under the keyboard; other fields resize it.
				getWindow().setSoftInputMode(hasFocus ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams
						.SOFT_INPUT_ADJUST_RESIZE);
			}
		});

		// Both start selected: front camera, and portrait, since a selected setScreenText means
		// portrait everywhere in this class.
		setCameraImage.setSelected(true);
		setScreenText.setSelected(true);

		loadDialog = new LoadingDialog(this);
		admixtureDialog = new AdmixtureDialog(this, !setScreenText.isSelected() ? 1 : 0);
		beautyParams = new LiveBeautyDialog.BeautyParams(AppUtils.getLiveBeautyParam(this), AppUtils.getLiveWhiteParam(this));
		beautyDialog = new LiveBeautyDialog(this);
		beautyDialog.setScreenMode(!setScreenText.isSelected() ? 1 : 0);
		beautyDialog.setLiveBeautyCallBack(beautyParams, this);
		liveModeDialog = new LiveModeDialog(this);
		liveModeDialog.setLiveModeCallBack(modeParams, this);

		txtLivePreview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		UserData userData = appDefault.getUserData();
		vSelectKinds.setVisibility(View.GONE);
		vSelectKindView.setVisibility(View.GONE);
		// The replay entry is hidden only for user type 10; with no user data it still shows.
		setLivesText.setVisibility((userData == null || userData.getUsertype() != 10) ? View.VISIBLE : View.GONE);
		// A positive saved duration means an earlier broadcast did not close normally, so its
		// title is prefilled for the resume offer in onClick.
		if (appDefault.getPublisherTimes() > 0) {
			setTitleEdit.setText(appDefault.getPublisherTitle());
		}

		// Recording is capped at 30 * 1000 = 30000 in the button's progress units, the same units
		// onRecordComplete compares against 5000.
		rbRecordVideo.setMax(30 * 1000);
		rbRecordVideo.setNotMove(true);
		rbRecordVideo.setOnGestureListener(new RecordedButton.OnGestureListener() {
			@Override
			public void onLongClick() {
				// Recording is refused while a guest is linked, since the link view shares the
				// screen.
				if (tcLinkMicPlayView.mPending) {
					doToast("连麦过程中无法录制视频");
					return;
				}
				//两次点击间隔不能少于1000ms
				if (0 != lastClick && System.currentTimeMillis() - lastClick <= 1000) {
					doToast("点击太快了...");
					return;
				}
				//重置点击时间
				lastClick = System.currentTimeMillis();

				txtRecordTime.setVisibility(View.VISIBLE);
				rbRecordVideo.setSplit();
				// Each recording gets a new file named TXLP_ plus the current milliseconds in the
				// app's movies directory, so repeated takes never overwrite one another.
				txcloudVideoView.getmTXLivePusher()
						.startRecord(PictureUtil
								.getExternalFilesDir(LivePublishActivity.this, Environment.DIRECTORY_MOVIES,
										"TXLP_" + System.currentTimeMillis() + ".mp4"));

				// The record listener is set right after startRecord on every press, so each take
				// gets a fresh listener bound to the same views.
				txcloudVideoView.getmTXLivePusher().setVideoRecordListener(new TXRecordCommon.ITXVideoRecordListener() {

					@Override
					public void onRecordEvent(int event, Bundle bundle) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordEvent var1: " + event + "  bundle: " + bundle);
					}

					@Override
					public void onRecordProgress(long progress) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordProgress progress: " + progress);
						// The hint changes only on the first progress report of a take; later
						// reports leave the text alone.
						if (!txtRecordStatu.getText().equals("松开停止录制")) {
							txtRecordStatu.setText("松开停止录制");
						}
						txtRecordTime.setText(AppUtils.formatTime((int) progress));
						rbRecordVideo.setProgress(progress);
					}

					@Override
					public void onRecordComplete(TXRecordCommon.TXRecordResult txRecordResult) {
						LogUtils.e("LivePublishActivity", "VideoRecordListener onRecordComplete txRecordResult.retCode: " + txRecordResult.retCode + "  txRecordResult.descMsg: " + txRecordResult.descMsg + "  txRecordResult.coverPath: " + txRecordResult.coverPath + "  txRecordResult.videoPath: " + txRecordResult.videoPath);
						txtRecordTime.setVisibility(View.GONE);
						txtRecordStatu.setText("长按开始录制");
						// Takes shorter than 5000 progress units are dropped: the timer and
						// progress reset and the share dialog is not shown.
						if (rbRecordVideo.getCurrentPro() < 5000) {
							Toast.makeText(LivePublishActivity.this, "录制时间少于5秒钟,请重新录制...", Toast.LENGTH_SHORT).show();
							txtRecordTime.setText("00:00");
							rbRecordVideo.setProgress(0);
							return;
						}
						// A take long enough opens the share dialog with the video and cover
						// paths, then restores the live controls that saveFilePermission hid.
						shareVideoDialog.setShareVideo(publisherLiveid, guanchan_number, TCUtils.getLimitString(mPushNickname, 8));
						shareVideoDialog.show(txRecordResult.videoPath, txRecordResult.coverPath);
						containerFrame.setVisibility(View.VISIBLE);
						closePushImage.setVisibility(View.VISIBLE);
						vRecordContent.setVisibility(View.GONE);
						rbRecordVideo.setProgress(0);
					}
				});
			}

			@Override
			public void onOver() {
				// Both going past the limit and lifting the finger stop recording; the result
				// arrives in onRecordComplete.
				txcloudVideoView.getmTXLivePusher().stopRecord();
			}

			@Override
			public void onLift() {
				txcloudVideoView.getmTXLivePusher().stopRecord();
			}

			@Override
			public void onClick() {

			}
		});
	}

    /**
     * Runs once a room exists: hides the setup screen, binds the live overlay, builds helpers and
     * dialogs in the current screen mode, joins the chat group, fetches live info and robot
     * settings, and starts the countdown before publishing.
     */
    private void initData() {
        RelativeLayout setLiveLayout = findViewById(R.id.setLiveLayout);
        setLiveLayout.setVisibility(View.GONE);

        rootFrame = findViewById(R.id.rootFrame);
        containerFrame = findViewById(R.id.containerFrame);
        viewLayout = findViewById(R.id.viewLayout);
        svgaImageView = findViewById(R.id.svgaImageView);
        giftviewLayout = findViewById(R.id.giftviewLayout);
        memberLayout = findViewById(R.id.memberLayout);
        marqueeLayout = findViewById(R.id.marqueeLayout);
        msgListview = findViewById(R.id.msgListview);
        rvUserList = findViewById(R.id.rvUserList);
        unreadMsgText = findViewById(R.id.unreadMsgText);
        praiseLayout = findViewById(R.id.praiseLayout);
        HiPraiseAnimationView hiPraiseAnimationView = findViewById(R.id.praiseAnimView);
        heartImage = findViewById(R.id.heartImage);

        userLayout = findViewById(R.id.userLayout);
        userImage = findViewById(R.id.userImage);
        userName = findViewById(R.id.userName);
        guanchanText = findViewById(R.id.guanchanText);
        txtUserNumber = findViewById(R.id.txtUserNumber);
        linThisRankList = findViewById(R.id.linThisRankList);
        rankingLayout = findViewById(R.id.rankingLayout);

        fobiText = findViewById(R.id.fobiText);
        closePushImage = findViewById(R.id.closePushImage);
        networkText = findViewById(R.id.networkText);
        rightMenuLayout = findViewById(R.id.rightMenuLayout);
        menuLayout = findViewById(R.id.menuLayout);

        inputMsgFrame = findViewById(R.id.inputMsgFrame);
        inputMsgEdit = findViewById(R.id.inputMsgEdit);
        sendTxet = findViewById(R.id.sendTxet);

        downTimeText = findViewById(R.id.downTimeText);
        imgLinkSwitch = findViewById(R.id.imgLinkSwitch);
        imgHuiXiang=findViewById(R.id.imgHuiXiang);

        // Enabled before the countdown starts; onGetPusherUrlListener starts publishing itself
        // only when this view is no longer enabled.
        downTimeText.setEnabled(true);
        mPushHeadPic = TCUserInfoMgr.getInstance().getHeadPic();
        mPushNickname = TCUserInfoMgr.getInstance().getNickname();
        UserData userData = ((App) getApplication()).getUserData();
        if (TextUtils.isEmpty(mPushHeadPic)) {
            // The literal "null" string is the fallback when neither the user manager nor the
            // stored user data holds a photo or nickname.
            mPushHeadPic = (userData != null) ? userData.getUserphoto() : "null";
        }
        if (TextUtils.isEmpty(mPushNickname)) {
            mPushNickname = (userData != null) ? userData.getNickname() : "null";
        }

        // Screen mode fixed at this point; dialogs built below also read setScreenText at
        // construction and keep that mode.
        int screenMode = setScreenText.isSelected() ? 0 : 1;
        setLiveViewSeat(screenMode);

        divergeViewUtils = new DivergeViewUtils(this, hiPraiseAnimationView);
        divergeViewUtils.onResume();

        memberInUtils = new MemberInUtils(LivePublishActivity.this, memberLayout);
        marqueeManager = new MarqueeManager(LivePublishActivity.this, marqueeLayout);
        bigGiftShowManager = new BigGiftShowManager(this, svgaImageView);

        giftviewLayout.setGiftAdapterAndCallBack(new GiftBarAdapter());
        // Three gift bars fit in portrait, two in landscape.
        giftviewLayout.setMaxShowCount(setScreenText.isSelected() ? 3 : 2);
        giftviewLayout.setMustAnimHide(true);
        giftviewLayout.setAllowAcrossAnimBug(false);
        giftviewLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftviewLayout.setThanMaxShowClearZero(true);
        giftviewLayout.setAcrossDValue(1);
        giftviewLayout.setHidenAnim(R.anim.anim_giftview_hidden);
        giftviewLayout.setShowDuration(3000);
        // The combo key is the gift URL followed by the sender's user id, so repeated sends of one
        // gift by one user merge into one bar: user 42 sending gift url u twice gives key u42 both
        // times, while another user or gift gets its own bar.
        giftviewLayout.setKeyGenerationRuleHolder(new GiftViewLayout.KeyGenerationRuleHolder() {
            @Override
            public String onRequestGenerationRule(GiftViewLayout.GiftModel giftModel, GiftViewLayout.UserInfo userInfo) {
                String userid = userInfo.getUserid();
                String giftUrl = giftModel.getGiftUrl();
                return giftUrl + userid;// 返回不同礼物或不同用户唯一的key，一个key对应一个连击的界面
            }

            @Override
            public void onSpecifiedNum(TCChatEntity tcChatEntity) {
                // When the gift bar reaches a specified count, the big animation path in
                // showFlashView runs for that entity.
                LivePublishActivity.this.showFlashView(tcChatEntity);
            }
        });

        virtualHelper = VirtualHelper.getInstance(this);
        virtualHelper.setOnVirtualListener(this);
        setFrequeControl = new TCFrequeControl();
        // The two throttles differ only in their init arguments, 3 for local likes and 10 for
        // incoming ones.
        setFrequeControl.init(3, 1);
        getFrequeControl = new TCFrequeControl();
        getFrequeControl.init(10, 1);

        moreMenuDialog = new LiveMoreMenuDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        moreMenuDialog.setOnLiveMenuListener(this);
        liveShareDialog = new LiveShareDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        liveShareDialog.setOnLiveShareListener(this);
        noticeDialog = new IssuanceNoticeDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        noticeDialog.setOnNoticeIssuanceListener(this);

        userInfoDialog = new UserInfoDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        userInfoDialog.setOnUserInfoCallBack(this);
        fbSendDialog = new LiveFBSendDialog(LivePublishActivity.this);
        fbSendDialog.setOnLiveFBSendListener(this);
        fbGivedDialog = new LiveFBGivedDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        fbGivedDialog.setOnLiveFBGivedListener(this);
        fbOpenDialog = new LiveFBOpenDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        fbOpenDialog.setOnLiveFBOpenListener(this);
        fbStatusDialog = new LiveFBStatusDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        fbStatusDialog.setOnLiveFBStatusListener(this);
        desireDialog = new LiveDesireDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        desireDialog.setOnLiveRankingListener(this);
        rankingDialog = new LiveRankingDialog1(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        rankingDialog.setOnLiveRankingListener(this);

        fieldGagDialog = new LiveFieldGagDialog(LivePublishActivity.this);
        fieldGagDialog.setOnLiveFieldGagListener(this);
        blackListDialog = new LiveBlackListDialog(LivePublishActivity.this);
        // The blacklist dialog is seeded with serverUserId as set from the room reply; live info
        // may replace serverUserId later without re-seeding it.
        blackListDialog.setInitBlackData(this.serverUserId);
        blackListDialog.setOnLiveBlackListListener(this);
        linkDialog = new LinkMicListDialog(LivePublishActivity.this);
        linkDialog.setOnLickMicAgreeListener(this);

        standard2Dialog = new Standard2Dialog(LivePublishActivity.this);
        standard3Dialog = new Standard3Dialog(LivePublishActivity.this);
        standardNoticeDialog = new StandardNoticeDialog(LivePublishActivity.this);

        shareVideoDialog = new ShareVideoDialog(LivePublishActivity.this, setScreenText.isSelected() ? 0 : 1);
        shareVideoDialog.setOnShareLiveVedioOrShot(this);

        containerFrame.setVisibility(View.VISIBLE);
        // Runs after the layout pass, so the full display size is applied to the pusher view; the
        // swipe controller and the tap-to-close-input listener are created here as well, which
        // means they do not exist until this runnable has run.
        txcloudVideoView.post(new Runnable() {
            @Override
            public void run() {
                int sW = LivePublishActivity.this.getResources().getDisplayMetrics().widthPixels;
                int sH = LivePublishActivity.this.getResources().getDisplayMetrics().heightPixels;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sW, sH);
                LivePublishActivity.this.txcloudVideoView.setLayoutParams(lp);

                animationController = new TCSwipeAnimationController(LivePublishActivity.this);
                animationController.setAnimationView(LivePublishActivity.this.viewLayout);

                // 点击空白处收起输入框
                rootFrame.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any touch on the root closes an open input box and keyboard; returning
                        // true consumes every touch on the root.
                        if (inputMsgFrame.getVisibility() == View.VISIBLE) {
                            menuLayout.setVisibility(View.VISIBLE);
                            inputMsgFrame.setVisibility(View.GONE);
                            hideKeyboard();
                        }
                        return true;
                    }
                });
            }
        });

        this.mChatMsgAdapter = new LPChatMsgListAdapter(LivePublishActivity.this, msgListview, mChatMsgArray);
        this.mChatMsgAdapter.setTxtUnReadMessage(unreadMsgText);
        this.mChatMsgAdapter.setScreenMode(setScreenText.isSelected() ? 0 : 1);
        this.mChatMsgAdapter.setItemOnClickListener(this);
        msgListview.setLayoutManager(new LinearLayoutManager(this));
        msgListview.setAdapter(mChatMsgAdapter);

        userListAdapter = new UserListAdapter(LivePublishActivity.this);
        userListAdapter.setListener(new UserListAdapter.OnClickRankingListener() {
            @Override
            public void onClickRanking(UserListAdapter.RankObject object) {
                if (rankingDialog != null) {
                    rankingDialog.setRankingData(LivePublishActivity.this.publisherLiveid, LivePublishActivity.this.serverUserId, LivePublishActivity.this.usertype);
                    rankingDialog.show();
                }
            }
        });
        rvUserList.setLayoutManager(new LinearLayoutManager(LivePublishActivity.this, LinearLayoutManager.HORIZONTAL, false));
        rvUserList.setAdapter(userListAdapter);

        // 初始化视频渲染View
        txcloudVideoView.initData(this.publisherDefinition, setScreenText.isSelected());

        this.inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The input goes out as the send button sends it, on the IME "done" action or on an
                // Enter key event. Returning false leaves the event to the default handling
                // afterwards.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LivePublishActivity.this.onClick(sendTxet);
                    return false;
                } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    LivePublishActivity.this.onClick(sendTxet);
                    return false;
                }
                return false;
            }
        });

        // 加入聊天群
        setGroupJoin();
        // Live info and robot settings are requested once here; the user list and banners are
        // refreshed later from the timer, onResume and the dialog-dismiss callbacks.
        livePushHelper.getInfoData(this.publisherLiveid);
        livePushHelper.getRobotConfig();

        // A 4000 ms countdown ticking every 1000 ms on downTimeText. At its end, publishing starts
        // only if the push URL has already arrived; otherwise onGetPusherUrlListener starts it
        // when the URL comes.
        final MyCountTimer timer = new MyCountTimer(LivePublishActivity.this, 4000, 1000, downTimeText, new MyCountTimer.OnFinishListener() {
            @Override
            public void onFinish() {
                if (!TextUtils.isEmpty(mPushUrl)) {
                    startRecordAnimation();
                    startPublish(true);
                }
                LivePublishActivity.this.downTimeText.setVisibility(View.GONE);
            }
        });
        timer.start();
        if (livePushHelper != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
    }

    /**
     * Lays out the setup screen for a screen mode and refreshes the beauty dialog's mode; the
     * admixture dialog is rebuilt because its mode is fixed at construction.
     */
    private void setViewSeat(int screenMode) {
        int mScreenW = getResources().getDisplayMetrics().widthPixels;
        int mScreenH = getResources().getDisplayMetrics().heightPixels;


        beautyDialog.setScreenMode(setScreenText.isSelected() ? 0 : 1);
        beautyDialog.setLiveBeautyCallBack(beautyParams, this);
        admixtureDialog = new AdmixtureDialog(this, setScreenText.isSelected() ? 0 : 1);
        //横竖屏视频布局
        txcloudVideoView.setViewSeat(screenMode,mScreenW,mScreenH);
        tcLinkMicPlayView.setViewSeat(screenMode,mScreenW,mScreenH);

        RelativeLayout.LayoutParams layoutParams;
        View vBottomButton = findViewById(R.id.vBottomButton);
        View setTopView    = findViewById(R.id.setTopView);
        // Landscape margins scale with width on a 1334-wide design: W=2000 gives 280 * 2000 / 1334
        // = 419 after integer division on each side of the top bar, content and buttons.
        if(screenMode == 1)
        {
            layoutParams = (RelativeLayout.LayoutParams)setTopView.getLayoutParams();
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
            // These vBottomButton margins are set on its existing layout params object without a
            // setLayoutParams call.
            LinearLayout.LayoutParams layoutLinear = (LinearLayout.LayoutParams) vBottomButton.getLayoutParams();
            layoutLinear.topMargin = DensityUtil.dp2px(this, 5);
            layoutLinear.bottomMargin = DensityUtil.dp2px(this, 5);

        }else{
            // Portrait margins scale on a 750-wide design: W=1080 gives 16 * 1080 / 750 = 23.
            layoutParams = (RelativeLayout.LayoutParams)setTopView.getLayoutParams();
            int sw = 16 * mScreenW / 750;
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;

            layoutParams = (RelativeLayout.LayoutParams)setContentView.getLayoutParams();
            layoutParams.leftMargin  = sw;
            layoutParams.rightMargin = sw;
            layoutParams.topMargin = DensityUtil.dp2px(this, 20);
            setContentView.setLayoutParams(layoutParams);

            // Portrait replaces the button bar's params with new full-width ones aligned to the
            // bottom with a 50 dp margin, which drops the side margins set for landscape.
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
        softKeyListener =  SoftKeyBoardListener.setListener(containerFrame, this);

        if(screenMode == 1){
            RelativeLayout.LayoutParams marquee = (RelativeLayout.LayoutParams) marqueeLayout.getLayoutParams();
            marquee.addRule(RelativeLayout.LEFT_OF, R.id.closePushImage);
            marquee.addRule(RelativeLayout.RIGHT_OF ,R.id.linThisRankList);
            // BELOW with anchor 0 clears that rule, so the marquee sits between the ranking button
            // and the close button on one row.
            marquee.addRule(RelativeLayout.BELOW ,0);
            marquee.topMargin = DensityUtil.dp2px(this,6);
            marqueeLayout.setLayoutParams(marquee);
            RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.live_msg_landscape_height));
            msgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The chat list takes the left four ninths: W=1800 leaves a right margin of 5 * 1800 /
            // 9 = 1000, so the list is 800 wide, and the menu below starts at 4 * 1800 / 9 = 800.
            msgParams.rightMargin = 5 * mScreenW / 9;
            msgListview.setLayoutParams(msgParams);
            RelativeLayout.LayoutParams layoutUnread = (RelativeLayout.LayoutParams)unreadMsgText.getLayoutParams();
            layoutUnread.bottomMargin =0;
            RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            avatarParams.addRule(RelativeLayout.ABOVE,R.id.msgListview);
            memberLayout.setLayoutParams(avatarParams);
            RelativeLayout.LayoutParams layoutPraisePramas= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            // H=1080 gives a praise bottom margin of 120 * 1080 / 750 = 172 after integer
            // division.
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
        if(entity.getType() == 1){
            userInfoDialog.initUserId(entity, serverUserId, publisherLiveid, 1, false, true);
            userInfoDialog.show();
        }
    }

    /** 推流端美颜设置 dialog关闭后执行此方法 */
    @Override
    public void onBeautyDialogDismiss(boolean show){
        // containerFrame is null until initData runs, so before a room exists this branch toggles
        // the setup buttons; afterwards the overlay controls for the current mode are toggled
        // instead.
        if(containerFrame == null){
            setButtonView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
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
        // Only stores the choice; it takes effect when the publish button reads
        // modeParams.mLiveMode.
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
    @Override
    public void onNoticeDismiss(boolean b) {
        // The dialog reports b true when the view is back, so covering is the opposite.
        isPageCover = !b;
    }

    /** 一键公告执行发送消息回调 */
    @Override
    public void onNoticeIssuanceListener(final int options) {
        if(options == 1){//直接发布公告
            livePushHelper.sendLiveNotice(appDefault.getUserData(), publisherLiveid,"");
        }else if(options == 2){//打开输入框编辑公告
            if(sendTxet.getText().toString().equals("发送")){
                sendTxet.setText("发布公告");
            }
            if(!TextUtils.isEmpty(inputMsgEdit.getText().toString())){
                inputMsgEdit.setTag(inputMsgEdit.getText().toString());
                inputMsgEdit.setText("");
            }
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
                // Requests the opposite of the current group mute: 0 when the group is muted, 1
                // when it is open. isGroupClose changes only when onGroupGagCallback reports the
                // result.
                if(livePushHelper != null) livePushHelper.setGroupGagData(userData, publisherGroupid, isGroupClose ? 0 : 1);
                break;
            case 2://关闭声音
                if(livePushHelper != null) {
                    AppUtils.onUmengEvent(this,"push_user_mute","mute",isMute ? "关闭声音" : "开启声音");
                    // Asks for the opposite of isMute; the flag and the pusher's mute change only
                    // in onPushMuteCallback.
                    livePushHelper.setPushMute(userData, publisherLiveid,!isMute);
                }
                break;
            case 3:
                // setJumpScreen() turns a landscape broadcast to portrait before a dialog built
                // for portrait opens; the dialog's dismiss callback can turn it back.
                setJumpScreen();/** 禁言聊天室用户 */
                fieldGagDialog.setPushFieldGagData(1,serverUserId,publisherLiveid);
                fieldGagDialog.show();
                break;
            case 4://发送红包
                setFubaoSend();
                break;
            case 5://摄像头切换
                setCameraImage.setSelected(!(setCameraImage.isSelected()));
                txcloudVideoView.setFrontCamera(setCameraImage.isSelected());
                break;
            case 6://一键公告
                // With a notice already running, the notice dialog offers to republish or edit;
                // with none, the input opens straight in notice mode after 200 ms.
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
        hideInputMethod();
    }

    @Override
    public void onClick(View v) {
        super.hideInputMethod();
        UserData session = appDefault.getUserData();
        switch (v.getId())
        {
            case R.id.imgLinkSwitch://连麦开关
                // The link switch is refused while IM retries run, since turning links on needs a
                // working chat channel.
                if(isLoginIM){
                    doToast("聊天系统登录失败，正在重试...");
                    return;
                }
                // Example: taps at T, T+600 and T+1200 with mLastClickTime 0 before: the first
                // passes, the second is blocked at 600 ms, and the third is blocked too because
                // the second moved mLastClickTime to T+600. The stamp updates whether or not the
                // tap passed.
                if (0==mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                    // Asks for the opposite of the switch's current state; the switch itself
                    // changes only in onLinkMicPermissionCallback.
                    livePushHelper.setLiveLinkMicPermission(publisherLiveid, imgLinkSwitch.isSelected() ? 0 : 1);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.imgRecoredClose://关闭录制布局
            {
                isViewCovered = false;
                txcloudVideoView.getmTXLivePusher().stopRecord();
                containerFrame.setVisibility(View.VISIBLE);
                closePushImage.setVisibility(View.VISIBLE);
                vRecordContent.setVisibility(View.GONE);
            }
            break;
            case R.id.imgScreenshot://短视频截图
                // A snapshot is refused while the record button shows progress above 0.
                if (rbRecordVideo.getCurrentPro() > 0) {
                    doToast("正在录屏中...");
                    return;
                }
                txcloudVideoView.getmTXLivePusher().snapshot(new TXLivePusher.ITXSnapshotListener() {
                    @Override
                    public void onSnapshot(Bitmap bitmap) {
                        shareVideoDialog.setShareVideo(publisherLiveid, guanchan_number, TCUtils.getLimitString(mPushNickname, 8));
                        shareVideoDialog.show(bitmap);
                    }
                });
                break;
            case R.id.setCameraImage://切换摄像
                setCameraImage.setSelected(!setCameraImage.isSelected());
                txcloudVideoView.setFrontCamera(setCameraImage.isSelected());
                break;
            case R.id.txtLivePreview: //打开短视频页面
                this.startActivity(new Intent(this, ShareVideoPage.class));
                break;
            case R.id.videoRecordMenu://点击录制
                // Recording mode is entered only through the storage permission check, which shows
                // the record panel once permission is held.
                saveFilePermission();
                break;
            case R.id.sendTxet://发送消息
            {
                String msgData = inputMsgEdit.getText().toString().trim();
                if (TextUtils.isEmpty(msgData)) {
                    doToast("请输入内容");
                    return;
                }
                // The button label selects the path: "发布公告" sends the text as a notice of at most
                // 30 characters, after RegHelper.filterExpression has had the chance to stop it;
                // any other label sends a chat message.
                if(sendTxet.getText().toString().equals("发布公告")){
                    if (msgData.length() > 30) {
                        doToast("公告长度不能超过30个字符");
                        return;
                    }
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
                // Stops the camera preview before leaving from the setup screen.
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
                // Flipping the selection flips the button text and requests the matching
                // orientation; onConfigurationChanged then re-lays the setup screen.
                setScreenText.setSelected(!setScreenText.isSelected());
                setScreenText.setText(setScreenText.isSelected() ? "切换横屏" : "切换竖屏");
                setRequestedOrientation(setScreenText.isSelected() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.setPublishText: {//点击直播
                hideInputMethod();
                // Pushing from this device either resumes an earlier unfinished broadcast (saved
                // room id, flag 1, saved seconds) or creates a new one (empty id, flag 0, zero
                // seconds); the other-device form always uses screen mode 1 and otherDevice 1.
                if (modeParams.mLiveMode) {
                    int mScreenMode = !setScreenText.isSelected() ? 1 : 0;
                    if (appDefault.getPublisherTimes() > 0) {
                        // confirmDialog is the shared dialog from BaseActivity; it is dismissed
                        // and then reconfigured with resume and new-broadcast buttons.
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
                    setLiveRoomCreated("", 0, 0, 1, 1);
                }
            }
            break;
            case R.id.linkRMenu: { //点击申请连麦
                setJumpScreen();
                // The link list is given the current guest's server id along with the room.
                linkDialog.setLinkMicData(publisherLiveid, tcLinkMicPlayView.mServerUserID);
                linkDialog.show();
            }
            break;
            case R.id.imgHuiXiang: { //点击回向佛前
                // Dedication can be confirmed once: confirming marks the button selected, hides it
                // and reports it to the server; a selected button only shows a toast.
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
                // When the dedication button is showing and unused, closing first offers it:
                // confirming dedicates and keeps broadcasting, declining closes straight away.
                // Otherwise a plain confirm dialog guards the close.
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
                // The input refuses to open while IM retries run, and stays closed while the whole
                // group is muted.
                if(isLoginIM){
                    doToast("聊天系统登录失败，正在重试...");
                    return;
                }
                AppUtils.onUmengEvent(this,"live_dialog_box");
                if (!isGroupClose) {
                    // Opening the input from the message menu always returns the button to chat
                    // mode.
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
                    // Sharing from the menu uses share data (1, 2, false); the one-second debounce
                    // is the shared mLastClickTime.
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
                // User type 11 sees desireDialog; every other type gets rankingDialog with the
                // user type passed along.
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
                // Local likes add a flare and send a praise message only when setFrequeControl
                // allows it.
                if(setFrequeControl.canTrigger()) {
                    if (null != divergeViewUtils) {
                        divergeViewUtils.addFlar();
                    }
                    lpChatRoomMgr.sendLikePraiseMessage(getSimpleUserInfo());
                }
            }
            break;
            case R.id.mSpecailGift:{//点击特殊礼物
                // A special gift id of 0 or less means none is active, so nothing is requested.
                if(mSpecailGift.getSpecialId()>0) {
                    livePushHelper.getSpecialGift(session, mSpecailGift.getSpecialId());
                }
            }
            break;
            case R.id.vSelectKinds://选择分类
                hideInputMethod();
                // The category dialog is built in onLiveTypeCallback; tapping before that requests
                // the types and shows a wait toast.
                if(selectLiveKinds==null){
                    doToast("请稍等,正在初始化...");
                    livePushHelper.getLiveType();
                }else{
                    selectLiveKinds.show();
                }
                break;
        }

    }

    @Override
    public void keyBoardShow(int height) {
        if(!isShare) {
            if(null==mChatMsgAdapter) return;
            menuLayout.setVisibility(View.GONE);
            heartImage.setVisibility(View.GONE);
            inputMsgFrame.setVisibility(View.VISIBLE);
            mChatMsgAdapter.setShowItemCount(2, true);
            if (setScreenText.isSelected() && tcLinkMicPlayView.getVisibility() == View.VISIBLE) {
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    txcloudVideoView.setInputUpTransLation(true);
                } else {
                    tcLinkMicPlayView.setInputUpTransLation(true);
                }
            }
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (isShare) {
            return;
        }
        if (mChatMsgAdapter != null) {
            menuLayout.setVisibility(View.VISIBLE);
            heartImage.setVisibility(View.VISIBLE);
            inputMsgFrame.setVisibility(View.GONE);

            mChatMsgAdapter.setShowItemCount(10, false);

            if (tcLinkMicPlayView.getVisibility() == View.VISIBLE) {
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    txcloudVideoView.setInputUpTransLation(false);
                } else {
                    tcLinkMicPlayView.setInputUpTransLation(false);
                }
            }

            if (sendTxet.getText().toString().equals("发布公告")) {
                inputMsgEdit.setText("");
                if (inputMsgEdit.getTag() instanceof String) {
                    inputMsgEdit.setText((String) inputMsgEdit.getTag());
                    inputMsgEdit.setSelection(inputMsgEdit.getText().length());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // rightMenuLayout is set in initData, so banners are refreshed on resume only once the
        // live overlay exists.
        if (livePushHelper != null && rightMenuLayout != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
        if (txcloudVideoView != null) txcloudVideoView.onResume();
        if (giftviewLayout != null) giftviewLayout.onResume();
        if (shareVideoDialog != null && shareVideoDialog.isShowing()) shareVideoDialog.onResume();
        if (tcLinkMicPlayView != null && tcLinkMicPlayView.mPending) tcLinkMicPlayView.onResume();
        if (divergeViewUtils != null) divergeViewUtils.onResume();

        if (softKeyListener != null) {
            // The keyboard listener stays hidden for 1000 ms after resuming, so layout changes
            // while the window settles are not taken for a keyboard.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (softKeyListener != null) {
                        softKeyListener.setActivityHide(false);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (txcloudVideoView != null) txcloudVideoView.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (txcloudVideoView != null) txcloudVideoView.onPause();
        if (giftviewLayout != null) giftviewLayout.onPause();
        if (shareVideoDialog != null && shareVideoDialog.isShowing()) shareVideoDialog.onPause();
        if (tcLinkMicPlayView != null && tcLinkMicPlayView.mPending)
            tcLinkMicPlayView.onPause();
        if (divergeViewUtils != null) divergeViewUtils.onPause();
        // Marked hidden at once on pause, so keyboard changes while away are ignored until
        // onResume's delayed reset.
        if (softKeyListener != null) softKeyListener.setActivityHide(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.muteAudioFocus(this, false);
        stopRecordAnimation();
        txcloudVideoView.onDestroy();
        stopPublish();
        unregisterReceiver(mReceiver);
        if (tcLinkMicPlayView != null) tcLinkMicPlayView.destroy();

        if (itcLivePlayListener != null) itcLivePlayListener = null;
        if (virtualHelper != null) virtualHelper.release();
        if (divergeViewUtils != null) divergeViewUtils.onDestroy();
        if (closeAppImage != null) closeAppImage.setBackground(null);

        livePushHelper.setOnLivePushListener(null);
        lpChatRoomMgr.removeMsgListener();
        lpChatRoomMgr.setOnLPChatRoomMessageListener(null);

        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
    }

    /**
     * Validates the title and network, then asks for a room. flag 0 is a new room and flag 1
     * resumes liveId with duration seconds; otherDevice 1 sends the result to
     * LivesEquipmentActivity.
     */
    public void setLiveRoomCreated(String liveId, int flag, long duration, int screenMode, int otherDevice) {
        String title = setTitleEdit.getText().toString().trim();
        appDefault.getUserData();
        if (TextUtils.isEmpty(title)) {
            doToast("请输入直播标题");
            return;
        }
        // The title must reach 4 by TCUtils.getCharacterNum, and no emoji are allowed.
        if (TCUtils.getCharacterNum(title) < 4) {
            doToast("直播标题最少为两个字");
            return;
        }
        if (AppUtils.containsEmoji(title)) {
            doToast("不支持表情输入");
            return;
        }

        if (!TCUtils.isNetworkAvailable(this)) {
            doToast("当前网络环境不能发布直播");
            return;
        }
        // A 3000 ms debounce: a tap at T sends, a tap at T+2000 is ignored and moves
        // mLastClickTime to T+2000, so the next must come after T+5000.
        if ((0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 3000L)) { //防止多次‘重复点击’
            loadDialog.setLoadingMsg("加载中...");
            loadDialog.show();

            // A new room (flag 0) resets the cached publisher record to this title with zero id
            // and duration before the request goes out.
            if (flag == 0) { //初始化缓存数据
                appDefault.savePublisherData("", title, "", 0, 0L);
            }
            livePushHelper.getRoomCreated(title, liveId, flag, duration, screenMode, otherDevice, 0);
        }
        mLastClickTime = System.currentTimeMillis();
    }

    @Override
    public void onRoomCreatedListener(int tag, String msg, String dataJson, int otherDevice) {
        // The loading dialog from setLiveRoomCreated closes whatever the outcome.
        loadDialog.dismiss();

        String location = "";
        int newlive = 0;
        String Sepc = "";
        String Phone = "";
        String WeChat = "";

        try {
            // Tag 0 carries the room fields, tag 10 a notice with contact details; other tags
            // carry only msg.
            if (tag == 0) {
                JSONObject jsonObject = new JSONObject(dataJson);
                publisherTitle = RegHelper.getJSONString(jsonObject, "name");
                publisherLiveid = RegHelper.getJSONInt(jsonObject, "liveid");
                serverUserId = RegHelper.getJSONInt(jsonObject, "uid");
                publisherAddtime = RegHelper.getJSONString(jsonObject, "addtime");
                publisherDefinition = RegHelper.getJSONInt(jsonObject, "definition");
                newlive = RegHelper.getJSONInt(jsonObject, "newlive");
                publisherGroupid = RegHelper.getJSONString(jsonObject, "GroupId");
                publisherMembernum = RegHelper.getJSONInt(jsonObject, "MemberNum");

            } else if (tag == 10) {
                JSONObject jsonObject = new JSONObject(dataJson);
                Sepc = RegHelper.getJSONString(jsonObject, "title");
                Phone = RegHelper.getJSONString(jsonObject, "phone");
                WeChat = RegHelper.getJSONString(jsonObject, "weixin");
            }

        } catch (Exception e) {
            // Any parse failure becomes tag -1; a null dataJson makes JSONObject throw too, and
            // that case shows the network message instead of the JSON one.
            e.printStackTrace();
            tag = -1;
            msg = getResources().getString(dataJson == null ? R.string.network_exception : R.string.json_exception);
            WeChat = "";
        }
        if (tag == 0) { //创建房间正常
            String lbs_temp = setlbsText.getText().toString().trim();
            // The location is empty when the label still shows the failure text or the default
            // placeholder, so no placeholder text is sent as a place.
            publisherLocation = (lbs_temp.equals(getString(R.string.text_live_lbs_fail)) || lbs_temp.equals(getString(R.string.text_live_location))) ? "" : lbs_temp;
            // otherDevice 1 stops the preview here and hands the room to LivesEquipmentActivity, then
            // finishes this screen. Any other value stays here and continues through initData.
            if (otherDevice == 1) {
                txcloudVideoView.stopCameraPreview(true);
                Intent intentLive = new Intent(this, LivesEquipmentActivity.class);
                intentLive.putExtra("room_title", publisherTitle);
                intentLive.putExtra("user_id", publisherLiveid);
                intentLive.putExtra("user_uid", serverUserId);
                intentLive.putExtra("user_location", (lbs_temp.equals(getString(R.string.text_live_lbs_fail)) || lbs_temp.equals(getString(R.string.text_live_location))) ? location : lbs_temp);
                intentLive.putExtra("newlive", newlive);
                startActivity(intentLive);
                finish();

            } else {
                // Any otherDevice value other than 1 continues on this device with initData.
                initData();
            }
        } else if (tag == 10) {
            standardNoticeDialog.setMessageContent(Sepc);
            standardNoticeDialog.setNoticePhone(Phone, new StandardNoticeDialog.OnPhoneCallListener() {
                @Override
                public void onCall(String phone) {
                    AppUtils.callPhone(LivePublishActivity.this, phone);
                }
            });
            standardNoticeDialog.setNoticeWechat(WeChat);
            standardNoticeDialog.show();
        } else {
            // Tag 2 opens login as well as showing the message.
            if (tag == 2) {
                startLoginRequest();
            }
            doToast(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == TCLocationHelper.REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的地理位置",
                    LivePublishActivity.this)) {
                setlbsText.setText(getString(R.string.text_live_lbs_fail));
            }
        }
    }

    @Override
    public void onLocationChanged(int errorCode, double latitude, double longitude, String address) {
        if (errorCode == 0) {
            setlbsText.setText(address);
            TCUserInfoMgr.getInstance().setLocation(address, latitude, longitude, null);
        } else {
            setlbsText.setText(getString(R.string.text_live_lbs_fail));
        }
    }

    @Override
    public void onReceiveAppExit() {
        super.onReceiveAppExit();
        stopPublish();
        if (!confirmDialog.isShowing() && appDefault.getUserData() != null) { //用户处于登录状态
            confirmDialog.setMessage("您的帐号已在其它设备登录");
            confirmDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A hidden setup layout means broadcasting had begun, so exit shows the close
                    // summary; on the setup screen the activity just finishes. Either way the
                    // stored user is cleared.
                    if (findViewById(R.id.setLiveLayout).getVisibility() == View.GONE) {
                        setPublisherClose();
                    } else {
                        finish();
                    }
                    appDefault.setUserData(null);
                }
            });
            confirmDialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(LivePublishActivity.this, LoginPage.class);
                    // A successful re-login comes back to onActivityResult under
                    // REQUEST_APP_LOGIN, which rejoins the group and restarts the push.
                    startActivityForResult(intent, REQUEST_APP_LOGIN);

                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onGetUserList(int tag, JSONArray dataArr) {
        if (tag == 0 && dataArr != null && dataArr.length() > 0) {
            if (userListAdapter != null) {
                if (dataArr.length() > 3) {
                    rvUserList.getLayoutParams().width = DensityUtil.dp2px(this, 105);
                }
                userListAdapter.changeDadaSource(dataArr);
            }
        }
    }

    /**
     * Stops the virtual visitors and the timer. mSecond returns to 0 only when the timer existed,
     * so callers that need the final length must read it first.
     */
    public void stopRecordAnimation() {
        if (virtualHelper != null) virtualHelper.stopVirtual();
        if (mBroadcastHelper != null) {
            mBroadcastHelper.stopTimer();
            mSecond = 0;
        }
    }

    /**
     * Creates the one-second timer once; later calls only restart the virtual visitors from the
     * current mSecond. Each tick adds a second, saves the live id and seconds while the close
     * panel is hidden, and sends message 2 to LiveHandler.
     */
    private void startRecordAnimation() {
        if (mBroadcastHelper == null) {
            mBroadcastHelper = new TimerHelper(1000, 1000, new TimerHelper.TimerProcessor() {
                @Override
                public void process() {
                    mSecond++;
                    if (closeFrame.getVisibility() != View.VISIBLE) {
                        appDefault.savePublisherData(String.valueOf(publisherLiveid), mSecond);
                    }
                    Message msg = new Message();
                    msg.what = 2;
                    mHnadler.sendMessage(msg);
                }
            });
            mBroadcastHelper.startTimer();
        }
        if (virtualHelper != null) virtualHelper.startVirtual(mSecond);
    }

    /**
     * Stops the push through the pusher view; the argument false is passed through to stopPlay.
     */
    public void stopPublish() {
        if (txcloudVideoView != null)
            txcloudVideoView.stopPlay(false);
    }

    //开启直播推流
    protected void startPublish(boolean bInitLVB) {
        if (!bInitLVB) {
            txcloudVideoView.getmTXLivePusher().stopCameraPreview(false);
            txcloudVideoView.setCameraPreview(txcloudVideoView.getVideoView());
        }

        int pusherCode = txcloudVideoView.startPlay(mPushUrl);

        LogUtils.i("LivePublishActivity", "startPublish isFirst: " + bInitLVB + " pusherCode: " + pusherCode + " mPushUrl: " + mPushUrl);

    }

    /**
     * Builds the sender identity for outgoing chat messages from fields filled by
     * onLiveInfoCallback and from the stored user's level, grade and role.
     */
    private TCSimpleUserInfo getSimpleUserInfo() {
        UserData userData = appDefault.getUserData();
        return new TCSimpleUserInfo(mPushUsername, mPushNickname, mPushHeadPic, userData.getUserlevel(), userData.getGrade(), userData.getGradeicon(), LivePushHelper.getUserRole(userData), 0);
    }

    // 退出房间
    public void quitRoom() {
        livePushHelper.changeLiveStatus(publisherLiveid, 1);
        lpChatRoomMgr.quitGroup(getSimpleUserInfo(), publisherGroupid, null);
        lpChatRoomMgr.sendAnchorExitMessage(getSimpleUserInfo(), "主播退出直播");
        livePushHelper.quitGroup(mPushUsername, mPushUsername, publisherGroupid, 0, serverUserId, publisherLiveid);
        if (bigGiftShowManager != null) {
            bigGiftShowManager.leakHandle();
        }
    }

    //显示错误信息并退出
    private void showErrorAndQuit(String errorMsg) {
        txcloudVideoView.pause();
        stopPublish();//关闭推流
        quitRoom();
        stopRecordAnimation();//关闭话筒动画
        if (alertDialog != null && !isFinishing()) {
            alertDialog.setMessage(errorMsg);
            alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * 登录IM后加入群组，失败时每秒重试
     */
    private void setGroupJoin() {
        // The login callback stays installed until the first success removes it, and each failure
        // schedules another login one second later while the activity is not finishing. Only the
        // first failure of a run posts a system line to the chat.
        final UserData userData = appDefault.getUserData();
        final TCLoginMgr tcLoginMgr = TCLoginMgr.getInstance();
        tcLoginMgr.setIMLoginCallback(new TCLoginMgr.IMLoginCallback() {
            @Override
            public void onIMSuccess() {
                if (isLoginIM) {
                    isLoginIM = false;
                    handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("聊天系统登录成功"));
                }
                // Joining with isFirst true; the join result arrives in onLPJoinGroupCallback.
                lpChatRoomMgr.joinGroup(true, userData, getSimpleUserInfo(), publisherGroupid, null);
                tcLoginMgr.removeTCLoginCallback();
            }

            @Override
            public void onIMFailure(int code, String desc) {
                if (!isLoginIM) {
                    isLoginIM = true;
                    handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("聊天系统登录失败，正在重试,code:" + code + "-" + desc));
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            tcLoginMgr.setLoginUser(userData);
                        }
                    }
                }, 1000);
            }
        });
        tcLoginMgr.setLoginUser(userData);
    }

    /**
     * 加群回调
     *
     * @param errCode 错误结果
     * @param errMsg  错误信息
     */
    @Override
    public void onLPJoinGroupCallback(int errCode, String errMsg, final boolean isFirst, final UserData userData) {
        // A successful join clears the retry flag and requests the push URL; a failed one retries
        // after one second with the same isFirst value, posting a line only on the first failure
        // of a run.
        if (errCode == 0) {
            if (isLoginIM) {
                isLoginIM = false;
                handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("进入房间成功"));
            }
            livePushHelper.getPusherUrl(publisherLiveid, publisherGroupid, publisherTitle, mPushHeadPic, mPushNickname, mPushHeadPic, publisherLocation);
        } else {
            if (!isLoginIM) {
                isLoginIM = true;
                handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo("进入房间失败，正在重试,code:" + errCode + "-" + errMsg));
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        lpChatRoomMgr.joinGroup(isFirst, userData, getSimpleUserInfo(), publisherGroupid, null);
                    }
                }
            }, 1000);
        }
    }

    /**
     * 获取直播信息
     */
    @Override
    public void onLiveInfoCallback(int errCode, String tips, String respData) {
        String msg = tips;
        int viewerCount = 0;
        boolean is_close = false;
        int is_showrobot = 0;
        String content_desc = "";
        int userlevel = 0;
        int grade = 0;
        int gradeicon = 0;
        int minlevel = 4;
        String fubaoDesc = "";
        int is_fubao = 0;
        String message = "";
        int isLinkmic = 0;
        int renqi = 0;
        int specialGiftId = 0;
        int specialGiftProgress = 0;
        String closeTag = "";
        if (errCode == 0 && !TextUtils.isEmpty(respData)) {
            try {
                JSONObject objData = new JSONObject(respData);
                serverUserId = RegHelper.getJSONInt(objData, "uid");//用户id
                mPushUsername = RegHelper.getJSONString(objData, "username");//用户名
                mPushNickname = RegHelper.getJSONString(objData, "nickname");//昵称
                usertype = RegHelper.getJSONInt(objData, "usertype");//用户类型
                liveName = RegHelper.getJSONString(objData, "name");//直播标题
                mPushHeadPic = RegHelper.getJSONString(objData, "picurl");//图片
                mAttentionNum = RegHelper.getJSONInt(objData, "attentionNum");//是否关注
                viewerCount = RegHelper.getJSONInt(objData, "viewer_count");//在线观看人数
                mFobiTotal = RegHelper.getJSONInt(objData, "amount_count");//福币总数
                RegHelper.getJSONInt(objData, "open_ranking");
                is_close = RegHelper.getJSONInt(objData, "isforbid") == 1;//禁播
                guanchan_number = RegHelper.getJSONString(objData, "guanchan_number");
                charity_title = RegHelper.getJSONString(objData, "charity_title");
                charity_link = RegHelper.getJSONString(objData, "charity_link");
                is_showrobot = RegHelper.getJSONInt(objData, "is_showrobot");//显示机器人
                RegHelper.getJSONInt(objData, "is_showdailytask");
                RegHelper.getJSONInt(objData, "is_showfubao");
                content_desc = RegHelper.getJSONString(objData, "content_desc");
                userlevel = RegHelper.getJSONInt(objData, "userlevel");//我的等级
                grade = RegHelper.getJSONInt(objData, "grade");
                gradeicon = RegHelper.getJSONInt(objData, "gradeicon");
                minlevel = RegHelper.getJSONInt(objData, "minlevel");
                fubaoDesc = RegHelper.getJSONString(objData, "fubao_desc");//传送门显示消息
                is_fubao = RegHelper.getJSONInt(objData, "is_fubao");//传送门是否可以点
                fubaorule_url = RegHelper.getJSONString(objData, "fubaorule_url");//传送说明
                message = RegHelper.getJSONString(objData, "message");
                isLinkmic = RegHelper.getJSONInt(objData, "isLinkmic");//1：可连麦
                mYuanLiTotal = RegHelper.getJSONInt(objData, "yuanlizhi");//愿力值
                renqi = RegHelper.getJSONInt(objData, "renqizhi");//人气值
                hxbtime = RegHelper.getJSONInt(objData, "hxbtime");//话筒时间
                bigGiftAnimMenu = RegHelper.getJSONInt(objData, "is_queue_gift");
                specialGiftId = RegHelper.getJSONInt(objData, "specialgift_id");//开启特殊礼物
                specialGiftProgress = RegHelper.getJSONInt(objData, "specialgift_jindu");//特殊礼物进度
                closeTag = RegHelper.getJSONString(objData, "specialgift_tag");//闭播内容
            } catch (Exception e) {
                e.printStackTrace();
                msg = getResources().getString(respData == null ? R.string.network_exception : R.string.json_exception);
                errCode = -1;
            }
        }
        if (errCode == 0) {
            // The level, grade and icon are written into the stored user only when one exists;
            // updateUserData is called either way.
            UserData userData = appDefault.getUserData();
            if (userData != null) {//更新等级
                userData.setUserlevel(userlevel);
                userData.setGrade(grade);
                userData.setGradeicon(gradeicon);
            }
            appDefault.updateUserData(userData);
            isGroupClose = is_close;// 判断群是否被禁言
            TCUtils.showCirclepicWithUrl(this, userImage, mPushHeadPic, R.drawable.head_photo_default);
            userName.setText(TCUtils.getLimitString(mPushNickname, 10));
            // The viewer count only grows here: a count of 12 with viewer_count 30 becomes 30, and
            // 30 with viewer_count 12 stays 30.
            publisherMembernum = publisherMembernum > viewerCount ? publisherMembernum : viewerCount;
            txtUserNumber.setText("观众:" + publisherMembernum);
            guanchanText.setText("人气:" + renqi);
            fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal :
                    "福币: " + mFobiTotal);//设置当前愿力
            linThisRankList.setText(usertype == 11 ? "供养\n榜单" : "赞赏\n榜单");
            mSpecailGift.setSpecialData(specialGiftId, specialGiftProgress);
            txtCloseContent.setText(closeTag);
            handleRoomMsg(false, new TCSimpleUserInfo("", "", "", 0, 0, 0, 0, 0), new SimpleTIMInfo(content_desc));
            if (marqueeManager != null) {//设置气泡，跑马灯
                marqueeManager.setFubaoMarqueeControl(1, fubaoDesc);
                // A non-empty message shows as marquee type 2; an empty one sends type 3 with the
                // clear marker.
                marqueeManager.setFubaoMarqueeControl((TextUtils.isEmpty(message) ? 3 : 2), (TextUtils.isEmpty(message) ? "Marquee_Notice_Clear" : message));
            }
            setFuBaoIconAnim(is_fubao == 1);//设置传送动画
            memberInUtils.setMemberMinLevel(minlevel);
            // Mirrors the server's link-mic setting on the switch; onLinkMicAgree refuses guests
            // while it is off.
            imgLinkSwitch.setSelected((isLinkmic == 1));//设置连麦
            if (virtualHelper != null) {
                virtualHelper.setVirtualShow((is_showrobot == 1));
            }
            // 2 * 60 * 1000 = 120000 ms, so setLivePush runs once two minutes after the latest
            // successful info load; the 1000 ms ticks do nothing.
            if (verifyTimer != null) verifyTimer.cancel();
            verifyTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    if (livePushHelper != null)
                        livePushHelper.setLivePush(serverUserId, publisherLiveid);
                }
            }.start();
            livePushHelper.getUserList(appDefault.getUserData(), serverUserId);
        } else {
            // errCode 2 opens login under REQUEST_LOGIN; a successful login reloads the live info
            // in onActivityResult.
            if (errCode == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    @Override
    public void onViewDismiss(boolean show) {
        isPageCover = !show;
        setJumpScreen(show);
        if (show && livePushHelper != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
    }

    @Override
    public void onBackAnchorInfo(boolean isAnchor) {
        if (userInfoDialog != null && isLiveClose()) {
            userInfoDialog.show();
        }
    }

    @Override
    public void onSetWebView(String url) {
        setWebViewPage(false, "什么是愿力值", url,0, false);
    }

    @Override
    public void onWebItemListener(int type, int shareType, int shareId) {
        if (type == 1) {
            if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                liveShareDialog.intialize(this, 0);
                liveShareDialog.setShareData(0, shareType, shareId, false);
                liveShareDialog.show();
            }
            mLastClickTime = System.currentTimeMillis();
        } else if (type == 2) {
            if (livePushHelper != null) {
                livePushHelper.getDailyData();
            }
        }
    }

    @Override
    public void onJavaScriptShare(final int type, final int liveid, final String file_id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                liveShareDialog.setShareData(1, type, file_id, liveid, false);
                liveShareDialog.show();
            }
        });
    }

    @Override
    public void onJavaScriptRecharge() {
        Intent intent = new Intent(this, VoucherCenterPage.class);
        intent.putExtra("fromtype", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onLiveFieldGag(int action, int userId, String nickName, String identifier, int time) {
        if (action == 1) {//取消直播
            handleFiledControlMsg(getSimpleUserInfo(),
                    new SimpleTIMInfo(String.valueOf(userId), nickName, identifier, String.valueOf(time)));
        } else if (action == 2) {//取消禁言
            handleGagMember(true,getSimpleUserInfo(),
                    new SimpleTIMInfo(identifier, nickName, identifier, String.valueOf(time)));
        } else if (action == 3) {//登录
            if (appDefault.getUserData() == null) {
                startLoginRequest();
            } else {
                fieldGagDialog.dismiss();
            }
        }
    }

    @Override
    public void onLivePullBlack(int action, int userId, String nickName, String identifier, int time) {
        // The SimpleTIMInfo form with a trailing 1 is the blacklist form: onMemberGagCallback also
        // picks it when liveId is 0, the live id the blacklist confirmation in onUserInfoCallBack
        // passes.
        if (action == 2) {//取消黑名单
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(identifier, nickName, "", String.valueOf(time), 1));
        } else if (action == 3) {//登录
            if (appDefault.getUserData() == null) {
                startLoginRequest();
            } else {
                blackListDialog.dismiss();
            }
        }
    }

    //日常工作数据
    @Override
    public void onDailyCallback(int code, String text) {
        if (dailyText != null) {
            dailyText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            dailyText.setText(text);
        }
    }

    //直播分类回调
    @Override
    public void onLiveTypeCallback(int code, boolean updateText, int typeId, String typeName, List<WheelView.Item> list) {
        if (code == 0 && list != null && list.size() > 0) {
            if (updateText) {
                txtLiveKinds.setText(typeName);
                txtLiveKinds.setTag(typeId);
            }
            if (selectLiveKinds == null) {
                selectLiveKinds = new SelectEducationDialog(this, 3);
                selectLiveKinds.setOfferingsTitle("直播类型分类");
                selectLiveKinds.setOfferingsSubmit("确定");
                selectLiveKinds.setListData(list);
                selectLiveKinds.setSelectItemListener(new SelectEducationDialog.OnSelectItemListener() {
                    @Override
                    public void onSubmit(WheelView.Item item) {
                        if (item != null) {
                            txtLiveKinds.setText(item.getName());
                            txtLiveKinds.setTag(item.getTypeid());
                        }
                    }
                });
            }
        }
    }

    //单个禁言
    @Override
    public void onMemberGagCallback(TCChatEntity entity, int isShutup, int liveId) {
        // An open user card is updated first so its buttons match the new state; liveId 0 posts
        // the blacklist form of the message, any other id the gag form.
        if (userInfoDialog != null && userInfoDialog.isShowing()) {
            userInfoDialog.setShutupAndBlack(entity.getIdentifier(), liveId, isShutup);
        }
        if (liveId == 0) {
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(entity.getIdentifier(), entity.getNickName(), "", String.valueOf(isShutup), 1));
        } else {
            handleGagMember(true, getSimpleUserInfo(),
                    new SimpleTIMInfo(entity.getIdentifier(), entity.getNickName(), "", String.valueOf(isShutup)));
        }
    }

    //全员禁言
    @Override
    public void onGroupGagCallback(int status) {
        // Status 1 means the whole group is muted; the local message goes out after the flag is
        // stored, so the menu shown by handleGagGroup reads the new value.
        isGroupClose = status == 1;
        handleGagGroup(true, getSimpleUserInfo(), new SimpleTIMInfo(String.valueOf(status)));
    }

    //静音状态
    @Override
    public void onPushMuteCallback(boolean isMute) {
        // The flag is stored only while the pusher view exists, and the more-menu and pusher are
        // updated together so both show the same state.
        if (txcloudVideoView != null) {
            this.isMute = isMute;
            moreMenuDialog.setShowingData(isMute, isGroupClose);
            txcloudVideoView.setMute(this.isMute);
            if (this.isMute) {
                doToast("已关闭声音");
            } else {
                doToast("已开启声音");
            }
        }
    }

    @Override
    public void onPublisherCloseCallback(String text) {
        if (msgText != null) {
            msgText.setText(text);
        }
    }

    /**
     * Type 1, landscape, toggles the right-side controls, network speed and heart; any other type,
     * portrait, toggles only the bottom menu.
     */
    private void setRightViewShow(int type, boolean show) {
        if (type == 1) {
            closePushImage.setVisibility(show ? View.VISIBLE : View.GONE);
            networkText.setVisibility(show ? View.VISIBLE : View.GONE);
            rightMenuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            heartImage.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    //获取banner列表
    @Override
    public void onLiveBannersList(int code, String message, List<LiveRightMenu> list) {
        if (code == 0) {
            if (rightMenuLayout != null) {
                rightMenuLayout.removeAllViews();
                setRightMenuView(list);
            }
        } else {
            doToast(message);
        }
    }

    @Override
    public void onSpecialGift(String title, String giftName, String content, final int giftStatus) {
        standard2Dialog.setMessageTitle(title);
        standard2Dialog.setMessageContent(content);
        if (giftStatus == 0) {
            vSharePicture.setVisibility(View.GONE);
            standard2Dialog.setPositiveClick("关闭", null);
        } else {
            vSharePicture.setVisibility(View.VISIBLE);
            // Names longer than 7 characters get size 18 with a 3 dp top pad, shorter ones size 22
            // with none.
            if (giftName.length() > 7) {
                txtShareTitle.setTextSize(18);
                txtShareTitle.setPadding(0, DensityUtil.dp2px(this, 3), 0, 0);
            } else {
                txtShareTitle.setTextSize(22);
                txtShareTitle.setPadding(0, 0, 0, 0);
            }
            txtShareTitle.setText("【" + giftName + "】" + "吉祥");
            txtShareContent.setText("我是【" + TCUtils.getLimitString(mPushNickname, 10) + "】\n"
                    + "正在观禅APP讲解【" + liveName + "】\n"
                    + "欢迎十方善信前往聆听,共同精进");
            TCUtils.showCirclepicWithUrl(this, txtShareHeader,
                    appDefault.getUserData().getUserphoto(), R.drawable.head_photo_default);
            standard2Dialog.setPositiveClick(giftStatus == 2 ? "随喜分享" : "立即分享", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Share type 27 makes onShareCallback render vSharePicture into the shared
                    // image, so the card must still be visible when that callback runs; it is
                    // hidden there afterwards.
                    liveShareDialog.setShareData(1, 27, String.valueOf(mSpecailGift.getSpecialId()), publisherLiveid, false);
                    liveShareDialog.show();
                }
            });
            standard2Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    vSharePicture.setVisibility(View.GONE);
                    standard2Dialog.setOnDismissListener(null);
                }
            });
        }
        standard2Dialog.show();
    }

    @Override
    public void onRobotConfig(List<LiveRobot> robotList) {
        // Stored for the per-minute and join paths that pass it to virtualHelper; it stays null
        // until this callback arrives.
        this.robotList = robotList;
    }

    /**
     * Builds one view per banner: id 1 is the daily task entry, id 2 the fubao icon, anything else
     * an event image. Portrait uses the plain layouts, landscape the _land ones, and menuView ends
     * up holding the last view built.
     */
    private void setRightMenuView(List<LiveRightMenu> list) {
        if (list.size() <= 0) return;
        for (int i = 0; i < list.size(); i++) {
            final LiveRightMenu data = list.get(i);
            if (data.id == 1) {
                menuView = LayoutInflater.from(this).inflate(R.layout.menu_daily_view, null);
                dailyFrame = menuView.findViewById(R.id.dailyFrame);
                vDailyDoit = menuView.findViewById(R.id.vDailyDoit);
                dailyText = menuView.findViewById(R.id.dailyText);
                rightMenuLayout.addView(menuView);
                // The daily text is requested as soon as its view exists, since onDailyCallback
                // writes into dailyText.
                livePushHelper.getDailyData();
                dailyFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserData userData = appDefault.getUserData();
                        AppUtils.onUmengEvent(LivePublishActivity.this, "live_bodhisattva_line");
                        // The charity link is extended with phone type 2, the app version and the
                        // stored user's id and token, both empty when signed out.
                        setWebViewPage(true, charity_title, charity_link + "&phonetype=2&version=" + App.getVersionName() + "&userid=" + (userData == null ? "" : userData.getUserid()) + "&token=" + (userData != null ? userData.getToken() : ""), 0, false);
                    }
                });
            } else if (data.id == 2) {
                menuView = LayoutInflater.from(this).inflate(setScreenText.isSelected() ? R.layout.menu_fubao_view : R.layout.menu_fubao_view_land, null);
                fubaoIconImage = menuView.findViewById(R.id.fubaoIconImage);
                rightMenuLayout.addView(menuView);
                fubaoIconImage.setMyImageResource(R.drawable.image_fubao_live_icon1);
                fubaoIconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(LivePublishActivity.this, "live_each_child");
                        // Within the shared debounce, a running icon animation opens login and an
                        // idle icon opens the rules page; both then request the fubao status
                        // without a reset.
                        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                            if (fubaoIconImage != null && fubaoIconImage.isRunning()) {
                                startLoginRequest();
                            } else {
                                setWebViewPage(false, "福包规则", fubaorule_url, 0, false);
                            }
                            if (livePushHelper != null) {
                                livePushHelper.getFuBaoStatusData(publisherLiveid, false);
                            }
                        }
                        mLastClickTime = System.currentTimeMillis();
                    }
                });
            } else {
                menuView = LayoutInflater.from(this).inflate(setScreenText.isSelected() ? R.layout.menu_event_view : R.layout.menu_event_view_land, null);
                ImageView eventImage = menuView.findViewById(R.id.eventImage);
                rightMenuLayout.addView(menuView);
                setEventView(eventImage, data);
            }
        }
    }

    public void setEventView(ImageView eventImage, final LiveRightMenu data) {
        Glide.with(this).load(data.pic).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.item_base_transparent).into(eventImage);
        eventImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = data.url;
                // Only banners with isneedlogin 1 get the user id and token appended, both empty
                // when signed out.
                if (data.isneedlogin == 1) {
                    UserData userData = appDefault.getUserData();
                    url = data.url + "&userid=" + (userData == null ? "" : userData.getUserid())
                            + "&token=" + (userData != null ? userData.getToken() : "");
                }
                setWebViewPage(false, data.title, url, data.id, data.isshare == 1, data.banner_closed);
            }
        });
    }

    /**
     * Short form with a banner state of 0.
     */
    private void setWebViewPage(boolean isFullScreen, String title, String url, int id, boolean isShare) {
        setWebViewPage(isFullScreen, title, url, id, isShare, 0);
    }

    /**
     * A new web dialog is created on every call; landscape broadcasts are turned to portrait
     * before it opens.
     */
    private void setWebViewPage(boolean isFullScreen, String title, String url, int id, boolean isShare, int bannerState) {
        setJumpScreen();
        webViewDialog = new LiveWebViewDialog(this);
        webViewDialog.setOnLiveWebListener(this);
        webViewDialog.setWebData(isFullScreen, title, url, id, isShare, bannerState);
        webViewDialog.show();
    }

    private void startLoginRequest() {
        startActivity(new Intent(this, LoginPage.class));
    }

	/**
	 * Ends the broadcast and shows the summary. mSecond is copied before stopRecordAnimation
	 * resets it to 0, which is why the time shown is correct; the cleared publisher record stops
	 * the next launch from offering a resume.
	 */
	public void setPublisherClose() {
		isPageCover =true;
		closeFrame.setVisibility(View.VISIBLE);
		txcloudVideoView.pause();

		long currentSecond = mSecond;
		stopPublish();
		quitRoom();
		appDefault.savePublisherData("","","",-1,0);
		appDefault.setUserLive(false);
		stopRecordAnimation();
		closeAppImage.setBackgroundResource(R.drawable.ic_publisher_close_bg);
		if(livePushHelper!=null)livePushHelper.setPublisherCloseData(publisherLiveid);
		// Landscape broadcasts return to portrait for the summary panel.
		if(!setScreenText.isSelected())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A linked guest is released here without a mix request or kick message.
		if(tcLinkMicPlayView.mPending)tcLinkMicPlayView.release();


		totalText.setText("总福币:" + String.format(Locale.CHINA, "%d", mFobiTotal));
		txtCloseAnchorName.setText(TCUtils.getLimitString(mPushNickname, 10));
		TCUtils.showCirclepicWithUrl(this, imgCloseAnchorAvatar, mPushHeadPic, R.drawable.head_photo_default);
		// A negative member count shows as 0.
		membersText.setText(String.format(Locale.CHINA, "%d", publisherMembernum<0?0:publisherMembernum));
		timeText.setText(TCUtils.formattedTime(currentSecond));
		attentionText.setText(String.format(Locale.CHINA, "%d", mAttentionNum));
		attentionCloseText.setText(usertype==11?"善信人数":"关注人数");

		dismissAllDialog();
		if(divergeViewUtils !=null)divergeViewUtils.onDestroy();
		if(memberInUtils!=null)memberInUtils.onDestroy();

		if(marqueeManager!=null){
			marqueeManager.onDestroy();
			marqueeManager=null;
		}
		if(verifyTimer!=null)verifyTimer.cancel();
		if(stopubTimer!=null)stopubTimer.cancel();
		if (fubaoIconImage != null) fubaoIconImage.setMyImageResource(0);
	}

	/**
	 * Closes every dialog field this activity keeps, including ones never built, before the
	 * summary shows.
	 */
	public void dismissAllDialog(){
		AppUtils.dismissDialog(loadDialog);
		AppUtils.dismissDialog(selectLiveKinds);
		AppUtils.dismissDialog(moreMenuDialog);
		AppUtils.dismissDialog(admixtureDialog);
		AppUtils.dismissDialog(noticeDialog);
		AppUtils.dismissDialog(liveShareDialog);
		AppUtils.dismissDialog(fbSendDialog);
		AppUtils.dismissDialog(fbGivedDialog);
		AppUtils.dismissDialog(fbOpenDialog);
		AppUtils.dismissDialog(fbStatusDialog);
		AppUtils.dismissDialog(webViewDialog);
		AppUtils.dismissDialog(desireDialog);
		AppUtils.dismissDialog(rankingDialog);
		AppUtils.dismissDialog(fieldGagDialog);
		AppUtils.dismissDialog(blackListDialog);
		AppUtils.dismissDialog(linkDialog);
		AppUtils.dismissDialog(beautyDialog);
		AppUtils.dismissDialog(liveModeDialog);
		AppUtils.dismissDialog(userInfoDialog);
		AppUtils.dismissDialog(standardDialog);
		AppUtils.dismissDialog(standard2Dialog);
		AppUtils.dismissDialog(standard3Dialog);
		AppUtils.dismissDialog(standardNoticeDialog);
		AppUtils.dismissDialog(shareVideoDialog);
	}

	@Override
	public void onGetPusherUrlListener(int errCode, String message, final String groupId, final String pushUrl, String timestamp) {
		LogUtils.i("LivePublishActivity", "onGetPusherUrlListener errCode: " + errCode + " message: " + message);
		if(errCode == 0){
			mPushUrl = pushUrl;
			if(appDefault.getPublisherTimes()>0){
				mSecond = appDefault.getPublisherTimes();
			}
			// Publishing starts here only when downTimeText is no longer enabled; otherwise the
			// countdown's end starts it with this URL.
			if(!downTimeText.isEnabled()){
				startRecordAnimation();
				startPublish(true);
			}
		}else{
			if(this.getPushUrl <3){
				this.getPushUrl++;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())livePushHelper.getPusherUrl(publisherLiveid,groupId,publisherTitle,mPushHeadPic,mPushNickname,mPushHeadPic,publisherLocation);
					}
				},1000);
			}else{
				showErrorAndQuit(TextUtils.isEmpty(groupId)?"创建直播房间失败,Error:":"拉取直播推流地址失败,Error:");
			}
		}
	}

	@Override
	public void onLivePlayEvent(String playUrl, int event, Bundle bundle) {
		LogUtils.e("LivePublishActivity", "onLivePlayEvent event: "+event+" playUrl: " + playUrl);
		if (event < 0) {
			if (event == TXLiveConstants.PUSH_ERR_NET_DISCONNECT) {
				Message msg = new Message();
				msg.what = 3;
				// Shows 0 Kb/s at once while the network is down.
				msg.arg1 = 0;
				mHnadler.sendMessage(msg);

				doToast("网络中断，请重试...");
				if (stopubTimer != null) {
					stopubTimer.cancel();
					stopubTimer = null;
				}
				if (stopubTimer == null) {
					// 180000 ms in 5000 ms steps, about 36 ticks; each tick restarts the push when
					// the network is back. Push begin cancels it, and reaching the end asks the
					// anchor to close the broadcast.
					stopubTimer = new CountDownTimer(180000, 5000) {
						@Override
						public void onTick(long millisUntilFinished) {
							if (RegHelper.isNetwork(LivePublishActivity.this))
								startPublish(false);
						}

						@Override
						public void onFinish() {
							alertDialog.setMessage("网络连接失败，请重试...");
							alertDialog.setCancelable(false);
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setPublisherClose();
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}
					}.start();
				}
			} else if (event == TXLiveConstants.PUSH_ERR_OPEN_CAMERA_FAIL) {
				showErrorAndQuit("无法打开摄像头，需要摄像头权限");
			} else if (event == TXLiveConstants.PUSH_ERR_OPEN_MIC_FAIL) {
				showErrorAndQuit("无法打开麦克风，需要麦克风权限");
			} else {
				livePushHelper.changeLiveStatus(publisherLiveid, 1);
				alertDialog.setMessage("推流错误:" + event + "_" + bundle.getString(TXLiveConstants.EVT_MSG));
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPublisherClose();
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
		if (event == TXLiveConstants.PUSH_WARNING_HW_ACCELERATION_FAIL) {
			LogUtils.d("LivePublishActivity", "当前机型不支持视频硬编码");
			// Falls back from hardware encoding when the device reports it cannot use it.
			txcloudVideoView.setHardwareAcceleration();
		} else if (event == TXLiveConstants.PUSH_WARNING_RECONNECT) {
			LogUtils.d("LivePublishActivity", "网络断连, 已启动自动重连 (自动重连连续失败超过三次会放弃)");
			// isNet false keeps the speed display at 0 until the push begins again.
			isNet=false;

			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = 0;
			mHnadler.sendMessage(msg);
		}else if (event == TXLiveConstants.PUSH_WARNING_NET_BUSY) {
			doToast("您的网络不佳");
		}
		if (event == TXLiveConstants.PUSH_EVT_PUSH_BEGIN) {
			isNet=true;
			if (stopubTimer != null) {
				stopubTimer.cancel();
				stopubTimer = null;
			}
			// Push begin marks the live as running (status 0) and announces the anchor to the room
			// with the live id.
			livePushHelper.changeLiveStatus(publisherLiveid,0);
			lpChatRoomMgr.sendAnchorEnterMessage(getSimpleUserInfo(), String.valueOf(publisherLiveid));
		}
	}

	@Override
	public void onLivePlayNetStatus(String playUrl, Bundle bundle) {
		LogUtils.d("LivePublishActivity", "onLivePlayNetStatus netstatus:" + bundle.getInt("VIDEO_WIDTH")+":"+bundle.getInt("VIDEO_HEIGHT"));
		// count status reports without audio while the network is up
		if(bundle.getInt("AUDIO_BITRATE")==0&&RegHelper.isNetwork(this)){
			audioBirateCount++;
		}
		// The counter is not reset by reports that have audio, so the 60 need not be consecutive;
		// at 60 it returns to 0.
		if(audioBirateCount%60==0&&audioBirateCount!=0){
			audioBirateCount=0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				if(CheckPermission.getRecordState() != 1)EasyPermissions.requestPermissions(this,"请打开录音权限",RC_VIDEO_PERM,Manifest.permission.RECORD_AUDIO);
			}else startPublish(false);
		}

		// NET_SPEED divided by 8 is shown as Kb/s: 1200 gives 150, shown green since it is at
		// least 100; 640 gives 80, shown orange.
		int cspeed = (bundle.getInt("NET_SPEED")) / 8;
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = isNet?cspeed:0;
		mHnadler.sendMessage(msg);
	}

	/**
	 * EasyPermissions runs this after request RC_VIDEO_PERM is granted. Publishing restarts only if the
	 * record check now passes.
	 */
	@AfterPermissionGranted(RC_VIDEO_PERM)
	private void VideoTask() {
		if(CheckPermission.getRecordState()==1){
			startPublish(false);
			doToast("已打开录音权限");
		}else{
			doToast("请点击始终打开录音权限，否则无法直播...");
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// only the first denied permission decides the message
		Iterator<String> iterator = perms.iterator();
		// An empty list shows no toast.
		if (iterator.hasNext()) {
			if(iterator.next().contains("RECORD_AUDIO")) {
				doToast("打开录音权限失败");
				return;
			}
			doToast("请打开推流相关权限");
		}
	}

	/**
	 * Unlike the play listener's version, this kick first swaps windows when the guest is large,
	 * then clears the mix, tells the guest, releases the view and restores quality 1.
	 */
	@Override
	public void onKickOutLinkMicMember(int type, String message) {
		if (type == TCLivePublishListenerImpl.LINKMIC_KICKOUT) {
			if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
				switchPlayView();
			}
			livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
					!setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);
			lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
					new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "主播已结束连麦"));
			tcLinkMicPlayView.release();
			txcloudVideoView.setVideoQuality(1, false, false);
		}
	}

	@Override
	public void onSwitchPlay(boolean isSwitch, TXCloudVideoView view) {
		switchPlayView();
	}

    /**
     * 群消息分发
     */
    @Override
    public void onLPReceiveMsg(int type, TCSimpleUserInfo userInfo, SimpleTIMInfo simpleInfo) {
        switch (type) {
            case 1:         //文本信息
                handleTextMsg(userInfo, simpleInfo);
                break;
            case 2:          //用户进入房间
                handleMemberJoinMsg(userInfo);
                break;
            case 3:          //用户离开房间
                handleMemberQuitMsg(userInfo);
                break;
            case 4:               //点赞
                handlePraiseMsg(userInfo);
                break;
            case 6:                 //用户礼物
                // Gift messages are turned into chat entities before handleGiftMsg, which uses the
                // entity's gift type, price and count.
                handleGiftMsg(userInfo, lpChatRoomMgr.getChatMsgEntity(6, false, false, userInfo, simpleInfo));
                break;
            case 7:               //关注主播
                handleAttentionMsg(userInfo);
                break;
            case 29:         //取消关注主播
                handleCancelAttentionMsg(userInfo);
                break;
            case 8:               //群禁言
                handleGagGroup(false, userInfo, simpleInfo);
                break;
            case 9:        //个人禁言
                handleGagMember(false, userInfo, simpleInfo);
                break;
            case 10:           //分享房间
                handleShareMsg(userInfo);
                break;
            case 13:     //点赞
                handleLikePraiseMsg(userInfo);
                break;
            case 15:             //后台返回的观众人数
                handleRoomMember(simpleInfo);
                break;
            case 14:              //后台返回的系统消息
                handleRoomMsg(false, userInfo, simpleInfo);
                break;

            case 18:              //福报系统消息
                handleFuBaoSystemMsg(userInfo, lpChatRoomMgr.getChatMsgEntity(18, false, true, userInfo, simpleInfo));
                break;
            case 19:             //福报发送成功
                handleFuBaoMemberMsg(false, userInfo, simpleInfo);
                break;
            case 20:              //福报群发消息
                handleFuBaoMemberGetMsg(false, userInfo, simpleInfo);
                break;
            case 21:           //福报状态更新
                setFuBaoIconAnim(false);
                break;
            case 22:           //福报跑马灯
                if (null != marqueeManager) {
                    // Type 22 replaces marquee slot 1, the fubao line; type 23 shows a notice when
                    // chatStatus is 1 and clears it otherwise.
                    marqueeManager.setFubaoMarqueeControl(1, simpleInfo.chatMsg);
                }
                break;
            case 23:           //公告跑马灯
                if (null != marqueeManager) {
                    if (simpleInfo.chatStatus == 1) {
                        marqueeManager.setFubaoMarqueeControl(2, simpleInfo.chatNotice);
                    } else {
                        marqueeManager.setFubaoMarqueeControl(3, "Marquee_Notice_Clear");
                    }
                }
                break;
            case 26:                //通道禁言
                handleRoomMuteMsg(userInfo, simpleInfo);
                break;
            case 25:              //连麦交互提示消息
                handleRoomPromptMsg(userInfo, simpleInfo);
                break;
            case 27: {            //特殊礼物进度
                // A special-gift progress message adds its 愿力 increment to the total, replaces the
                // close text when it carries a tag, and moves the progress bar.
                int giftId = simpleInfo.chatEntity.getGiftId();
                mYuanLiTotal += simpleInfo.chatEntity.getYuanliAdd();
                fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
                if (!TextUtils.isEmpty(simpleInfo.chatEntity.getSpecialgift_tag())) {
                    txtCloseContent.setText(simpleInfo.chatEntity.getSpecialgift_tag());
                }
                if (null != mSpecailGift) {
                    mSpecailGift.setSpecialData(giftId, simpleInfo.chatEntity.getJindu());
                }
                break;
            }
            case 10004:    //加入连麦的消息（有人进入连麦）
                handleJoinLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10006:    //踢出连麦
                handleKickOutLinkMicMsg(userInfo, simpleInfo);
                break;

            case 10001:             //请求连麦
                handleRequestLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10002:              //接受连麦
                handleAcceptLinkMicMsg(userInfo, simpleInfo);
                break;
            case 10003:              //拒绝连麦
                handleRejectLinkMicMsg(userInfo, simpleInfo);
                break;

            case 10005:              //退出连麦
                handleExitLinkMicMsg(userInfo, simpleInfo);
                break;
        }

    }

    /**
     * 工具发表公告
     */
    @Override
    public void onNoticeCallback(UserData userData, String roomNotice) {
        if (TextUtils.isEmpty(roomNotice)) {
            marqueeManager.setFubaoMarqueeControl(3, "Marquee_Notice_Clear");
            lpChatRoomMgr.sendNoticeMessage(getSimpleUserInfo(), 0, "");
        } else {
            hideKeyboard();
            marqueeManager.setFubaoMarqueeControl(2, roomNotice);
            lpChatRoomMgr.sendNoticeMessage(getSimpleUserInfo(), 1, roomNotice);

        }
    }

    /**
     * 消息发表
     */
    private void sendMsgData() {
        String sendMsg = inputMsgEdit.getText().toString().trim();          //消息类容
        if (TextUtils.isEmpty(sendMsg)) {
            doToast("请输入内容");
            return;
        }

        // A chat message may hold 100 characters; a notice is checked in onClick, which never
        // comes here with one. Any other label skips the length check.
        if (sendTxet.getText().toString().equals("发送")) {
            if (sendMsg.length() > 100) {
                doToast("消息长度不能超过100个字符");
                return;
            }
        }
        hideKeyboard();
        inputMsgEdit.setText("");

        CensusLoader.getInstance().setAppCensusData(13, String.valueOf(serverUserId), publisherLiveid);                  /***推流消息---13***/
        CensusLoader.getInstance().setMsgLiveData(publisherLiveid, publisherGroupid, serverUserId, mPushUsername, sendMsg);/***房间发布的消息***/

        TCChatEntity bean = lpChatRoomMgr.getChatMsgEntity(1, true, true, getSimpleUserInfo(), new SimpleTIMInfo(sendMsg));
        bean.setSenderName("我");
        notifyMsg(bean);
    }

    /**
     * 文本消息
     */
    public void handleTextMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleInfo) {
        // Incoming text becomes a type-1 entity marked as not local.
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(1, false, false, userInfo, simpleInfo));
    }

    /**
     * 成员进入
     */
    @Override
    public void onMemberEnterListener(TCChatEntity bean, int onlineNumber) {
        if (null != memberInUtils) {
            memberInUtils.addMemberComein(bean);
        }
        publisherMembernum = onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
        notifyMsg(bean);
    }

    /**
     * 虚位以待---模拟用户进入
     */
    @Override
    public void onVirtualEnterListener(TCSimpleUserInfo userInfo, TCChatEntity lcInfo, int onlineNumber) {
        publisherMembernum += onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
        notifyMsg(lcInfo);

        UserData user = appDefault.getUserData();
        livePushHelper.enterGroup(lcInfo.getIdentifier(), user.getUsername(), publisherGroupid, lcInfo.getNickName(), lcInfo.getHeadpic(), 0, publisherLiveid);
        lpChatRoomMgr.sendMemberEnterMessage(userInfo);
    }

    @Override
    public void onMemberExitListener(TCSimpleUserInfo userInfo, TCChatEntity bean, int onlineNumber) {
        this.publisherMembernum = onlineNumber;
        Message msg = new Message();
        msg.what = 1;
        mHnadler.sendMessage(msg);
    }

    /**
     * Real joins are passed to virtualHelper with the current count and robot list.
     */
    public void handleMemberJoinMsg(TCSimpleUserInfo userInfo) {
        if (null != virtualHelper) {
            virtualHelper.setMemberEnter(userInfo, publisherMembernum, robotList);
        }
    }

    /**
     * A departing user is removed from an open link-mic list before virtualHelper hears of it.
     */
    public void handleMemberQuitMsg(TCSimpleUserInfo userInfo) {
        if (linkDialog != null && linkDialog.isShowing()) {
            linkDialog.deleteUserInfo(userInfo.userid);
        }
        if (null != virtualHelper) {
            virtualHelper.setMemberExit(userInfo, publisherMembernum);
        }
    }

    /**
     * Incoming praise adds a flare only when getFrequeControl allows it and nothing covers the
     * view; handleLikePraiseMsg applies the same rule.
     */
    public void handlePraiseMsg(TCSimpleUserInfo userInfo) {
        if (null != getFrequeControl && getFrequeControl.canTrigger()) {
            if (null != divergeViewUtils && !isPageCover) {
                divergeViewUtils.addFlar();
            }
        }
    }

    public void handleLikePraiseMsg(TCSimpleUserInfo userInfo) {
        if (null != getFrequeControl && getFrequeControl.canTrigger()) {
            if (null != divergeViewUtils && !isPageCover) {
                divergeViewUtils.addFlar();
            }
        }
    }

    /**
     * Gift type 2 adds 愿力 only and skips the chat list; every other type adds price times count to
     * 福币 and posts a chat line. Example: price 10 and count 3 add 30. Both kinds show the gift bar
     * and may play the big animation.
     */
    public void handleGiftMsg(TCSimpleUserInfo userInfo, TCChatEntity bean) {
        if (bean.getGiftType() == 2) {//愿力
            mYuanLiTotal += bean.getGiftYuanliNum() * bean.getGiftNumber();
        } else {//福币
            mFobiTotal += bean.getGiftPrice() * bean.getGiftNumber();
            notifyMsg(bean);
        }
        fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
        giftviewLayout.showGiftData(this, userInfo, bean);
        showFlashView(bean);
    }

    public void handleAttentionMsg(TCSimpleUserInfo userInfo) {
        // Each follow adds one, and the popularity label then shows the follower count until a
        // room-count message rewrites it.
        this.mAttentionNum++;
        if (null != guanchanText) {
            guanchanText.setText("人气:" + mAttentionNum);
        }
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(7, false, false, userInfo, null));
    }

    public void handleCancelAttentionMsg(TCSimpleUserInfo userInfo) {
        this.mAttentionNum--;
        if (null != guanchanText) {
            guanchanText.setText("人气:" + mAttentionNum);
        }
    }

    public void handleGagGroup(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        // Remote gag messages do not change isGroupClose here; the menu is refreshed with the
        // stored flags.
        if (null != moreMenuDialog) {
            moreMenuDialog.setShowingData(isMute, isGroupClose);
        }
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(8, isLocal, true, userInfo, timInfo));
    }

    public void handleGagMember(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(9, isLocal, true, userInfo, timInfo));
    }

    public void handleShareMsg(TCSimpleUserInfo userInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(10, false, false, userInfo, null));
    }

    public void handleRoomMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(14, isLocal, true, userInfo, timInfo));
    }

    /**
     * Room counts only grow the viewer, 福币 and 愿力 totals: a viewerCount of 50 when 80 is shown
     * leaves 80. Popularity is always replaced. A malformed payload is logged and ignored.
     */
    public void handleRoomMember(SimpleTIMInfo timInfo) {
        try {
            JSONObject ladyObject = new JSONObject(timInfo.chatMsg);

            int amountCount = RegHelper.getJSONInt(ladyObject, "amountCount");               //福币数
            int viewerCount = RegHelper.getJSONInt(ladyObject, "viewerCount");               //在线人数
            int yuanlizhi = RegHelper.getJSONInt(ladyObject, "yuanlizhi");                  //愿力值
            int renqizhi = RegHelper.getJSONInt(ladyObject, "renqizhi");                     //人气值

            if (viewerCount > publisherMembernum) {
                publisherMembernum = viewerCount;
                txtUserNumber.setText("观众:" + publisherMembernum);
            }

            if (amountCount > mFobiTotal) {
                this.mFobiTotal = amountCount;
            }

            if (yuanlizhi > mYuanLiTotal) {
                this.mYuanLiTotal = yuanlizhi;
            }
            fobiText.setText(usertype == 11 ? "愿力: " + mYuanLiTotal : "福币: " + mFobiTotal);
            if (null != guanchanText) {
                guanchanText.setText("人气:" + renqizhi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleFiledControlMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(17, true, true, userInfo, timInfo));
    }

    /**
     * 福报系统消息
     */
    private void handleFuBaoSystemMsg(TCSimpleUserInfo userInfo, TCChatEntity bean) {
        setFuBaoIconAnim(true);
        if (null != livePushHelper) {
            livePushHelper.getFuBaoStatusData(publisherLiveid, true);
        }

        notifyMsg(bean);
        giftviewLayout.showGiftData(this, userInfo, bean);
    }

    private void handleFuBaoMemberMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        setFuBaoIconAnim(true);
        if (null != livePushHelper) {
            livePushHelper.getFuBaoStatusData(publisherLiveid, true);
        }
        TCChatEntity entity = lpChatRoomMgr.getChatMsgEntity(19, isLocal, true, userInfo, timInfo);
        notifyMsg(entity);
        giftviewLayout.showGiftData(this, userInfo, entity);
    }

    private void handleFuBaoMemberGetMsg(boolean isLocal, TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(20, isLocal, true, userInfo, timInfo));
    }

    /**
     * 处理观众加入连麦的消息
     */
    private void handleJoinLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        if (!userInfo.userid.equals(tcLinkMicPlayView.mUserID)) {
            //主播已收到同意其他用户的连麦通知，则拒绝其他用户连麦
            lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                    new SimpleTIMInfo("", userInfo.userid, "主播已取消连麦"));
            return;
        }
        if (TextUtils.isEmpty(userInfo.sliveid)) {
            tcLinkMicPlayView.release();
            lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                    new SimpleTIMInfo("", userInfo.userid, "用户获取连麦信息失败，请重试"));
        } else {
            tcLinkMicPlayView.initLinkMicView();
            // mPending is set before playing, so stream errors from here on go through the play
            // listener's end-link path.
            tcLinkMicPlayView.mPending = true;
            tcLinkMicPlayView.setLinkMicStatu();
            if (tcLinkMicPlayView.startPlay(timInfo.chatLinkUrl) == 0) {
                txcloudVideoView.setVideoQuality(4, false, false);
                livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                        !setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0, userInfo.sliveid, userInfo.nickname);
            } else {
                doToast("连麦观众视频播放错误，结束连麦");
                if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                    switchPlayView();
                }
                lpChatRoomMgr.sendKickOutLinkMicMessage(getSimpleUserInfo(),
                        new SimpleTIMInfo("", tcLinkMicPlayView.mUserID, "连麦观众视频播放错误，结束连麦"));
                tcLinkMicPlayView.release();
            }
        }
    }

    /**
     * Exit messages from anyone but the current guest are ignored. A joined guest has the windows
     * restored, the mix cleared and quality put back; the view is released in every case.
     */
    private void handleExitLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        if (!userInfo.userid.equals(tcLinkMicPlayView.mUserID)) {
            //被拒绝者不是当前正与主播连麦的用户则return
            return;
        }
        doToast(timInfo.reason);
        if (tcLinkMicPlayView.mPending) {
            if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                switchPlayView();
            }
            livePushHelper.setLiveMixStreamLinkMic(serverUserId, publisherLiveid, tcLinkMicPlayView.mServerUserID,
                    !setScreenText.isSelected() ? 1 : 0, tcLinkMicPlayView.isEnablePureAudioPush() ? 1 : 0);
            txcloudVideoView.setVideoQuality(1, false, false);
        }
        tcLinkMicPlayView.release();
    }

    public void handleRoomPromptMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(25, false, false, userInfo, timInfo));
    }

    /**
     * Only chatStatus 0 acts: it records unmuted and asks the server to unmute. Any other status
     * is ignored.
     */
    public void handleRoomMuteMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo timInfo) {
        boolean ischat = timInfo.chatStatus != 0;
        if (!ischat) {
            if (null != txcloudVideoView) {
                isMute = ischat;
                AppUtils.onUmengEvent(LivePublishActivity.this, "push_system_mute", "mute", ischat ? "关闭声音" : "开启声音");
                if (null != livePushHelper) {
                    livePushHelper.setPushMute(App.getApplication().getUserData(), publisherLiveid, isMute);
                }
            }
        }
    }

    /**
     * Null entities are dropped. The rest are posted to the main looper, where the list is trimmed
     * and the entity appended.
     */
    private void notifyMsg(final TCChatEntity entity) {
        if (entity == null) return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Past 1000 entries, the oldest are removed down to 900: at 1001, 101 are removed.
                if (mChatMsgArray.size() > 1000) {//超过上限时裁剪到900条
                    while (mChatMsgArray.size() > 900) {
                        mChatMsgArray.remove(0);
                    }
                }
                //连续两条类型为2的消息只保留最新的一条
                if (mChatMsgArray.size() > 1) {
                    TCChatEntity tmpEntity = mChatMsgArray.get(mChatMsgArray.size() - 1);
                    // With more than one entry present, a type-2 entry replaces a type-2 last
                    // entry, so a run of them keeps only the newest.
                    if (entity.getType() == 2 && entity.getType() == tmpEntity.getType()) {
                        mChatMsgArray.remove(tmpEntity);
                    }
                }
                mChatMsgArray.add(entity);

                if (mChatMsgAdapter != null) {
                    mChatMsgAdapter.notifyItemChanged(entity);
                }
            }
        });
    }

    /**
     * Entities with gift animation 0 never play; an entity with no matching animation object is
     * skipped as well.
     */
    private void showFlashView(TCChatEntity entity) {
        if (entity.getGiftAnim() == 0) return;
        GiftAnimObject animObject = GiftUtils.getGiftSvgaName(this, entity, !setScreenText.isSelected() ? 1 : 0, appDefault);
        if (null == animObject) return;
        bigGiftShowManager.addGiftWay(bigGiftAnimMenu, animObject);
    }

    /**
     * Accepting needs the link switch on. The guest's ids and audio-only flag go onto the guest
     * view, which shows loading, and the accept message goes out; the timeout runnable then ends
     * an attempt whose stream never joined.
     */
    @Override
    public void onLinkMicAgree(String serverUserID, String userID, String liveID, String userName, String avatar, int pureAudio) {
        if (!imgLinkSwitch.isSelected()) {
            doToast("主播没开启连麦权限...");
            return;
        }
        //开始处理连麦
        tcLinkMicPlayView.mServerUserID = serverUserID;
        tcLinkMicPlayView.mUserID = userID;
        tcLinkMicPlayView.setEnablePureAudioPush(pureAudio == 1);
        tcLinkMicPlayView.startLoading(liveID, userName, avatar);
        tcLinkMicPlayView.setLinkMicPlayListener(itcLivePlayListener);
        lpChatRoomMgr.sendAcceptLinkMicMessage(getSimpleUserInfo(), new SimpleTIMInfo("", userID, ""));
        //超时仍未开始连麦则结束连麦
        tcLinkMicPlayView.setTimeOutRunnable(new Runnable() {
            @Override
            public void run() {
                // An empty user id means the attempt was already released, so the timeout does
                // nothing; a joined guest has mPending set and is left alone.
                if (TextUtils.isEmpty(tcLinkMicPlayView.mUserID)) {
                    return;
                }
                if (!tcLinkMicPlayView.mPending) {
                    if (tcLinkMicPlayView.getLayoutParams().width > txcloudVideoView.getLayoutParams().width) {
                        switchPlayView();
                    }
                    tcLinkMicPlayView.release();
                    doToast("对方无应答");
                }
            }
        });
    }

    /**
     * Swaps the two video windows' layout params and reorders them so the large window sits below
     * the overlay, the small one above it, and the close panel on top in both branches.
     */
    public void switchPlayView() {
        FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) tcLinkMicPlayView.getLayoutParams();
        FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) txcloudVideoView.getLayoutParams();
        if (p1.width > p2.width) {
            //连麦view为大窗口时，与主播view交换布局
            tcLinkMicPlayView.setLinkParams(p2);
            txcloudVideoView.setLinkParams(p1);
            //调整各布局的层级
            txcloudVideoView.bringToFront();
            containerFrame.bringToFront();
            tcLinkMicPlayView.bringToFront();
            closeFrame.bringToFront();
        } else {
            //交换布局并调整各布局的层级
            tcLinkMicPlayView.setLinkParams(p2);
            txcloudVideoView.setLinkParams(p1);
            tcLinkMicPlayView.bringToFront();
            containerFrame.bringToFront();
            txcloudVideoView.bringToFront();
            closeFrame.bringToFront();
        }
    }

    //弹出弹幕键盘
    private void showMsgInput() {
        inputMsgFrame.requestFocus();
        //弹出键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    //隐藏键盘
    private void hideKeyboard() {
        if (inputMsgEdit != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void shareLiveVedioOrShot(String title, String desc, String thumbUrl, String pageUrl, SHARE_MEDIA platform, String webpage, String pic) {

        if (!TextUtils.isEmpty(webpage)) {
            shareType = 19;
            UMWeb web = new UMWeb(pageUrl);
            web.setTitle(title);//标题
            web.setThumb(new UMImage(this, thumbUrl));  //缩略图
            web.setDescription(desc);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(web)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else if (!TextUtils.isEmpty(pic)) {
            shareType = 20;
            UMImage umImage = new UMImage(this, pageUrl);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(desc);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else {
            doToast("分享数据错误，请重试..");
        }
    }

    @Override
    public void onShareCallback(int shareType, int shareLiveid, String shareFile_id, boolean isWeb, SHARE_MEDIA platform, String title, String content, String picture, String pageURL, String dataInfo) {
        this.shareType = shareType;
        this.shareLiveid = shareLiveid;
        this.shareFile_id = shareFile_id;
        if (isWeb) {
            if (shareFubao && null != livePushHelper) {
                livePushHelper.getFuBaoStatusData(this.publisherLiveid, true);
            } else {
                doToast(dataInfo);
            }
        } else if (shareType == 27) {
            Bitmap shareBitmap = PictureUtil.getBitmapByView(vSharePicture);
            UMImage umImage = new UMImage(this, shareBitmap);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(content);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
            vSharePicture.setVisibility(View.GONE);
        } else if (pageURL.endsWith(".jpg") || pageURL.endsWith(".png")) {
            UMImage umImage = new UMImage(this, pageURL);
            umImage.setTitle(title);//标题
            umImage.setThumb(umImage);  //缩略图
            umImage.setDescription(content);//描述
            new ShareAction(this)
                    .withText(title)
                    .withMedia(umImage)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        } else {
            UMWeb web = new UMWeb(pageURL);
            web.setTitle(title);//标题
            UMImage thumb;
            if (TextUtils.isEmpty(picture)) {
                thumb = new UMImage(this, R.mipmap.ic_launcher);  //缩略图
            } else {
                thumb = new UMImage(this, picture);  //缩略图
            }
            web.setThumb(thumb);
            web.setDescription(content);//描述
            new ShareAction(this)
                    .withMedia(thumb)
                    .withMedia(web)
                    .setPlatform(platform)
                    .setCallback(umShareListener)
                    .share();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");

        // A true login extra under REQUEST_LOGIN reloads live info. Under REQUEST_APP_LOGIN,
        // success rejoins the group and restarts the push; failure closes or finishes as in
        // onReceiveAppExit and clears the stored user.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("login", false)) {
                if (null != livePushHelper) {
                    livePushHelper.getInfoData(publisherLiveid);
                }
            }
        } else if (requestCode == REQUEST_APP_LOGIN && resultCode == RESULT_OK) {
            if (data != null) {
                boolean dataIntent = data.getBooleanExtra("login", false);
                if (dataIntent) {
                    setGroupJoin();
                    startPublish(false);
                } else {
                    if (findViewById(R.id.setLiveLayout).getVisibility() == View.GONE) {
                        setPublisherClose();
                    } else {
                        finish();
                    }
                    appDefault.setUserData(null);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the icon's frame animation only when stopped, and resets it to the still image only
     * when running, so repeated calls change nothing.
     */
    private void setFuBaoIconAnim(boolean anim) {
        if (anim) {
            if (null != fubaoIconImage && !fubaoIconImage.isRunning()) {
                fubaoIconImage.setFrameAnimation();
            }
        } else {
            if (null != fubaoIconImage && fubaoIconImage.isRunning()) {
                fubaoIconImage.setMyImageResource(R.drawable.image_fubao_live_icon1);
            }
        }
    }

    @Override
    public void onFuBaoStatusCallback(int status, int count, String timeinfo, String webpage, boolean isReset) {
        if (!isPageCover && animationController.isViewShow()) {
            if (status == 0) {
                setFubaoOpen();
            } else if (status == 1) {
                setFuBaoIconAnim(false);
                if (!isReset) {
                    setWebViewPage(false, "福包规则", webpage, 0, false);
                }
            } else if (status == 2 || status == 3) {
                setFubaoShare(count, timeinfo);
            }
        }
    }

    @Override
    public void onLiveFBDismiss(boolean isAction) {
        isPageCover = !isAction;
        setJumpScreen(isAction);
    }

    @Override
    public void onLiveFBSendListener(int status, UserData userInfo, TCChatEntity tcChatEntity) {
        if (status == 0) {
            handleFuBaoMemberMsg(true, getSimpleUserInfo(), new SimpleTIMInfo(tcChatEntity));
        } else if (status == 2) {
            startLoginRequest();
        } else if (status == 3) {
            Intent intent = new Intent(this, VoucherCenterPage.class);
            intent.putExtra("fromtype", 1);
            startActivity(intent);
        }
    }

    /**
     * 发送福包按钮
     */
    private void setFubaoSend() {
        if (null == fbSendDialog || fbSendDialog.isShowing())
            return;
        if (appDefault.getUserData() == null) {
            startLoginRequest();
            return;
        }
        setJumpScreen();
        fbSendDialog.setFBSendData(appDefault.getUserData(), serverUserId, publisherLiveid);
        fbSendDialog.show();
    }

    /**
     * 福包分享点击回调，1秒内的重复点击不再弹出分享框
     */
    @Override
    public void onLiveFBGivedListener(int count, String timeinfo) {
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            liveShareDialog.setShareData(1, count, true);
            liveShareDialog.show();
        }
        mLastClickTime = System.currentTimeMillis();
    }

    /**
     * Skipped while the dialog is already showing, so repeated status replies do not reset its
     * data.
     */
    public void setFubaoShare(int count, String timeinfo) {
        if (null == fbGivedDialog || fbGivedDialog.isShowing())
            return;
        fbGivedDialog.setGivedData(count, timeinfo);
        fbGivedDialog.show();
    }

    @Override
    public void onLiveFBOpenListener() {
        if (null != livePushHelper) {
            livePushHelper.getFuBaoOpenData(publisherLiveid);
        }
    }

    /**
     * EasyPermissions calls this again after request RC_SAVE_FILE is granted, so the request code here
     * must match the one in requestPermissions. Once storage is granted it enters record mode: the
     * live controls hide and the record panel shows.
     */
    @AfterPermissionGranted(RC_SAVE_FILE)
    public void saveFilePermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            isViewCovered = true;//进入录屏界面
            containerFrame.setVisibility(View.GONE);
            closePushImage.setVisibility(View.GONE);
            vRecordContent.setVisibility(View.VISIBLE);
            txtRecordStatu.setText("长按开始录制");
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    "请打开本地存储权限",
                    RC_SAVE_FILE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * The open dialog replaces the share prompt and is shown only when not already up.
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

    @Override
    public void onUserInfoCallBack(int status, final TCChatEntity entity, final int user_id, final int isshuffup) {
        final UserData user = App.getApplication().getUserData();
        switch (status) {
            case 2://消息
                if (isLiveClose()) {
                    if (messageDialog == null) {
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

    @Override
    public void onDismiss(boolean dismiss) {
        onViewDismiss(dismiss);
    }

    @Override
    public void onJavaScriptLogin() {//JavaScript回调方法

    }

    /**
     * Opening form: turns a landscape broadcast to portrait and hides the keyboard listener
     * meanwhile.
     */
    public void setJumpScreen() {
        setJumpScreen(true, false);
    }

    /**
     * Closing form: isOpen true returns to landscape only if the broadcast is landscape and the
     * screen is now portrait.
     */
    public void setJumpScreen(boolean isOpen) {
        setJumpScreen(false, isOpen);
    }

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
     * True while the close summary is not showing, and also before it has been bound.
     */
    public boolean isLiveClose() {
        return closeFrame == null || closeFrame.getVisibility() != View.VISIBLE;
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive;
     * messages arriving after it is gone are dropped.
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
                            // 100 Kb/s or more shows green, less shows orange.
                            activity.networkText.setTextColor(netData >= 100 ? 0xFF0DBC18 : 0xFFFF7700);
                            activity.networkText.setText(netData + "Kb/s");
                        }
                        break;
                    case 2:
                        // Virtual visitors are added at 10 seconds past each minute (70, 130), the
                        // user list refreshes on each full minute (60, 120), and flares are added
                        // on each of the first 20 seconds of every five minutes (0 to 19, 300 to
                        // 319) while nothing covers the view.
                        if (activity.virtualHelper != null && activity.mSecond % 60 == 10) {
                            activity.virtualHelper.setMinuteEnter(activity.mSecond, activity.publisherMembernum, activity.robotList);
                        }
                        if (activity.livePushHelper != null && activity.mSecond % 60 == 0) {
                            activity.livePushHelper.getUserList(activity.appDefault.getUserData(), activity.serverUserId);
                        }
                        if (activity.divergeViewUtils != null && !activity.isPageCover) {//背景是否暂停闪动
                            if (activity.mSecond % (5 * 60) < 20)
                                activity.divergeViewUtils.addFlar();
                        }
                        // Once mSecond reaches hxbtime the dedication button appears, only if
                        // still hidden and unused.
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
            super.handleMessage(msg);
        }
    }

    /**
     * These four handlers do nothing, so link request, accept, reject and kick messages change
     * nothing in this activity.
     */
    private void handleRequestLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleAcceptLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleRejectLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    private void handleKickOutLinkMicMsg(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTimMsg) {

    }

    /**
     * Send results and group deletions are not acted on here.
     */
    @Override
    public void onLPSendMsgCallback(int state, V2TIMMessage timMessage) {

    }

    @Override
    public void onLPGroupDelete(String groupId) {
    }
}
