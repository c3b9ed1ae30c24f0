package com.tellaro.buddhas.tencent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.tellaro.buddhas.dialog.Standard2Dialog;
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLinkMicPublishView;
import com.tellaro.buddhas.tencent.linkmic.TCLivePublishListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCFrequeControl;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.tencent.logic.UserListAdapter;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.BigGiftShowManager;
import com.tellaro.buddhas.utils.DivergeViewUtils;
import com.tellaro.buddhas.utils.MarqueeManager;
import com.tellaro.buddhas.utils.MemberInUtils;
import com.tellaro.buddhas.widget.GiftBarAdapter;
import com.tellaro.buddhas.widget.GiftViewLayout;
import com.tellaro.buddhas.widget.MyCountTimer;
import com.tellaro.buddhas.widget.hipraiseamination.HiPraiseAnimationView;
import com.opensource.svgaplayer.SVGAImageView;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * This screen publishes a live stream. It acts as the single listener for the push helper, the
 * chat room, the location helper and every dialog it opens.
 */
public class LivePublishActivity extends BaseActivity implements TCLivePublishListenerImpl.ITCLivePlayListener, View.OnClickListener, TCLocationHelper.OnLocationListener,
        LivePushHelper.OnLivePushListener, LiveModeDialog.OnLiveModeCallBack, LiveBeautyDialog.OnLiveBeautyCallBack,
        OnLPChatRoomListener,
        LPChatMsgListAdapter.ItemOnClickListener, LiveMoreMenuDialog.OnLiveMenuListener, LiveShareDialog.OnLiveShareListener,
        LiveFBSendDialog.OnLiveFBSendListener, LiveFBGivedDialog.OnLiveFBGivedListener, LiveFBOpenDialog.OnLiveFBOpenListener,
        LiveFBStatusDialog.OnLiveFBStatusListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener, IssuanceNoticeDialog.OnNoticeIssuanceListener,
        VirtualHelper.OnVirtualListener, LiveWebViewDialog.OnLiveWebListener, LiveDesireDialog.OnLiveRankingListener,
        LiveRankingDialog1.OnLiveRankingListener, LiveFieldGagDialog.OnLiveFieldGagListener, LinkMicListDialog.OnLickMicAgreeListener,
        EasyPermissions.PermissionCallbacks, LiveBlackListDialog.OnLiveBlackListener, UserInfoDialog.OnUserInfoCallBack,
        MessageDialog.OnLiveMessageListener, ShareVideoDialog.OnShareLiveVedioOrShot {

    /**
     * This value is passed to txcloudVideoView.initData together with the screen-mode flag.
     */
    int publisherDefinition;
    TCLinkMicPublishView txcloudVideoView = null;

    TextView setScreenText = null;
    FrameLayout rootFrame = null;
    FrameLayout containerFrame = null;
    RelativeLayout viewLayout = null;
    SVGAImageView svgaImageView = null;
    GiftViewLayout giftviewLayout = null;
    LinearLayout memberLayout = null;
    LinearLayout marqueeLayout = null;
    RecyclerView msgListview = null;
    RecyclerView rvUserList = null;
    RelativeLayout praiseLayout = null;
    TextView unreadMsgText = null;
    ImageView heartImage = null;

    LinearLayout userLayout = null;
    ImageView userImage = null;
    TextView userName = null;
    TextView guanchanText = null;
    TextView txtUserNumber = null;
    TextView linThisRankList = null;
    LinearLayout rankingLayout = null;

    TextView fobiText = null;
    View closePushImage = null;
    TextView networkText = null;
    LinearLayout rightMenuLayout = null;
    LinearLayout menuLayout = null;

    FrameLayout inputMsgFrame = null;
    EditText inputMsgEdit = null;
    TextView sendTxet = null;

    TextView downTimeText = null;
    ImageView imgLinkSwitch = null;
    View imgHuiXiang=null;

    LiveMoreMenuDialog moreMenuDialog = null;
    IssuanceNoticeDialog noticeDialog = null;
    UserInfoDialog userInfoDialog = null;
    LiveShareDialog liveShareDialog = null;
    LiveFBSendDialog fbSendDialog = null;
    LiveFBGivedDialog fbGivedDialog = null;
    LiveFBOpenDialog fbOpenDialog = null;
    LiveFBStatusDialog fbStatusDialog = null;
    LiveDesireDialog desireDialog = null;
    LiveRankingDialog1 rankingDialog = null;
    LiveFieldGagDialog fieldGagDialog = null;
    LiveBlackListDialog blackListDialog = null;
    LinkMicListDialog linkDialog = null;
    Standard2Dialog standard2Dialog = null;
    Standard3Dialog standard3Dialog = null;
    StandardNoticeDialog standardNoticeDialog = null;
    ShareVideoDialog shareVideoDialog = null;

    App appDefault = null;
    LivePushHelper livePushHelper = null;
    VirtualHelper virtualHelper = null;
    /**
     * This list is handed to LPChatMsgListAdapter when the adapter is built. Reassigning this
     * field afterwards does not change what the adapter was given.
     */
    ArrayList<TCChatEntity> mChatMsgArray = new ArrayList<>();
    LPChatMsgListAdapter mChatMsgAdapter = null;
    UserListAdapter userListAdapter = null;
    DivergeViewUtils divergeViewUtils = null;
    BigGiftShowManager bigGiftShowManager = null;
    TCSwipeAnimationController animationController = null;
    TCFrequeControl setFrequeControl = null;//频率控制器
    TCFrequeControl getFrequeControl = null;//频率控制器
    MemberInUtils memberInUtils = null;
    MarqueeManager marqueeManager = null;

    /**
     * Publishing starts only if this is non-empty when the countdown ends.
     */
    String mPushUrl = "";
    int publisherLiveid = 0;
    int serverUserId = 0;
    String mPushNickname = "";
    String mPushHeadPic = "";
    int usertype = 0;

    /**
     * Finds the views, builds the helpers, dialogs and adapters, joins the chat group, and starts
     * the pre-publish countdown. setScreenText, txcloudVideoView, livePushHelper and appDefault
     * are used but not assigned here, so they must be set before this is called.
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

        downTimeText.setEnabled(true);
        mPushHeadPic = TCUserInfoMgr.getInstance().getHeadPic();
        mPushNickname = TCUserInfoMgr.getInstance().getNickname();
        UserData userData = ((App) getApplication()).getUserData();
        if (TextUtils.isEmpty(mPushHeadPic)) {
            // If userData is null, the fallback is the four-letter text "null", not a Java null,
            // so later code always gets a non-null string here.
            mPushHeadPic = (userData != null) ? userData.getUserphoto() : "null";
        }
        if (TextUtils.isEmpty(mPushNickname)) {
            mPushNickname = (userData != null) ? userData.getNickname() : "null";
        }

        // setLiveViewSeat gets 0 when setScreenText is selected and 1 otherwise, the same
        // convention the dialogs use.
        int isVisible = setScreenText.isSelected() ? 0 : 1;
        setLiveViewSeat(isVisible);

        divergeViewUtils = new DivergeViewUtils(this, hiPraiseAnimationView);
        // onResume is called right after construction, so the praise animation is active as soon
        // as the screen is set up.
        divergeViewUtils.onResume();

        memberInUtils = new MemberInUtils(LivePublishActivity.this, memberLayout);
        marqueeManager = new MarqueeManager(LivePublishActivity.this, marqueeLayout);
        bigGiftShowManager = new BigGiftShowManager(this, svgaImageView);

        giftviewLayout.setGiftAdapterAndCallBack(new GiftBarAdapter());
        // When setScreenText is selected, 3 gift bars can show at once; otherwise 2.
        giftviewLayout.setMaxShowCount(setScreenText.isSelected() ? 3 : 2);
        giftviewLayout.setMustAnimHide(true);
        giftviewLayout.setAllowAcrossAnimBug(false);
        giftviewLayout.setThanQueueClearFirstAndNotAddQueue(false);
        giftviewLayout.setThanMaxShowClearZero(true);
        giftviewLayout.setAcrossDValue(1);
        giftviewLayout.setHidenAnim(R.anim.anim_giftview_hidden);
        // Each gift bar stays on screen for 3000 ms.
        giftviewLayout.setShowDuration(3000);
        giftviewLayout.setKeyGenerationRuleHolder(new GiftViewLayout.KeyGenerationRuleHolder() {
            @Override
            public String onRequestGenerationRule(GiftViewLayout.GiftModel giftModel, GiftViewLayout.UserInfo userInfo) {
                String userid = userInfo.getUserid();
                String giftUrl = giftModel.getGiftUrl();
                // The key is the gift URL followed by the user id, e.g. "a.png" + "42" gives
                // "a.png42". Repeats of the same gift from the same user share one combo bar,
                // while a different gift or sender gets its own.
                return giftUrl + userid;// 返回不同礼物或不同用户唯一的key，一个key对应一个连击的界面
            }

            @Override
            public void onSpecifiedNum(TCChatEntity tcChatEntity) {
                LivePublishActivity.this.showFlashView(tcChatEntity);
            }
        });

        virtualHelper = VirtualHelper.getInstance(this);
        virtualHelper.setOnVirtualListener(this);
        // Each frequency controller is a separate instance, so the two limits are tracked
        // independently.
        setFrequeControl = new TCFrequeControl();
        setFrequeControl.init(3, 1);
        getFrequeControl = new TCFrequeControl();
        getFrequeControl.init(10, 1);

        // Screen-mode convention used throughout: 0 when setScreenText is selected, 1 otherwise.
        // The same flag is passed to each dialog and to the chat adapter, so they all agree on the
        // layout.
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
        // serverUserId is an int passed by value, so the dialog gets whatever it holds at this
        // moment (0 by default). Later changes to the field do not reach the dialog.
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
        // This runs after the view is laid out. It sizes the video view to the full display in
        // pixels. The swipe controller and the tap-to-collapse listener exist only from this
        // point, so taps that arrive earlier do not close the input box.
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
                        if (inputMsgFrame.getVisibility() == View.VISIBLE) {
                            menuLayout.setVisibility(View.VISIBLE);
                            inputMsgFrame.setVisibility(View.GONE);
                            hideKeyboard();
                        }
                        // Returning true consumes every touch on rootFrame, even when the input
                        // box is already hidden.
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
                    // The ids are read at click time, not when initData runs, so the ranking
                    // dialog always gets the current values.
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
                // The message is sent on the IME "done" action or on an Enter key event. Returning
                // false leaves the event to the default handling afterwards.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LivePublishActivity.this.sendMsgData();
                    return false;
                } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    LivePublishActivity.this.sendMsgData();
                    return false;
                }
                return false;
            }
        });

        // 加入聊天群
        setGroupJoin();
        livePushHelper.getInfoData(this.publisherLiveid);
        livePushHelper.getRobotConfig();

        // The countdown runs 4000 ms with 1000 ms ticks on downTimeText. mPushUrl is checked only
        // when the countdown finishes, not when it starts, so a URL set during the 4 s still
        // starts publishing. If it is still empty then, the countdown text is hidden and no
        // publish begins.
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
        // appDefault must be non-null here, because its user data is read for the banner request.
        if (livePushHelper != null) {
            livePushHelper.getListBannerData(appDefault.getUserData());
        }
    }
}
