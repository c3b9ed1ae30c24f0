/*
 * onCreate reads the intent, builds views and dialogs, registers this activity with the presenter,
 * request helper, chat manager and player, and then asks for the live's base data; nothing plays
 * before onPlayerResult answers. That answer closes the page on error, shows the end screen when
 * the live is over, or starts the stream, joins the IM group and requests room info, system
 * messages and the notice. Chat events come in through onLPReceiveMsg, and every chat line passes
 * through notifyMsg. showLiveEnd acts only once, and onDestroy stops the player, leaves the group
 * if it joined, and clears every listener set in onCreate.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.opensource.svgaplayer.SVGAImageView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AttentionDialog;
import com.tellaro.buddhas.dialog.GiftViewDialog;
import com.tellaro.buddhas.dialog.GuideRegisterDialog;
import com.tellaro.buddhas.dialog.LiveFBOpenDialog;
import com.tellaro.buddhas.dialog.LiveFBStatusDialog;
import com.tellaro.buddhas.dialog.LiveMoreMenuAdminDialog;
import com.tellaro.buddhas.dialog.LiveSpecialGiftDialog;
import com.tellaro.buddhas.dialog.LiveWebViewDialog;
import com.tellaro.buddhas.dialog.RecommendDialog;
import com.tellaro.buddhas.dialog.SelectLinkMicDialog;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.RegisterPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.tencent.linkmic.TCLivePlayListenerImpl;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.LPChatRoomMgr;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCFrequeControl;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.BigGiftShowManager;
import com.tellaro.buddhas.utils.GiftShowManager;
import com.tellaro.buddhas.utils.GiftUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.FubaoImageView;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's live room. Started with the extras pusher_id (the live id), cover_pic, group_id,
 * play_url, and optionally screen_mode (1 portrait, 2 landscape) and come_mode (the entry). It
 * plays the stream, joins the room's IM group for chat, likes and gifts, and reports the visit to
 * the server through LivePlayerPresent. A result of RESULT_OK tells the opener that the viewer
 * followed or unfollowed the anchor.
 */
public class LivePlayerActivity extends BaseActivity implements LivePlayerPresent.LivePlayView,
        LiveRequestHelper.OnLiveRequestListener, OnLPChatRoomListener, TCLivePlayListenerImpl.ITCLivePlayListener,
        LPChatMsgListAdapter.ItemOnClickListener, GiftViewDialog.OnGiftViewCallBack, View.OnClickListener,
        LiveMoreMenuAdminDialog.OnLiveMenuListener, LiveSpecialGiftDialog.OnLiveSpecialGiftListener {

    private static final String TAG = "LivePlayerActivity";
    /** How long the link-mic prompt stays up. */
    private static final long LINK_PROMPT_MILLIS = 5000;

    // Used by LinkPromptRemover.
    FrameLayout viewFrame = null;
    /**
     * onLiveRoomResult shows this prompt when link mic is open and posts its removal 5000 ms later
     * on viewFrame.
     */
    View vLinkPrompt = null;

    TXCloudVideoView videoView = null;
    ImageView coverImage = null;
    RelativeLayout overlayLayout = null;
    ImageView anchorImage = null;
    TextView anchorNameText = null;
    TextView viewerText = null;
    TextView attentionText = null;
    RecyclerView msgListview = null;
    TextView unreadMsgText = null;
    LinearLayout giftLayout = null;
    View menuLayout = null;
    View linkMicImage = null;
    View moreImage = null;
    View inputMsgFrame = null;
    EditText inputMsgEdit = null;
    SVGAImageView svgaImageView = null;
    View endLayout = null;
    FubaoImageView fubaoImage = null;

    App appDefault = null;
    LivePlayerPresent playerPresent = null;
    LiveRequestHelper requestHelper = null;
    LPChatRoomMgr lpChatRoomMgr = null;
    TXLivePlayer livePlayer = null;
    TCLivePlayListenerImpl playListener = null;
    /**
     * Backing list shared with mChatMsgAdapter. In this class only notifyMsg adds to it or trims
     * it, which keeps it at about 1000 entries at most.
     */
    ArrayList<TCChatEntity> mChatMsgArray = new ArrayList<>();
    LPChatMsgListAdapter mChatMsgAdapter = null;
    GiftShowManager giftShowManager = null;
    BigGiftShowManager bigGiftShowManager = null;
    TCSwipeAnimationController animationController = null;
    TCFrequeControl praiseFrequeControl = null;

    GiftViewDialog giftViewDialog = null;
    LiveSpecialGiftDialog specialGiftDialog = null;
    SelectLinkMicDialog selectLinkMicDialog = null;
    LiveMoreMenuAdminDialog moreMenuAdminDialog = null;
    AttentionDialog attentionDialog = null;
    RecommendDialog recommendDialog = null;
    LiveFBOpenDialog fbOpenDialog = null;
    LiveFBStatusDialog fbStatusDialog = null;

    // From the intent
    int mLiveId = 0;
    /**
     * Strings start as "" (nonNull maps a missing extra to "" as well), so the isEmpty checks in
     * onPlayerResult decide whether the server's values fill them.
     */
    String mCoverPic = "";
    String mGroupId = "";
    String mPlayUrl = "";
    /**
     * 0 when absent. Only 2 means landscape, and in landscape the dialogs get mode 1.
     */
    int mScreenMode = 0;
    /**
     * -1 when the entry is unknown; the server calls send Math.max(mComeMode, 0), so they send 0
     * in that case.
     */
    int mComeMode = -1;

    // From the server
    int mAnchorId = 0;
    String mAnchorNickname = "";
    String mAnchorHeadPic = "";
    int mViewerCount = 0;
    /**
     * The coin balance handed to the gift dialog; the room info sets it and each gift bought here
     * replaces it.
     */
    int mBalance = 0;
    boolean isAttention = false;
    boolean isManager = false;
    /**
     * Personal mute, set from the room info (a block counts too) or from a type 9 message naming
     * this user; sendMsgData refuses to send while it or isGroupShutup is true.
     */
    boolean isShutup = false;
    /**
     * Room-wide mute, turned on by a type 8 message whose payload is "1" and turned off by any
     * other payload.
     */
    boolean isGroupShutup = false;
    /**
     * Whether the room takes link-mic requests; it decides whether the link-mic button shows.
     */
    boolean isLinkMic = false;
    /**
     * Set when the server accepts this viewer's request and cleared when the anchor accepts or
     * refuses; while it is set, a second request is blocked.
     */
    boolean isLinkMicApplied = false;
    /**
     * Makes showLiveEnd act only once, and after the end it stops gifts and stream switches.
     */
    boolean isLiveEnd = false;
    /**
     * True only after the IM join succeeds; sending chat and likes wait for it, and onDestroy
     * quits the group only in that case.
     */
    boolean isJoinGroup = false;
    /**
     * Makes the follow prompt in leaveRoom appear at most once per page.
     */
    boolean isAttentionAsked = false;
    // The guest's own stream, handed out when the link-mic request went through
    String mLinkPlayUrl = "";
    String mLinkSliveId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isStatusBar = true;
        isDarkFont = false;
        isLiveShow = true;
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown, so the device does not sleep during the
        // live.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        mLiveId = intent.getIntExtra("pusher_id", 0);
        mCoverPic = nonNull(intent.getStringExtra("cover_pic"));
        mGroupId = nonNull(intent.getStringExtra("group_id"));
        mPlayUrl = nonNull(intent.getStringExtra("play_url"));
        mScreenMode = intent.getIntExtra("screen_mode", 0);
        mComeMode = intent.getIntExtra("come_mode", -1);
        // 2 fixes the screen in landscape; 0, 1 or any other value fixes it in portrait.
        setRequestedOrientation(mScreenMode == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_live_player);
        appDefault = (App) getApplication();
        // initView reads mScreenMode and mCoverPic, so it has to come after the intent is parsed
        // above.
        initView();

        playerPresent = new LivePlayerPresent();
        // The presenter, the request helper and the chat manager all report back to this activity;
        // onDestroy undoes each of these registrations.
        playerPresent.attachView(this);
        // The helper and the chat manager come from getInstance rather than being created here, so
        // onDestroy sets their listener back to null.
        requestHelper = LiveRequestHelper.getInstance(this);
        requestHelper.setOnLiveRequestListener(this);
        lpChatRoomMgr = LPChatRoomMgr.getInstance();
        lpChatRoomMgr.setOnLPChatRoomMessageListener(this);

        playListener = new TCLivePlayListenerImpl();
        playListener.setListener(this);
        // Player events reach onLivePlayEvent through playListener; playing starts only in
        // startPlay, after the base data has arrived.
        livePlayer = new TXLivePlayer(this);
        livePlayer.setPlayerView(videoView);
        livePlayer.setPlayListener(playListener);
        livePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        livePlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);

        // The base data request. Its answer in onPlayerResult drives everything that follows; for
        // a guest the user data is null and is passed as it is.
        playerPresent.getPlayerInfo(appDefault.getUserData(), mLiveId);
    }

    private void initView() {
        // Landscape (2) gives dialog mode 1 and anything else gives 0; the login and rules dialogs
        // repeat the same mapping.
        int dialogMode = mScreenMode == 2 ? 1 : 0;
        viewFrame = findViewById(R.id.viewFrame);
        videoView = findViewById(R.id.playVideoView);
        coverImage = findViewById(R.id.playCoverImage);
        overlayLayout = findViewById(R.id.playOverlayLayout);
        anchorImage = findViewById(R.id.playAnchorImage);
        anchorNameText = findViewById(R.id.playAnchorNameText);
        viewerText = findViewById(R.id.playViewerText);
        attentionText = findViewById(R.id.playAttentionText);
        msgListview = findViewById(R.id.playMsgListview);
        unreadMsgText = findViewById(R.id.playUnreadText);
        giftLayout = findViewById(R.id.playGiftLayout);
        menuLayout = findViewById(R.id.playMenuLayout);
        linkMicImage = findViewById(R.id.playLinkMicImage);
        moreImage = findViewById(R.id.playMoreImage);
        inputMsgFrame = findViewById(R.id.playInputFrame);
        inputMsgEdit = findViewById(R.id.playInputEdit);
        svgaImageView = findViewById(R.id.playSvgaImageView);
        vLinkPrompt = findViewById(R.id.playLinkPrompt);
        endLayout = findViewById(R.id.playEndLayout);
        fubaoImage = findViewById(R.id.playFubaoImage);

        // The blurred cover fills the frame until PLAY_EVT_PLAY_BEGIN hides it.
        TCUtils.showBlurpicWithUrl(this, coverImage, mCoverPic, R.color.live_player_bg);

        attentionText.setOnClickListener(this);
        findViewById(R.id.playCloseImage).setOnClickListener(this);
        findViewById(R.id.playChatText).setOnClickListener(this);
        findViewById(R.id.playGiftImage).setOnClickListener(this);
        findViewById(R.id.playHeartImage).setOnClickListener(this);
        findViewById(R.id.playSendText).setOnClickListener(this);
        findViewById(R.id.playEndCloseText).setOnClickListener(this);
        linkMicImage.setOnClickListener(this);
        moreImage.setOnClickListener(this);
        fubaoImage.setOnClickListener(this);
        // The keyboard's send key takes the same path as the send button.
        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMsgData();
                    return true;
                }
                return false;
            }
        });

        mChatMsgAdapter = new LPChatMsgListAdapter(this, msgListview, mChatMsgArray);
        mChatMsgAdapter.setTxtUnReadMessage(unreadMsgText);
        // The adapter's mode is the reverse of dialogMode: landscape gives 0 and portrait gives 1.
        mChatMsgAdapter.setScreenMode(mScreenMode == 2 ? 0 : 1);
        mChatMsgAdapter.setItemOnClickListener(this);
        msgListview.setLayoutManager(new LinearLayoutManager(this));
        msgListview.setAdapter(mChatMsgAdapter);

        giftShowManager = new GiftShowManager(this, giftLayout);
        bigGiftShowManager = new BigGiftShowManager(this, svgaImageView);
        animationController = new TCSwipeAnimationController(this);
        animationController.setAnimationView(overlayLayout);
        // At most 5 likes a second leave this device.
        praiseFrequeControl = new TCFrequeControl();
        praiseFrequeControl.init(5, 1);

        // Touches on the video: a sideways swipe hides or shows the overlay, a tap closes the input.
        viewFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a down event closes the input, so the keyboard goes away as the touch
                // starts; the event still goes on to the swipe controller.
                if (event.getAction() == MotionEvent.ACTION_DOWN && inputMsgFrame.getVisibility() == View.VISIBLE) {
                    hideMsgInput();
                }
                animationController.processEvent(event);
                // Returning true claims the whole gesture, so the controller also receives the
                // move and up events that follow the down.
                return true;
            }
        });

        giftViewDialog = new GiftViewDialog(this, dialogMode);
        giftViewDialog.setOnGiftViewCallBack(this);
        specialGiftDialog = new LiveSpecialGiftDialog(this, dialogMode);
        specialGiftDialog.setLiveSpecialListener(this);
        selectLinkMicDialog = new SelectLinkMicDialog(this);
        selectLinkMicDialog.setOnLinkMicListener(new SelectLinkMicDialog.OnLinkMicListener() {
            @Override
            public void onClick(int type) {
                // Video (0) or voice (1): the server checks the request with the chosen type.
                playerPresent.checkLinkMicPerMission(appDefault.getUserData(), mAnchorId, mLiveId, type);
            }
        });
        moreMenuAdminDialog = new LiveMoreMenuAdminDialog(this, dialogMode);
        moreMenuAdminDialog.setOnLiveMenuListener(this);
        attentionDialog = new AttentionDialog(this, dialogMode);
        attentionDialog.setOnAttentionListener(new AttentionDialog.OnAttentionListener() {
            @Override
            public void onAttention() {
                // This prompt is opened from leaveRoom, which has already set isAttentionAsked, so
                // after following here the page stays open and the next close finishes it.
                attentionDialog.dismiss();
                setAttention(true);
            }
        });
        recommendDialog = new RecommendDialog(this);
        fbOpenDialog = new LiveFBOpenDialog(this, dialogMode);
        fbOpenDialog.setOnLiveFBOpenListener(new LiveFBOpenDialog.OnLiveFBOpenListener() {
            @Override
            public void onLiveFBOpenListener() {
                // Asks the server to open the lucky bag; the presenter answers through this
                // activity's view callbacks.
                playerPresent.getFuBaoOpenData(appDefault.getUserData(), mLiveId);
            }

            @Override
            public void onLiveFBDismiss(boolean isDismissed) {
            }
        });
        fbStatusDialog = new LiveFBStatusDialog(this, dialogMode);
    }

    /**
     * Lets intent extras be checked with isEmpty and joined into strings without null checks.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A guest logs in (or goes on to register) in the room's own login dialog, without leaving the live. */
    private boolean checkLogin() {
        // A guest gets the dialog and the caller stops there; a dialog result of 1 opens
        // registration, and other results are left to the dialog.
        if (appDefault.getUserData() == null) {
            GuideRegisterDialog guideDialog = new GuideRegisterDialog(this, mScreenMode == 2 ? 1 : 0);
            guideDialog.setOnGuideRegisterListener(new GuideRegisterDialog.OnGuideRegisterListener() {
                @Override
                public void onGuideRegisterDismiss(boolean dismiss) {
                }

                @Override
                public void onGuideRegisterListener(int result) {
                    if (result == 1) startActivity(new Intent(LivePlayerActivity.this, RegisterPage.class));
                }
            });
            guideDialog.show();
            return false;
        }
        return true;
    }

    /**
     * This viewer as the chat room shows them, named by username as the anchor's card and link-mic ask for them.
     */
    private TCSimpleUserInfo getSimpleUserInfo() {
        UserData userData = appDefault.getUserData();
        if (userData == null) {
            // Guests appear as "游客" with empty ids and zero levels, so their chat lines still have
            // a sender.
            return new TCSimpleUserInfo("", "游客", "", 0, 0, 0, 0, 0);
        }
        // isManager comes from the room info; until that reply arrives it is false, so earlier
        // messages go out without the manager flag.
        return new TCSimpleUserInfo(userData.getUsername(), userData.getNickname(), userData.getUserphoto(),
                userData.getUserlevel(), userData.getGrade(), userData.getGradeicon(), LivePushHelper.getUserRole(userData),
                isManager ? 1 : 0);
    }

    // ------------------------------------------------------------------ player

    private void startPlay() {
        // With no URL from the intent or the server nothing plays, and the page shows only the
        // cover and the chat.
        if (TextUtils.isEmpty(mPlayUrl)) return;
        // The listener is given the URL so its callbacks carry the stream they belong to.
        playListener.setPlayUrl(mPlayUrl);
        // rtmp:// streams play as RTMP, everything else (http-flv) as FLV.
        int code = livePlayer.startLivePlay(mPlayUrl, mPlayUrl.startsWith("rtmp") ? TXLivePlayer.PLAY_TYPE_LIVE_RTMP
                : TXLivePlayer.PLAY_TYPE_LIVE_FLV);
        // A non-zero code from startLivePlay only shows a toast; the page stays open.
        if (code != 0) {
            doToast("播放失败，错误码：" + code);
        }
    }

    @Override
    public void onLivePlayEvent(String playUrl, int event, Bundle param) {
        // PLAY_ERR_NET_DISCONNECT is handled like the stream ending, so a dropped network also
        // ends the room for this viewer.
        if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
            coverImage.setVisibility(View.GONE);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END || event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
            showLiveEnd();
        }
    }

    @Override
    public void onLivePlayNetStatus(String playUrl, Bundle status) {
    }

    @Override
    public void onSwitchPlay(boolean play, TXCloudVideoView videoView) {
    }

    @Override
    public void onKickOutLinkMicMember(int reason, String roomID) {
    }

    /**
     * The live is over: the stream stops, the end page shows, and another live is recommended.
     */
    private void showLiveEnd() {
        // Player events, group deletion and the base data can all call this, possibly more than
        // once; the flag turns every call after the first into a no-op.
        if (isLiveEnd) return;
        isLiveEnd = true;
        // true also clears the last frame from the view.
        livePlayer.stopPlay(true);
        hideMsgInput();
        endLayout.setVisibility(View.VISIBLE);
        // The answer comes in onRecommend, which offers another live to go on to.
        playerPresent.getRecommend(appDefault.getUserData(), mAnchorId);
    }

    // ------------------------------------------------------------------ LivePlayView

    @Override
    public Activity getThisActivity() {
        return this;
    }

    /**
     * The live's base data (initInfo): the anchor, the group, the stream and whether it still runs.
     */
    @Override
    public void onPlayerResult(int code, String msg, String response, UserData userData) {
        // Stays 0 on every failure path, so only a play_status of 1 that was actually parsed shows
        // the end page.
        int playStatus = 0;
        if (code == 0 && !TextUtils.isEmpty(response)) {
            try {
                JSONObject data = new JSONObject(response);
                mAnchorId = RegHelper.getJSONInt(data, "uid");
                mAnchorNickname = RegHelper.getJSONString(data, "nickname");
                mAnchorHeadPic = RegHelper.getJSONString(data, "picurl");
                mViewerCount = RegHelper.getJSONInt(data, "viewer_count");
                playStatus = RegHelper.getJSONInt(data, "play_status");
                // The opener's values win; the server fills what it left empty (e.g. a push).
                if (TextUtils.isEmpty(mGroupId)) mGroupId = RegHelper.getJSONString(data, "groupid");
                if (TextUtils.isEmpty(mPlayUrl)) mPlayUrl = RegHelper.getJSONString(data, "play_url");
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error is turned into a failure, so the branch below shows a toast and
                // closes instead of playing with half-read data.
                code = -1;
                msg = getString(R.string.json_exception);
            }
        }
        // Any failure closes the page; nothing has been started yet, so there is nothing to stop.
        if (code != 0) {
            doToast(msg);
            finish();
            return;
        }
        TCUtils.showCirclepicWithUrl(this, anchorImage, mAnchorHeadPic, R.drawable.head_photo_default);
        anchorNameText.setText(TCUtils.getLimitString(mAnchorNickname, 8));
        viewerText.setText(getString(R.string.live_player_viewers, mViewerCount));
        // The follow prompt shown on leaving uses the anchor's photo and name from this reply.
        attentionDialog.setImageUrl(mAnchorHeadPic);
        attentionDialog.setNickname(mAnchorNickname);

        // 1: the live has ended
        if (playStatus == 1) {
            showLiveEnd();
            return;
        }
        // Order: the stream first, then the IM join and the server's enter record, then the room's
        // extra data.
        startPlay();
        // The join result comes back in onLPJoinGroupCallback, which sets isJoinGroup.
        lpChatRoomMgr.joinGroup(false, userData, getSimpleUserInfo(), mGroupId, null);
        // A guest is reported with an empty id, nickname and photo, and an unknown entry (-1) is
        // sent as 0.
        playerPresent.enterGroup(true, userData == null ? "" : String.valueOf(userData.getUserid()), String.valueOf(mAnchorId),
                mGroupId, userData == null ? "" : userData.getNickname(), userData == null ? "" : userData.getUserphoto(),
                Math.max(mComeMode, 0), mLiveId);
        // Its answer, onLiveRoomResult, sets the follow, manager, mute and link-mic state.
        playerPresent.getLiveRoomInfo(userData, mLiveId);
        playerPresent.getLiveHotMessage();
        // Prompt type 4 is the live room's notice (1 is the login page's, 5 the anchor's closing words).
        playerPresent.getMsgData(appDefault, 4, mLiveId);
    }

    @Override
    public void onLiveRoomResult(UserData userData, int isAttention, int isManager, int isShutup, int isBlack,
                                 int balance, int userLevel, int grade, int gradeIcon, int isFubao, int attentionNum, int phonePlayNum,
                                 int fengCaiGiftNums, int isLinkMic, int yuanLiZhi, int renqizhi, int yuanligiftNums, int yuanligiftId) {
        // Each flag arrives as an int and counts as true only when it is exactly 1.
        this.isAttention = isAttention == 1;
        this.isManager = isManager == 1;
        // A viewer the anchor blocked may watch but not talk.
        this.isShutup = isShutup == 1 || isBlack == 1;
        this.isLinkMic = isLinkMic == 1;
        mBalance = balance;
        // The server's count can only raise the number shown. For example, 120 locally with
        // phonePlayNum 150 shows 150, but 200 locally stays 200.
        if (phonePlayNum > mViewerCount) {
            mViewerCount = phonePlayNum;
            viewerText.setText(getString(R.string.live_player_viewers, mViewerCount));
        }
        attentionText.setText(this.isAttention ? R.string.live_player_attentioned : R.string.live_player_attention);
        // The more menu is for managers only.
        moreImage.setVisibility(this.isManager ? View.VISIBLE : View.GONE);
        linkMicImage.setVisibility(this.isLinkMic ? View.VISIBLE : View.GONE);
        // A 0 does not stop a running icon here.
        if (isFubao == 1) setFuBaoIconAnim(true);
        if (this.isLinkMic && vLinkPrompt != null) {
            vLinkPrompt.setVisibility(View.VISIBLE);
            // Posted on viewFrame, so it runs on the main thread after 5000 ms.
            viewFrame.postDelayed(new LinkPromptRemover(this), LINK_PROMPT_MILLIS);
        }
    }

    /** The room's prompt text (tishiText), shown as a notice line. */
    @Override
    public void onMsgResult(String text) {
        // Empty text adds nothing to the chat.
        if (!TextUtils.isEmpty(text)) notifyMsg(noticeEntity(text));
    }

    /** The system messages of the room, shown as notice lines on entering. */
    @Override
    public void onHotMessageResult(List<String> msgList) {
        // A null list adds nothing, and empty entries in the list are skipped below.
        if (msgList == null) return;
        for (String text : msgList) {
            if (!TextUtils.isEmpty(text)) notifyMsg(noticeEntity(text));
        }
    }

    @Override
    public void onJoinGroupResult(int code, String msg) {
        // A failed enter record on the server only shows the message; play and chat go on.
        if (code != 0) doToast(msg);
    }

    @Override
    public void checkLinMicResult(int code, String msg, int mixType) {
        // The first of two steps: once the check passes, the actual request is sent, and its
        // answer comes back in getLinMicResult. mixType is not used here.
        if (code == 0) {
            playerPresent.pleaseLinkMic(appDefault.getUserData(), mAnchorId);
        } else {
            doToast(msg);
        }
    }

    /**
     * The server took the link-mic request: the anchor sees it in the request list.
     */
    @Override
    public void getLinMicResult(int code, String msg, String playUrl, String pushUrl, String tmpUrl, String sliveId) {
        if (code == 0) {
            // The stream and id given here are kept until the anchor accepts, and then they go to
            // the anchor in the join message.
            isLinkMicApplied = true;
            mLinkPlayUrl = playUrl;
            mLinkSliveId = sliveId;
            moreMenuAdminDialog.setLinkmicSelect(true);
            doToast("已申请连麦，等待主播同意");
        } else {
            doToast(msg);
        }
    }

    /** The mixed stream of a running link-mic replaces the anchor's own. */
    @Override
    public void onPlayUrlLinkMicResult(int code, String msg, String streamUrl, String playurlOrigin, String slivdOrigin) {
        // Ignored after the end or when the URL is empty; otherwise the current stream is stopped
        // without clearing the frame and the mixed one starts through startPlay.
        if (code == 0 && !TextUtils.isEmpty(streamUrl) && !isLiveEnd) {
            livePlayer.stopPlay(false);
            mPlayUrl = streamUrl;
            startPlay();
        }
    }

    @Override
    public void onMemberLiveStatus(String targetUserid, int isShutup) {
        // Only a change that names this viewer's username affects sending; changes for others are
        // ignored.
        if (isMe(targetUserid)) {
            this.isShutup = isShutup == 1;
        }
    }

    @Override
    public void onMemberGagCallback(String username, String usernick, int isShutup, int liveId) {
        sendGagMessage(username, usernick, isShutup);
    }

    @Override
    public void onGetUserList(int code, JSONArray jsonArray) {
    }

    @Override
    public void onAttentinCallBack(UserData userData, int attentionFlag) {
        // 1 means the viewer now follows. RESULT_OK is set after a follow or an unfollow alike, so
        // the opener learns of either change.
        isAttention = attentionFlag == 1;
        attentionText.setText(isAttention ? R.string.live_player_attentioned : R.string.live_player_attention);
        setResult(RESULT_OK);
        TCChatEntity entity = lpChatRoomMgr.getChatMsgEntity(isAttention ? 7 : 29, true, false, getSimpleUserInfo(), new SimpleTIMInfo(""));
        notifyMsg(entity);
    }

    @Override
    public void onShareCallback(int type, int liveid, String fileId, boolean isSuccess, SHARE_MEDIA media,
                                String title, String desc, String icon, String backUrl, String message, int giftNum, int giftId) {
        // Only a failure that has a message is shown; a success is silent.
        if (!isSuccess && !TextUtils.isEmpty(message)) doToast(message);
    }

    /** 0: a bag waits, it opens; 1: none, the icon stops and a tap (not a refresh) shows the rules. */
    @Override
    public void onFBStatusResult(int status, int type, String liveId, String rulurl, boolean isShare) {
        // The reply may arrive after the page has started finishing, and no dialog is shown then.
        if (isFinishing()) return;
        if (status == 0) {
            // Guarded so that repeated status replies do not show the dialog a second time.
            if (!fbOpenDialog.isShowing()) fbOpenDialog.show();
        } else if (status == 1) {
            setFuBaoIconAnim(false);
            // onFuBaoStatusCallback always passes false, so a status 1 that comes that way opens
            // the rules.
            if (!isShare) {
                LiveWebViewDialog rulesDialog = new LiveWebViewDialog(this, mScreenMode == 2 ? 1 : 0);
                rulesDialog.setWebData(false, "福包规则", rulurl, 0, false, 0);
                rulesDialog.show();
            }
        }
    }

    /** The bag opened: 0 a share taken (the room hears of it), 1 taken before, 2 none left. */
    @Override
    public void onFBOpenResult(UserData userData, int status, String message, String notice, int anim) {
        // The icon follows the server's anim flag even when the page is finishing.
        setFuBaoIconAnim(anim == 1);
        if (isFinishing()) return;
        // The same dialog is dismissed, updated with a new image and text, and shown again; a
        // status other than 0, 1 or 2 keeps the previous image.
        fbStatusDialog.dismiss();
        if (status == 0) {
            notifyMsg(lpChatRoomMgr.getChatMsgEntity(20, true, false, getSimpleUserInfo(), new SimpleTIMInfo(message)));
            fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_normal);
        } else if (status == 1) {
            fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_has_get);
        } else if (status == 2) {
            fbStatusDialog.setLiveFBStatusImage(R.drawable.image_fubao_status_noone);
        }
        fbStatusDialog.setLiveFBStatusMsg(notice);
        fbStatusDialog.setLiveFBStatusShow(false);
        fbStatusDialog.show();
    }

    /** The lucky-bag icon shows once the room has a bag; it moves while one waits. */
    private void setFuBaoIconAnim(boolean anim) {
        // Showing makes the icon visible, and stopping only swaps in a still frame; false never
        // hides the icon.
        if (anim) {
            fubaoImage.setVisibility(View.VISIBLE);
            // Started only when not already running, so repeated calls do not restart the
            // animation.
            if (!fubaoImage.isRunning()) fubaoImage.setFrameAnimation();
        } else if (fubaoImage.isRunning()) {
            fubaoImage.setMyImageResource(R.drawable.image_fubao_live_icon1);
        }
    }

    @Override
    public void onDailyResult(int dailyNums, String notice) {
    }

    /**
     * Another live (or its replay) to go on to once this one has ended.
     */
    @Override
    public void onRecommend(int status, final LiveInfo liveInfo, String message) {
        // No dialog on failure, when there is no data, or when the page is already finishing.
        if (status != 0 || liveInfo == null || isFinishing()) return;
        recommendDialog.setLiveInfo(liveInfo);
        recommendDialog.setMessageTitle(liveInfo.getNickname());
        recommendDialog.setMessageContent(liveInfo.getName());
        recommendDialog.setPositiveClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Type 0 is a running live and opens another player; any other type opens the
                // replay with its file id.
                if (liveInfo.getType() == 0) {
                    startLivePlayerActivity(liveInfo.getLiveid(), liveInfo.getFrontcover(), liveInfo.getGroupid(),
                            liveInfo.getPlay_url(), liveInfo.getScreen_mode());
                } else {
                    startLiveReplayActivity(liveInfo.getLiveid(), liveInfo.getFrontcover(), liveInfo.getGroupid(),
                            liveInfo.getFile_id(), liveInfo.getPlay_url(), liveInfo.getScreen_mode());
                }
                // This page finishes after starting the next one, so the ended room does not stay
                // on the back stack.
                finish();
            }
        });
        recommendDialog.setNegativeClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        recommendDialog.show();
    }

    /** A manager's notice went through: the room shows it. */
    @Override
    public void onNoticeCallback(UserData userData, String message) {
        // An empty notice is still sent, with flag 0 (1 when there is text); only a notice with
        // text also shows here, with the 公告 prefix.
        lpChatRoomMgr.sendNoticeMessage(getSimpleUserInfo(), TextUtils.isEmpty(message) ? 0 : 1, message);
        if (!TextUtils.isEmpty(message)) notifyMsg(noticeEntity("公告：" + message));
    }

    @Override
    public void onSpecialGift(String title, String name, String content, int isShare) {
        // Shown here only as a notice line made of title and content.
        notifyMsg(noticeEntity(title + " " + content));
    }

    @Override
    public void onLiveBannersList(int status, String message, List<LiveRightMenu> liveRightMenuList) {
    }

    @Override
    public void onRobotConfig(List<LiveRobot> liveRobot) {
    }

    // ------------------------------------------------------------------ LiveRequestHelper

    @Override
    public void onDailyCallback(int nums) {
    }

    @Override
    public void onLiveInfoCallback(int statusCode, String errorMsg, String content) {
    }

    /**
     * A manager tapped a viewer's line: offer to mute or unmute them.
     */
    @Override
    public void onMemberStatuCallback(final UserData userData, final String serverUserId, final TCChatEntity tcChatEntity, final int isShutup) {
        // isShutup is the member's current state, so the dialog offers the opposite action and
        // passes the state on unchanged to setMemberGagData.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage((isShutup == 1 ? "解除禁言：" : "禁言：") + tcChatEntity.getNickName())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestHelper.setMemberGagData(userData, serverUserId, tcChatEntity, isShutup);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    public void onPublisherCloseCallback(String text) {
    }

    @Override
    public void onFuBaoOpenCallback(UserData userData, int status, String msg, String notice, int isAnimate) {
        // Both helper callbacks reuse the presenter's handlers, so the lucky-bag display has one
        // code path.
        onFBOpenResult(userData, status, msg, notice, isAnimate);
    }

    @Override
    public void onFuBaoStatusCallback(int status, int type, String liveId, String ruleUrl) {
        onFBStatusResult(status, type, liveId, ruleUrl, false);
    }

    @Override
    public void onMemberGagCallback(TCChatEntity tcChatEntity, int _type) {
        // _type is passed on as the mute flag.
        sendGagMessage(tcChatEntity.getIdentifier(), tcChatEntity.getNickName(), _type);
    }

    @Override
    public void onGroupGagCallback(int type) {
    }

    /** Tells the room that a member was muted (1) or unmuted (0). */
    private void sendGagMessage(String userId, String nickname, int isShutup) {
        // The acting user is this manager; the target's id and nickname and the flag as text
        // travel in SimpleTIMInfo.
        notifyMsg(lpChatRoomMgr.getChatMsgEntity(9, true, false, getSimpleUserInfo(),
                new SimpleTIMInfo(userId, nickname, "", String.valueOf(isShutup))));
    }

    // ------------------------------------------------------------------ chat room

    @Override
    public void onLPJoinGroupCallback(int code, String msg, boolean is_create, UserData create_data) {
        if (code == 0) {
            // LPChatRoomMgr has told the room of this member on joining.
            isJoinGroup = true;
        } else {
            doToast("加入聊天室失败：" + msg);
        }
    }

    @Override
    public void onLPReceiveMsg(int type, TCSimpleUserInfo userInfo, SimpleTIMInfo simpleInfo) {
        switch (type) {
            case 1:     //文本信息
            case 14:    //系统消息
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(type, false, false, userInfo, simpleInfo));
                break;
            case 2:     //用户进入房间
                // Enter and leave messages change the count here; a leave never takes it below 0.
                mViewerCount++;
                viewerText.setText(getString(R.string.live_player_viewers, mViewerCount));
                break;
            case 3:     //用户离开房间
                if (mViewerCount > 0) mViewerCount--;
                viewerText.setText(getString(R.string.live_player_viewers, mViewerCount));
                break;
            case 6:     //礼物
                showGift(lpChatRoomMgr.getChatMsgEntity(6, false, false, userInfo, simpleInfo));
                break;
            case 7:     //关注
            case 10:    //分享
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(type, false, false, userInfo, simpleInfo));
                break;
            case 8:     //全员禁言
                // A "1" payload turns the room mute on, and anything else turns it off.
                isGroupShutup = "1".equals(simpleInfo.chatMsg);
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(8, false, false, userInfo, simpleInfo));
                break;
            case 9:     //个人禁言
                // onMemberLiveStatus checks whether the target is this viewer; a "1" payload mutes
                // and anything else unmutes.
                onMemberLiveStatus(simpleInfo.chatUserid, "1".equals(simpleInfo.chatMsg) ? 1 : 0);
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(9, false, false, userInfo, simpleInfo));
                break;
            case 15: {  //观众人数
                try {
                    // As in onLiveRoomResult, a count lower than the current one is ignored; a
                    // payload that fails to parse is logged and skipped.
                    int viewers = RegHelper.getJSONInt(new JSONObject(simpleInfo.chatMsg), "viewerCount");
                    if (viewers > mViewerCount) {
                        mViewerCount = viewers;
                        viewerText.setText(getString(R.string.live_player_viewers, mViewerCount));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 18:    //福包系统消息
            case 19:    //福包发送成功
                setFuBaoIconAnim(true);
                // A new bag starts the icon and asks the server for the bag's state.
                playerPresent.getFuBaoStatusData(appDefault.getUserData(), true, mLiveId);
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(type, false, false, userInfo, simpleInfo));
                break;
            case 20:    //福包群发消息
                notifyMsg(lpChatRoomMgr.getChatMsgEntity(20, false, false, userInfo, simpleInfo));
                break;
            case 21:    //福包状态更新
                setFuBaoIconAnim(false);
                break;
            case 27:    //特殊礼物
                // While a special gift is on screen, a later one is not shown.
                if (!isFinishing() && !specialGiftDialog.isShowing()) {
                    specialGiftDialog.setUserInfoIMInfo(userInfo, simpleInfo);
                    specialGiftDialog.show();
                }
                break;
            case 10002: //主播接受连麦
            case 10003: //主播拒绝连麦
                // The anchor names the guest by its IM user (the username).
                if (isLinkMicApplied && isMe(simpleInfo.chatImuserid)) {
                    // Cleared on accept or refuse, so the viewer may ask again afterwards; replies
                    // for other guests, or with no request pending, are ignored.
                    isLinkMicApplied = false;
                    moreMenuAdminDialog.setLinkmicSelect(false);
                    notifyMsg(noticeEntity(type == 10002 ? "主播接受了你的连麦" : "主播拒绝了你的连麦"));
                    if (type == 10002) {
                        // The guest joins: the anchor plays the guest's stream and mixes it in.
                        TCSimpleUserInfo guest = getSimpleUserInfo();
                        guest.sliveid = mLinkSliveId;
                        // sliveid and mLinkPlayUrl come from getLinMicResult, and the anchor's id
                        // is taken from the sender of the accept message.
                        lpChatRoomMgr.sendJoinLinkMicMessage(guest, new SimpleTIMInfo(guest.userid, guest.nickname,
                                userInfo.userid, mLinkPlayUrl, ""));
                    }
                }
                break;
        }
    }

    @Override
    public void onLPSendMsgCallback(int code, V2TIMMessage message) {
        // Only failures are reported; a send that works is silent.
        if (code != 0) doToast("消息发送失败");
    }

    @Override
    public void onLPGroupDelete(String groupId) {
        // A deleted group ends the room the same way the stream ending does.
        showLiveEnd();
    }

    private boolean isMe(String userId) {
        UserData userData = appDefault.getUserData();
        // Compares usernames, the id that IM messages carry; a guest never matches.
        return userData != null && userData.getUsername() != null && userData.getUsername().equals(userId);
    }

    private TCChatEntity noticeEntity(String text) {
        TCChatEntity entity = new TCChatEntity();
        entity.setSenderName("通知");
        entity.setContext(text);
        // 14 is the system message type, as in onLPReceiveMsg.
        entity.setType(14);
        return entity;
    }

    private void notifyMsg(final TCChatEntity entity) {
        if (entity == null) return;
        // Trimming starts past 1000 and removes the oldest lines down to 900, so it happens in
        // batches: at 1001 entries 101 are removed, and the new line then makes 901.
        if (mChatMsgArray.size() > 1000) {
            while (mChatMsgArray.size() > 900) {
                mChatMsgArray.remove(0);
            }
        }
        mChatMsgArray.add(entity);
        mChatMsgAdapter.notifyItemChanged(entity);
    }

    /** A gift, sent or received: its chat line, its row and, if it has one, its big animation. */
    private void showGift(TCChatEntity entity) {
        notifyMsg(entity);
        // The key is the sender id and the gift id joined by "_", for example "u1_5".
        giftShowManager.showGiftData(entity, entity.getIdentifier() + "_" + entity.getGiftId());
        if (entity.getGiftAnim() != 0) {
            // A null result means no animation is queued.
            GiftAnimObject animObject = GiftUtils.getGiftSvgaName(this, entity, mScreenMode == 2 ? 1 : 0, appDefault);
            if (animObject != null) bigGiftShowManager.addGiftWay(1, animObject);
        }
    }

    private void sendMsgData() {
        String text = inputMsgEdit.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty.
        if (TextUtils.isEmpty(text)) {
            doToast("请输入内容");
            return;
        }
        // Checks run in order: empty text, login, mute (the toast names the personal mute first),
        // then the group connection; the typed text is kept if any of them fails.
        if (!checkLogin()) return;
        if (isShutup || isGroupShutup) {
            doToast(isShutup ? "你已被禁言" : "主播已开启全员禁言");
            return;
        }
        if (!isJoinGroup) {
            doToast("聊天室连接中，请稍候");
            return;
        }
        inputMsgEdit.setText("");
        hideMsgInput();
        // The line shows here at once, with the sender shown as "我".
        TCChatEntity entity = lpChatRoomMgr.getChatMsgEntity(1, true, false, getSimpleUserInfo(), new SimpleTIMInfo(text));
        entity.setSenderName("我");
        notifyMsg(entity);
    }

    private void showMsgInput() {
        menuLayout.setVisibility(View.GONE);
        inputMsgFrame.setVisibility(View.VISIBLE);
        inputMsgEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_IMPLICIT);
        // While typing, the list is set to 2 items; hideMsgInput sets it back to 10.
        mChatMsgAdapter.setShowItemCount(2, true);
    }

    private void hideMsgInput() {
        // Returns early when the input is already closed, so touch, back and the end can all call
        // it freely.
        if (inputMsgFrame.getVisibility() != View.VISIBLE) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
        inputMsgFrame.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        mChatMsgAdapter.setShowItemCount(10, false);
    }

    /** A manager tapping a viewer's line may mute them. */
    @Override
    public void onItemClick(TCChatEntity entity) {
        // Only text lines (type 1) from someone else qualify; the member data reply,
        // onMemberStatuCallback, then offers the mute dialog.
        if (isManager && entity.getType() == 1 && !isMe(entity.getIdentifier())) {
            requestHelper.getMemberData(appDefault.getUserData(), String.valueOf(mAnchorId), entity);
        }
    }

    // ------------------------------------------------------------------ gifts

    @Override
    public void onGiftCallBack(UserData userData, int type, TCChatEntity tcChatEntity, int balance, int amountCount) {
        // 1: a gift was bought and sent; it goes to the room and shows here at once.
        if (type == 1 && tcChatEntity != null) {
            // The balance from the purchase replaces the cached one, so the next gift dialog opens
            // with it.
            mBalance = balance;
            showGift(lpChatRoomMgr.getChatMsgEntity(6, true, false, getSimpleUserInfo(), new SimpleTIMInfo(tcChatEntity)));
        }
    }

    @Override
    public void onHttpCode(int code) {
        // 2 opens login, 3 and 4 open the recharge page with a toast only for 3, and any other
        // code does nothing.
        if (code == 2) {
            startActivity(new Intent(this, LoginPage.class));
        } else if (code == 3 || code == 4) {
            // 3: the server refused a gift the balance can't pay; 4: the viewer tapped the balance
            if (code == 3) doToast("福币余额不足，请充值");
            startActivity(new Intent(this, VoucherCenterPage.class));
        }
    }

    @Override
    public void onDismiss(boolean isLocal) {
    }

    @Override
    public void onSpecialGiftClick(TCSimpleUserInfo userInfo, SimpleTIMInfo simpleTIMInfo) {
        if (simpleTIMInfo != null && simpleTIMInfo.chatEntity != null) {
            playerPresent.getSpecialGift(appDefault.getUserData(), simpleTIMInfo.chatEntity.getGiftId());
        }
    }

    @Override
    public void onViewDismiss(boolean isDismiss) {
    }

    // ------------------------------------------------------------------ menus

    @Override
    public void onDialogDismiss(boolean isInit) {
    }

    /** Manager menu: 1 field control, 2 link mic, 3 notice. */
    @Override
    public void onLiveMenuListener(int menuItem) {
        if (menuItem == 2) {
            requestLinkMic();
        } else if (menuItem == 3) {
            moreMenuAdminDialog.dismiss();
            final EditText edit = new EditText(this);
            new AlertDialog.Builder(this).setTitle("发布公告").setView(edit)
                    .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String notice = edit.getText().toString().trim();
                            // A notice over 30 characters only shows a toast; the dialog still
                            // closes after the button, so nothing is sent.
                            if (notice.length() > 30) {
                                doToast("公告长度不能超过30个字符");
                                return;
                            }
                            playerPresent.sendLiveNotice(appDefault.getUserData(), mLiveId, notice);
                        }
                    })
                    .setNegativeButton("取消", null).show();
        } else if (menuItem == 1) {
            // 1 only tells the manager how to mute someone.
            doToast("点击观众的发言可对其禁言");
        }
    }

    private void requestLinkMic() {
        if (!checkLogin()) return;
        // A pending request stops a second one before the type dialog opens.
        if (isLinkMicApplied) {
            doToast("已申请连麦，等待主播同意");
            return;
        }
        selectLinkMicDialog.show();
    }

    /**
     * The server's flag is the state being left: 0 follows, 1 unfollows.
     */
    private void setAttention(boolean attention) {
        if (!checkLogin()) return;
        playerPresent.attentionSendRequest(appDefault.getUserData(), mAnchorId, attention ? 0 : 1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playCloseImage || id == R.id.playEndCloseText) {
            leaveRoom();
        } else if (id == R.id.playAttentionText) {
            // The button toggles; setAttention sends 0 to follow and 1 to unfollow.
            setAttention(!isAttention);
        } else if (id == R.id.playChatText) {
            if (checkLogin()) showMsgInput();
        } else if (id == R.id.playSendText) {
            sendMsgData();
        } else if (id == R.id.playGiftImage) {
            // No gifts once the live has ended.
            if (checkLogin() && !isLiveEnd) {
                giftViewDialog.getGiftData(appDefault.getUserData(), mAnchorId, mGroupId, mLiveId, mBalance);
                giftViewDialog.show();
            }
        } else if (id == R.id.playHeartImage) {
            // Likes need the IM group and must pass the rate limit; a tap over the limit is
            // dropped without notice.
            if (isJoinGroup && praiseFrequeControl.canTrigger()) {
                lpChatRoomMgr.sendLikePraiseMessage(getSimpleUserInfo());
            }
        } else if (id == R.id.playLinkMicImage) {
            requestLinkMic();
        } else if (id == R.id.playMoreImage) {
            moreMenuAdminDialog.show();
        } else if (id == R.id.playFubaoImage) {
            if (checkLogin()) playerPresent.getFuBaoStatusData(appDefault.getUserData(), false, mLiveId);
        }
    }

    /**
     * Leaving a running live without following the anchor asks once to follow first.
     */
    private void leaveRoom() {
        // Only a logged-in viewer of a running live with a known anchor they don't follow gets the
        // prompt, and only once; the next close finishes the page.
        if (!isLiveEnd && !isAttention && !isAttentionAsked && appDefault.getUserData() != null && mAnchorId > 0) {
            isAttentionAsked = true;
            attentionDialog.show();
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open input, then goes through leaveRoom like the close button.
        if (inputMsgFrame.getVisibility() == View.VISIBLE) {
            hideMsgInput();
            return;
        }
        leaveRoom();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first; the steps below stop the player and clear the listeners so
        // that no late callback comes back here.
        super.onDestroy();
        if (livePlayer != null) {
            livePlayer.setPlayListener(null);
            livePlayer.stopPlay(true);
        }
        if (playListener != null) playListener.setListener(null);
        if (lpChatRoomMgr != null) {
            // The IM group is quit only after a successful join.
            if (isJoinGroup) {
                lpChatRoomMgr.quitGroup(getSimpleUserInfo(), mGroupId, null);
            }
            lpChatRoomMgr.setOnLPChatRoomMessageListener(null);
        }
        if (playerPresent != null) {
            UserData userData = appDefault.getUserData();
            // The server's leave record is sent whether or not the IM join succeeded, with the
            // same arguments enterGroup used.
            playerPresent.quitGroup(userData == null ? "" : String.valueOf(userData.getUserid()), mAnchorId, mGroupId,
                    Math.max(mComeMode, 0), userData, mLiveId);
            playerPresent.detachView();
        }
        if (requestHelper != null) requestHelper.setOnLiveRequestListener(null);
        if (giftShowManager != null) giftShowManager.leakHandle();
        if (bigGiftShowManager != null) bigGiftShowManager.leakHandle();
        dismissDialogs();
    }

    /**
     * Closes any dialog still showing, so none is left on the destroyed activity.
     */
    private void dismissDialogs() {
        if (giftViewDialog != null && giftViewDialog.isShowing()) giftViewDialog.dismiss();
        if (specialGiftDialog != null && specialGiftDialog.isShowing()) specialGiftDialog.dismiss();
        if (selectLinkMicDialog != null && selectLinkMicDialog.isShowing()) selectLinkMicDialog.dismiss();
        if (moreMenuAdminDialog != null && moreMenuAdminDialog.isShowing()) moreMenuAdminDialog.dismiss();
        if (attentionDialog != null && attentionDialog.isShowing()) attentionDialog.dismiss();
        if (recommendDialog != null && recommendDialog.isShowing()) recommendDialog.dismiss();
        if (fbOpenDialog != null && fbOpenDialog.isShowing()) fbOpenDialog.dismiss();
        if (fbStatusDialog != null && fbStatusDialog.isShowing()) fbStatusDialog.dismiss();
    }
}
