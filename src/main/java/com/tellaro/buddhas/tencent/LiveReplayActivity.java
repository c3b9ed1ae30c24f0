/*
 * Plays back a recorded broadcast through the VOD player and rebuilds its chat by fetching the
 * stored group messages page by page, then releasing them on a one-second timer as a replay clock
 * reaches their timestamps. onCreate wires the views, dialogs and player, then starts the room
 * info request (answered in onReplayInfoCallback), the daily-task request, message paging through
 * getMsgData and onMsgResult, playback through startPlay, and the chat timer. Player events in
 * onPlayEvent drive the seek bar, the loading animation, automatic replay and the two timed
 * rejoice prompts, whose stage is tracked by isHasRejoice and rejoiceTimer. msgdatalist is shared
 * by the message callback and the timer thread and is guarded by synchronizing on itself, while
 * chat entries reach the adapter only through posts to mHandler. Lifecycle methods and a broadcast
 * receiver pause, resume and save progress, and onDestroy releases the player, timers, receiver
 * and phone listener.
 */
package com.tellaro.buddhas.tencent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AlertDialog;
import com.tellaro.buddhas.dialog.AnchorInfoDialog;
import com.tellaro.buddhas.dialog.LiveDesireDialog;
import com.tellaro.buddhas.dialog.LiveShareDialog;
import com.tellaro.buddhas.dialog.LiveWebViewDialog;
import com.tellaro.buddhas.dialog.MessageDialog;
import com.tellaro.buddhas.dialog.UserInfoDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.HomeMemberPage;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.MessageReplyPage;
import com.tellaro.buddhas.pages.SupportSamboPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.LPChatMsgListAdapter;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.tools.CensusLoader;
import com.tellaro.buddhas.tools.CustomCountDownTimer;
import com.tellaro.buddhas.tools.TimeHelper;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for the player, its own clicks, the request helper
 * and each dialog it creates, so most of the flow below arrives through these callback methods
 * rather than through direct calls.
 */
public class LiveReplayActivity extends BaseActivity
        implements ITXVodPlayListener, View.OnClickListener, ReplayRequestHelper.OnReplayRequestListener, AnchorInfoDialog.OnAnchorInfoCallBack, LiveShareDialog.OnLiveShareListener, LiveWebViewDialog.OnLiveWebListener, RejoiceView.OnViewRejoiceListener, MessageDialog.OnLiveMessageListener, LiveDesireDialog.OnLiveRankingListener, UserInfoDialog.OnUserInfoCallBack {
    private static final String TAG = LiveReplayActivity.class.getSimpleName();
    /**
     * A value of 1 locks the activity to landscape in onCreate and is handed to every dialog, the
     * chat adapter and the rejoice panel; any other value requests no orientation.
     */
    int screenMode = 0;
    ImageView loadImage = null;
    TXCloudVideoView tcVideoView = null;// 视频播放view
    RecyclerView msgRecyclerView = null;
    TextView txtUnReadMessage = null;
    LinearLayout userLayout = null;
    ImageView userImage = null;
    TextView userName = null;
    TextView memberCountsText = null;
    TextView txtPopularity = null;
    TextView followText = null;
    LinearLayout rankingLayout = null;// 排行榜按钮
    TextView fobiText = null;
    TextView sambaoText = null;
    FrameLayout dailyFrame = null;// 每日功课按钮
    TextView dailyText = null;
    View vDailyDoit = null;
    SeekBar progressSeekbar = null;
    TextView playTime = null;
    TextView surplusTime = null;
    ImageView playImage = null;
    TextView messageText = null;
    ImageView rejoiceImage = null;
    ImageView shareImage = null;
    ImageView closeImage = null;
    RejoiceView rejoiceView = null;// 随喜布施面板
    /**
     * Created while the activity is constructed, so it posts to the main thread; notifyMsg relies
     * on this to touch the adapter from the timer thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Starts true and is cleared the first time onResume finds the video paused by the user; only
     * that one resume restarts playback through startPlay.
     */
    protected boolean mPausing = true;// 暂停生命周期流程
    int temple_id = 0;
    int attentionNum = 0;// 关注数量
    /**
     * Kept as the raw string from room info; getMsgData parses it with Integer.valueOf when
     * loading page 1, so it must hold a whole number, as the default "0" does.
     */
    String true_start_time = "0";// 直播开始时间
    String charity_title = "";
    String charity_link = "";
    AlertDialog alertDialog = null;
    /**
     * Next chat page to request, starting at 1; onMsgResult raises it after every successful page
     * and the PLAY_END branch resets it to 1 for the replay.
     */
    int pageNums = 1;
    /**
     * Holds what TCUtils.getTimeLong returned for the stream start; the timer treats a message
     * batch as due once the same conversion of its timestamp is no longer above this clock.
     */
    long startTimes = 0;
    private Timer mBroadcastTimer;
    private BroadcastTimerTask mBroadcastTimerTask;
    /**
     * The list the chat adapter displays; it is changed only inside Runnables posted by notifyMsg,
     * apart from the clear on replay, and never grows past 1001 entries.
     */
    private ArrayList<TCChatEntity> mArrayListChatEntity = new ArrayList<TCChatEntity>();// 消息列表

    /**
     * Fetched message batches waiting to be shown, kept in the order the server returned them; the
     * timer checks only the head, so each batch waits until every batch in front of it has been
     * shown.
     */
    private ArrayList<MsgObject> msgdatalist = new ArrayList<MsgObject>();// 消息列表
    private LPChatMsgListAdapter mChatMsgListAdapter = null;
                                                                            // 聊天室消息列表的Adapter
    private boolean mVideoPause = false;// 视频播放暂停
    /**
     * True only after startVodPlay returns 0, and false again after stopPlay; the play button uses
     * it to choose between toggling pause and starting playback over.
     */
    private boolean mPlaying = false;// 是否处于正在播放的状态
    /**
     * While true, PLAY_EVT_PLAY_PROGRESS events are ignored so the player does not move the thumb
     * under the user's finger.
     */
    private boolean mStartSeek = false;// 滑动进度条
    /**
     * Time of the last seek release or accepted progress update; onPlayEvent drops progress events
     * that arrive within 500 ms of it.
     */
    private long mTrackingTouchTS = 0;// 拖动Seek项
    /**
     * Stays -1 until room info supplies the follow state; onReplayInfoCallback shows the follow
     * button only for 0, and the follow callbacks update it.
     */
    private int isAttention=-1;
    // 模块控件
    ReplayBroadcastReceiver replayReceiver = null;
    TXVodPlayer mTXVodPlayer = null;// 视频播放SDK对象
    TXVodPlayConfig mTXVPConfig = null;// SDK配置
    PlayerPhoneStateListener phoneListener = null;// 电话监听
    ReplayRequestHelper replayHelper = null;// 直播间功能请求类
    AnchorInfoDialog anchorDialog = null;// 主播信息面板
    UserInfoDialog userInfoDialog = null;
    LiveShareDialog liveShareDialog = null;
    LiveDesireDialog rankingDialog = null;// 排行榜面板
    LiveWebViewDialog webViewDialog = null;// webView面板
    MessageDialog messageDialog = null;// 留言面板
    // 模块数据
    int comeMode = 0;
    int mLiveRoomid = 0;
    String mLiveCoverUrl = "";
    String mLiveGroupid = "";
    String mLiveFileId = "";
    String mLivePlayUrl = "";
    String mUserId = "";
    String mUserNickname = "";
    String mUserHeadPic = "";
    int mPusherServerUserId = 0;
    String mPusherIMUserId = "";
    String mPusherNickname = "";
    String mPusherHeadpic = "";
    /**
     * Defaults to 10 until room info overwrites it; a value of 10 swaps the rejoice button
     * background and is passed on to the anchor dialog.
     */
    int usertype = 10;
    int avatarLight = 0;// 头像框
    String famai = "";// 法脉
    String content = ""; // 简介
    String guanchan_number = "";// 观禅编号
    long mMemberCount = 0;
    long mRenQiZhi = 0;// 人气值
    int mFobiTotal = 0;
    int mYuanliTotal = 0;
    /**
     * Entry time in milliseconds; onDestroy reports the interval from here to the moment of
     * destruction as the viewing duration.
     */
    long comeTimes = 0;
    App appDefault = null;
    int isHasRejoice = 1; // 1-未开始, 2-已经开始, 3-已经提示
    /**
     * Stays true until PLAY_EVT_PLAY_BEGIN arrives; while it is true the play button only shows a
     * loading toast, and the background broadcast leaves the player alone.
     */
    boolean isLoader = true;
    /**
     * Shared by the sambo button and the web share callback, so a tap on either within one second
     * of a tap on the other is also dropped.
     */
    private long mLastClickTime = 0;//最后时间
    /**
     * Created once playback begins on a video of at least five minutes; paused and resumed
     * together with the player and cancelled in onDestroy.
     */
    CustomCountDownTimer rejoiceTimer = null;// 计时器
    /**
     * shareFile_id, shareType and shareLiveid are filled by onShareCallback and read back by
     * umShareListener once the share library reports success.
     */
    String shareFile_id = "";
    int shareType;
    int shareLiveid;
    /**
     * Receives the share library's outcome; only a successful share is reported back to the
     * helper, using the values onShareCallback stored, with its final argument set to true.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (replayHelper != null)
                replayHelper.getShareInfo(platform, mPusherServerUserId, shareType, shareLiveid, shareFile_id, true);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            doToast(" 分享失败啦");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            doToast(" 分享取消了");
        }

        @Override
        public void onStart(SHARE_MEDIA arg0) {
        }
    };

    /**
     * Sets up the whole screen, then starts the requests, playback and chat timer; the calls at
     * the end depend on the player, adapter and helper created earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isStatusBar = true;
        isDarkFont = false;
        isLiveShow = true;
        super.onCreate(savedInstanceState);
        // 保持Activity处于唤醒状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenMode = getIntent().getIntExtra("screen_mode", 0);
        comeMode = getIntent().getIntExtra("come_mode", 0);// 是否信息点击进入
        // Landscape is requested before setContentView, so the layout is inflated for that
        // orientation.
        if (screenMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
        }
        setContentView(R.layout.livec_replay_activity);
        RegHelper.setStatuBarPage(LiveReplayActivity.this, findViewById(R.id.statusBarView));// 状态栏占位
        MusicUtils.getIntance().closeWin(4);// 关闭APP自带音乐播放
        AppUtils.muteAudioFocus(this, true);// 启动屏蔽其他音乐播放音频焦点
        comeTimes = System.currentTimeMillis();
        appDefault = (App) getApplication();
        // 广播接收
        replayReceiver = new ReplayBroadcastReceiver();
        // The receiver registered here is unregistered in onDestroy; the three actions are handled
        // in ReplayBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UDERDATA_VIDEO_CLOSE);// 关闭视频播放器
        intentFilter.addAction("FragmentWbviewDialog");// 关闭webview
        intentFilter.addAction(App.MESSAGE_PAGE_BACKGROUND);// 切换APP前后台
        registerReceiver(replayReceiver, intentFilter);
        alertDialog = new AlertDialog(LiveReplayActivity.this, screenMode);
        mLiveRoomid = getIntent().getIntExtra("pusher_id", 0);
        mLiveCoverUrl = getIntent().getStringExtra("cover_pic");
        mLiveGroupid = getIntent().getStringExtra("group_id");
        mLiveFileId = getIntent().getStringExtra("file_id");
        mLivePlayUrl = getIntent().getStringExtra("play_url");
        mUserId = TCUserInfoMgr.getInstance().getUserId();
        mUserNickname = TCUserInfoMgr.getInstance().getNickname();
        mUserHeadPic = TCUserInfoMgr.getInstance().getHeadPic();
        UserData userData = ((App) getApplication()).getUserData();
        // When the chat user manager has no id, the logged-in app user supplies the id, nickname
        // and photo instead.
        if (null == mUserId && null != userData) {
            mUserId = userData.getUsername();
            mUserNickname = userData.getNickname();
            mUserHeadPic = userData.getUserphoto();
        }
        loadImage = (ImageView) findViewById(R.id.loadImage);// Lodaing图
        tcVideoView = (TXCloudVideoView) findViewById(R.id.tcVideoView);// 视频播放view
        msgRecyclerView = (RecyclerView) findViewById(R.id.msgRecyclerView);
        txtUnReadMessage = (TextView) findViewById(R.id.txtUnReadMessage);// 未读消息数量
        userLayout = (LinearLayout) findViewById(R.id.userLayout);// 主播信息
        userImage = (ImageView) findViewById(R.id.userImage);// 用户头像
        userName = (TextView) findViewById(R.id.userName);// 用户名字
        followText = (TextView) findViewById(R.id.followText);// 关注按钮
        rankingLayout = (LinearLayout) findViewById(R.id.rankingLayout);// 排行榜
        fobiText = (TextView) findViewById(R.id.fobiText);// 愿力值
        sambaoText = (TextView) findViewById(R.id.sambaoText);// 供僧
        memberCountsText = (TextView) findViewById(R.id.memberCountsText);// 在看人数
        txtPopularity = (TextView) findViewById(R.id.txtPopularity);// 人气值
        dailyFrame = (FrameLayout) findViewById(R.id.dailyFrame);// 每日功课Frame
        dailyText = (TextView) findViewById(R.id.dailyText);// 每日功课
        vDailyDoit = findViewById(R.id.vDailyDoit);// 每日功课按钮闪烁
        playTime = (TextView) findViewById(R.id.playTime);// 已播放时间
        surplusTime = (TextView) findViewById(R.id.surplusTime);// 剩余时间
        progressSeekbar = (SeekBar) findViewById(R.id.progressSeekbar);// 视频拖动条
        playImage = (ImageView) findViewById(R.id.playImage);// 播放暂停按钮
        messageText = (TextView) findViewById(R.id.messageText);// 我要留言按钮
        rejoiceImage = (ImageView) findViewById(R.id.rejoiceImage);// 随喜布施按钮
        shareImage = (ImageView) findViewById(R.id.shareImage);// 直播分享按钮
        closeImage = (ImageView) findViewById(R.id.closeImage);// 关闭按钮
        rejoiceView = (RejoiceView) findViewById(R.id.rejoiceView);// 随喜面板
        rankingLayout.setVisibility(View.GONE);
        Resources res = getResources();
        int mScreenWidth = res.getDisplayMetrics().widthPixels;
        // The message button takes 400/750 of the screen width, so on a 1080-pixel-wide screen it
        // becomes 576 pixels.
        messageText.getLayoutParams().width = mScreenWidth * 400 / 750;
        userLayout.setOnClickListener(this);
        followText.setOnClickListener(this);
        rankingLayout.setOnClickListener(this);
        sambaoText.setOnClickListener(this);
        dailyFrame.setOnClickListener(this);
        playImage.setOnClickListener(this);
        messageText.setOnClickListener(this);
        rejoiceImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        rejoiceView.setOnViewRejoiceListener(this);
        isLoader = true;
        replayHelper = new ReplayRequestHelper(LiveReplayActivity.this);
        replayHelper.setOnReplayRequestListener(this);
        // 主播信息面板
        anchorDialog = new AnchorInfoDialog(LiveReplayActivity.this, screenMode);
        anchorDialog.setOnAnchorInfoCallBack(this);
        userInfoDialog = new UserInfoDialog(LiveReplayActivity.this, screenMode);
        userInfoDialog.setOnUserInfoCallBack(this);
        liveShareDialog = new LiveShareDialog(LiveReplayActivity.this, screenMode);
        liveShareDialog.setOnLiveShareListener(this);
        rankingDialog = new LiveDesireDialog(LiveReplayActivity.this, screenMode);
        rankingDialog.setOnLiveRankingListener(this);
        // The player draws into tcVideoView and reports back through onPlayEvent and onNetStatus;
        // with auto-play on, startVodPlay alone starts playback.
        mTXVodPlayer = new TXVodPlayer(this);
        mTXVPConfig = new TXVodPlayConfig();
        mTXVodPlayer.setPlayerView(tcVideoView);
        mTXVodPlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);// 显示模式
        mTXVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);// 填充模式
        mTXVodPlayer.setVodListener(this);
        mTXVodPlayer.setConfig(mTXVPConfig);
        mTXVodPlayer.enableHardwareDecode(true); // 硬解
        mTXVodPlayer.setAutoPlay(true); // 自动播放
        // 设定拖动条的事件响应
        progressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (null != playTime) {
                    playTime.setText(TCUtils.formattedTime(seekBar.getProgress()));
                }

                if (null != surplusTime) {
                    surplusTime.setText("- " + TCUtils.formattedTime(seekBar.getMax() - seekBar.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mStartSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only on release; recording the release time makes onPlayEvent
                // skip the next 500 ms of progress events, so the thumb does not jump back to the
                // old position.
                mTXVodPlayer.seek(seekBar.getProgress());
                mTrackingTouchTS = System.currentTimeMillis();
                mStartSeek = false;
            }
        });
        // The adapter is given txtUnReadMessage so it can show the unread count itself; entries
        // arrive later through notifyMsg.
        mChatMsgListAdapter = new LPChatMsgListAdapter(this, msgRecyclerView, mArrayListChatEntity);
        mChatMsgListAdapter.setScreenMode(screenMode);
        mChatMsgListAdapter.setTxtUnReadMessage(txtUnReadMessage);
        msgRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        msgRecyclerView.setAdapter(mChatMsgListAdapter);
        mChatMsgListAdapter.notifyDataSetChanged();
        // The loading animation stays on until playback begins or progress moves past the bar;
        // after the requests go out, startPlay starts the video and setMsgData starts the chat
        // timer.
        setLoadAnimView(true);
        replayHelper.getInfoData(mLiveFileId);
        replayHelper.getDailyData();
        getMsgData(mLiveGroupid);
        startPlay();
        setMsgData();
        // The phone listener holds the player only weakly and mutes it during calls; onDestroy
        // clears that reference and stops listening.
        phoneListener = new PlayerPhoneStateListener(mTXVodPlayer);
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);// 监听手机状态
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the anchor and room fields from the info JSON and updates the header views; any
     * failure, including a JSON error turned into errcode -1, shows a toast and closes the
     * activity.
     */
    @Override
    public void onReplayInfoCallback(int errcode, String message, String extra) {
        UserData userData = appDefault.getUserData();
        int jsonIsDailyTask = 0;
        int isShare = -1;
        if (errcode == 0) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                mPusherServerUserId = RegHelper.getJSONInt(jsonObject, "uid");
                mPusherIMUserId = RegHelper.getJSONString(jsonObject, "username");
                mPusherNickname = RegHelper.getJSONString(jsonObject, "nickname");
                mPusherHeadpic = RegHelper.getJSONString(jsonObject, "picurl");
                isAttention = RegHelper.getJSONInt(jsonObject, "isAttention");
                usertype = RegHelper.getJSONInt(jsonObject, "usertype");
                famai = RegHelper.getJSONString(jsonObject, "famai");
                content = RegHelper.getJSONString(jsonObject, "content");
                attentionNum = RegHelper.getJSONInt(jsonObject, "attentionNum");
                mMemberCount = RegHelper.getJSONLong(jsonObject, "viewer_count");
                RegHelper.getJSONInt(jsonObject, "open_ranking");
                mFobiTotal = RegHelper.getJSONInt(jsonObject, "amount_count");
                mYuanliTotal = RegHelper.getJSONInt(jsonObject, "yuanlizhi");
                isShare = RegHelper.getJSONInt(jsonObject, "isShare");// !=1 不显示分享按钮
                guanchan_number = RegHelper.getJSONString(jsonObject, "guanchan_number");// 观禅号
                // 每日功课
                jsonIsDailyTask = RegHelper.getJSONInt(jsonObject, "is_showdailytask");
                true_start_time = RegHelper.getJSONString(jsonObject, "true_start_time");
                // optLong falls back to 0 when the key is missing, and the seconds value is
                // multiplied by 1000 before conversion, the same way getMsgData and the timer
                // convert their timestamps.
                startTimes = TCUtils.getTimeLong(jsonObject.optLong("true_start_time") * 1000L);
                charity_title = RegHelper.getJSONString(jsonObject, "charity_title");// 每日功课标题
                charity_link = RegHelper.getJSONString(jsonObject, "charity_link");// 每日功课网址
                mLivePlayUrl = RegHelper.getJSONString(jsonObject, "play_url");
                temple_id = RegHelper.getJSONInt(jsonObject, "templeid");
                mRenQiZhi = RegHelper.getJSONInt(jsonObject, "renqizhi");
                avatarLight = RegHelper.getJSONInt(jsonObject, "avatarLight");// 头像光圈
            } catch (Exception e) {
                e.printStackTrace();
                // A null extra means no response body, so the network message is used; otherwise
                // the text was present but not valid JSON.
                errcode = -1;
                message = getResources().getString(extra == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // 主播UI信息
        if (errcode == 0) {
            TCUtils.showCirclepicWithUrl(LiveReplayActivity.this, userImage, mPusherHeadpic, R.drawable.head_photo_default);
            userName.setText(TCUtils.getLimitString(mPusherNickname, 10));
            txtPopularity.setText("人气:" + mRenQiZhi);
            memberCountsText.setText("观看:" + String.format(Locale.CHINA, "%d", mMemberCount));
            fobiText.setText("愿力:" + mYuanliTotal);
            // Share appears only when isShare is 1, the sambo button only for a positive temple
            // id, and the daily button only when is_showdailytask is 1.
            shareImage.setVisibility(isShare == 1 ? View.VISIBLE : View.GONE);
            sambaoText.setVisibility(temple_id > 0 ? View.VISIBLE : View.GONE);
            dailyFrame.setVisibility(jsonIsDailyTask == 1 ? View.VISIBLE : View.GONE);
            CensusLoader.getInstance().setAppCensusData(5, String.valueOf(mPusherServerUserId), mLiveRoomid);
            if (usertype == 10)
                rejoiceImage.setBackgroundResource(R.drawable.image_menu_appreciate);
            // The follow button is hidden in the viewer's own room; otherwise it shows only while
            // isAttention is 0.
            if (userData != null && mPusherServerUserId == userData.getUserid()) {
                followText.setVisibility(View.GONE);
            } else followText.setVisibility(isAttention == 0 ? View.VISIBLE : View.GONE);
        } else doToast(message);
        if (errcode != 0) finish();
    }

    /**
     * Dispatches taps on the header and bottom bar; follow, rejoice, message, daily task and sambo
     * all send a logged-out user to LoginPage first.
     */
    @Override
    public void onClick(View v) {
        UserData userData = appDefault.getUserData();
        switch (v.getId()) {
            case R.id.closeImage:// 退出播
                // Passes the last known viewer count to the app, with 0 as the third argument,
                // before leaving.
                appDefault.updateLiveData(mLiveRoomid, (int) mMemberCount, 0);
                finish();
                break;
            case R.id.followText: // 关注
                if (userData == null) {
                    startLoginRequest();
                    return;
                }

                if (null != replayHelper)
                    replayHelper.setAttentionData(userData, mPusherServerUserId, 0);
                break;
            case R.id.userLayout:// 主播信息面板
                anchorDialog.setAnchorInfoData(appDefault, mLiveRoomid, mPusherServerUserId, isAttention, attentionNum, mPusherHeadpic, mPusherNickname, guanchan_number, famai, content, mFobiTotal, mYuanliTotal, usertype, avatarLight);
                anchorDialog.show();
                break;
            case R.id.rankingLayout:// 排行榜面板
                rankingDialog.setRankingData(mLiveRoomid, mPusherServerUserId);
                rankingDialog.show();
                break;
            case R.id.playImage:// 暂停播放按钮
                // isLoader is cleared only by PLAY_EVT_PLAY_BEGIN, so taps before the first frame
                // begins are refused.
                if (isLoader) {//正在加载
                    doToast("视频正在加载..");
                    return;
                }
                // Tracing a tap while the video plays: mVideoPause is false, so the icon becomes
                // selected, player and timer pause, and the flag flips to true; the next tap
                // undoes each step.
                if (mPlaying) {
                    if (playImage != null) {
                        playImage.setSelected(!mVideoPause);
                    }
                    if (mVideoPause) {
                        mTXVodPlayer.resume();
                        if (null != rejoiceTimer) rejoiceTimer.resume();// 开始计时
                    } else {
                        mTXVodPlayer.pause();
                        if (null != rejoiceTimer) rejoiceTimer.pause();// 暂停计时
                    }
                    mVideoPause = !mVideoPause;
                } else {
                    if (playImage != null) {
                        playImage.setSelected(false);
                    }
                    startPlay();
                }
                break;
            case R.id.rejoiceImage: // 随喜布施
                if (userData == null) {
                    startLoginRequest();
                    return;
                }
                // Type 1 asks the helper for the balance and toggles the panel;
                // onRejoiceDataCallback fills it once the balance arrives.
                setRejoiceViewShow(true, 1);
                break;
            case R.id.shareImage:// 分享按钮
                liveShareDialog.setShareData(1, 3, false);
                liveShareDialog.show();
                break;
            case R.id.messageText: // 我要留言
                if (userData == null) {
                    startLoginRequest();
                    return;
                }
                // Messages addressed to the viewer's own user id are refused before
                // MessageReplyPage opens.
                if (mPusherServerUserId == userData.getUserid()) {
                    doToast("不能给自己留言");
                    return;
                }
                Intent intent = new Intent(LiveReplayActivity.this, MessageReplyPage.class);
                intent.putExtra("touid", mPusherServerUserId);
                intent.putExtra("replyid", 0);// 回复ID
                intent.putExtra("screenMode", screenMode);
                startActivity(intent);
                break;
            case R.id.dailyFrame: // 每日功课
                if (userData == null) {
                    startLoginRequest();
                    return;
                }
                webViewDialog = new LiveWebViewDialog(LiveReplayActivity.this);
                webViewDialog.setOnLiveWebListener(LiveReplayActivity.this);
                // The query is appended with "&", so charity_link has to carry its own query
                // string already; the user id and token are added for the page to use.
                webViewDialog.setWebData(true, charity_title, (charity_link + "&phonetype=2&version=" + App.getVersionName() + "&userid=" + userData.getUserid() + "&token=" + userData.getToken()), 0, false, 0);
                webViewDialog.show();
                break;
            case R.id.sambaoText: // 供僧
                // 防止1秒内重复点击
                if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
                    if (userData == null) {
                        startLoginRequest();
                        return;
                    }
                    Intent SupportSambo = new Intent(LiveReplayActivity.this, SupportSamboPage.class);
                    SupportSambo.putExtra("temple_id", temple_id);
                    SupportSambo.putExtra("comeType", 1);
                    startActivity(SupportSambo);
                }
                mLastClickTime = System.currentTimeMillis();// 最后点击时间
                break;
            default:
                break;
        }
    }

    /**
     * 计时器 到时提示感恩布施
     */
    private void setRejoiceTimeShow(long second) {
        // Counts down second*1000 ms in one-second ticks, so the 300 passed from onPlayEvent gives
        // five minutes; pause and resume elsewhere stretch it by the time the video spends paused.
        rejoiceTimer = new CustomCountDownTimer(second * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtils.e("---", "millisUntilFinished " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                // On expiry the timer is cancelled and the type 2 thank-you prompt opens in the
                // rejoice panel.
                rejoiceTimer.cancel();
                setRejoiceViewShow(true, 2);
            }
        };
        rejoiceTimer.start();
    }

    // 1-获取福币, 2-感恩提示, 3-随喜成功, 4-余额不足
    private void setRejoiceViewShow(boolean mShow, int rejoiceType) {
        // Types 2 to 4 fill the panel with fixed text, while type 1 only requests data and leaves
        // filling it to onRejoiceDataCallback.
        if (mShow) {
            if (rejoiceType == 1) {
                if (null != replayHelper) replayHelper.getRejoiceData();//获取布施
            } else if (rejoiceType == 2) {
                rejoiceView.updateRejoiceView(screenMode, rejoiceType, 0, "一切布施中，法布施为最随喜无量寿佛\n所得福德果报无量无边。");
            } else if (rejoiceType == 3) {
                rejoiceView.updateRejoiceView(screenMode, rejoiceType, 0, "感恩师兄随喜\n本次随喜平台已代为通知法师本人");
            } else if (rejoiceType == 4) {
                rejoiceView.updateRejoiceView(screenMode, rejoiceType, 0, "您的福币余额不足\n请获取福币后重新随喜");
            }
        }
        // The visibility toggles: the panel is made visible only when showing is requested and it
        // is currently GONE, and in every other case it becomes GONE, so callers hide it first
        // when they need it shown.
        rejoiceView.setVisibility(mShow && rejoiceView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the panel's buttons: type 1 submits the chosen amount for this anchor and room, type
     * 2 reloads the balance, type 4 opens the recharge page, and types 3 and 5 just close the
     * panel.
     */
    @Override
    public void onViewRejoiceListener(int mType, String asString) {
        if (mType == 1) {
            if (replayHelper != null) replayHelper.setRejoiceSubmit(asString, mPusherServerUserId, mLiveRoomid);
        } else if (mType == 2) {
            rejoiceView.setVisibility(View.GONE);
            // The panel was set to GONE just above, so this toggle makes it visible again while
            // the balance reloads.
            setRejoiceViewShow(true, 1);// 获取福币
        } else if (mType == 3) {
            rejoiceView.setVisibility(View.GONE);
        } else if (mType == 4) {
            rejoiceView.setVisibility(View.GONE);
            Intent intent = new Intent(LiveReplayActivity.this, VoucherCenterPage.class);
            startActivity(intent);
        } else if (mType == 5) {
            rejoiceView.setVisibility(View.GONE);
        }
    }

    /**
     * Code 0 shows the balance in the panel, code 2 hides the panel and sends the user to log in,
     * and any other code shows the server message.
     */
    @Override
    public void onRejoiceDataCallback(int errcode, int amount, String errmsg) {
        if (errcode == 0) {
            rejoiceView.updateRejoiceView(screenMode, 1, amount, null);
        } else if (errcode == 2) {
            rejoiceView.setVisibility(View.GONE);
            startLoginRequest();
        } else {
            doToast(errmsg);
        }
    }

    /**
     * The panel is hidden first so the toggle in setRejoiceViewShow reopens it with the result:
     * code 0 gives the success text and code 3 the insufficient-balance text with a recharge
     * option.
     */
    @Override
    public void onRejoiceSubmitCallback(int errcode, String errmsg) {
        rejoiceView.setVisibility(View.GONE);
        if (errcode == 0) {
            setRejoiceViewShow(true, 3);
        } else if (errcode == 3) {
            doToast(errmsg);
            setRejoiceViewShow(true, 4);
        } else {
            doToast(errmsg);
        }
    }

    private void startLoginRequest() {
        // 登录
        Intent intent = new Intent(LiveReplayActivity.this, LoginPage.class);
        startActivity(intent);
    }

    /**
     * A new web dialog is built for every request and replaces the one held in webViewDialog.
     */
    @Override
    public void onSetWebView(String asString) {
        webViewDialog = new LiveWebViewDialog(LiveReplayActivity.this);
        webViewDialog.setOnLiveWebListener(LiveReplayActivity.this);
        webViewDialog.setWebData(false, "什么是愿力值", asString, 0, false, 0);
        webViewDialog.show();
    }

    /**
     * The tapped chat entity and the anchor and room ids are passed on, together with mType, to
     * fill the user card before it opens.
     */
    @Override
    public void onOpenUserInfoDialog(int mType, TCChatEntity mTCChatEntity) {
        userInfoDialog.initUserId(mTCChatEntity, mPusherServerUserId, mLiveRoomid, mType, false, false);
        userInfoDialog.show();
    }

    /**
     * Type 1 sends the user to log in, type 2 opens a reply to the chat sender, and type 5 opens
     * the ranking dialog unless the message dialog is already showing.
     */
    @Override
    public void onUserInfoCallBack(int mType, TCChatEntity mTCChatEntity, int kickOutStoreid, int mute) {
        if (mType == 1) {// 登录
            startLoginRequest();
        } else if (mType == 2) {// 回复

            // The message dialog is created only once and reused by both the user card and the
            // anchor card.
            if (messageDialog == null) {
                messageDialog = new MessageDialog(LiveReplayActivity.this, screenMode);
                messageDialog.setMessageListener(LiveReplayActivity.this);
            }
            messageDialog.setMessageParam(-1, mTCChatEntity.getNickName(), kickOutStoreid, false);
            messageDialog.show();
        } else if (mType == 5) {// 支持
            if (null != rankingDialog) {
                if (messageDialog == null || !messageDialog.isShowing()) {
                    rankingDialog.show();
                }
            }
        }
    }

    /**
     * Reopens the anchor card with the current field values, whatever refreshLoader says.
     */
    @Override
    public void onBackAnchorInfo(boolean refreshLoader) {
        anchorDialog.setAnchorInfoData(appDefault, mLiveRoomid, mPusherServerUserId, isAttention, attentionNum, mPusherHeadpic, mPusherNickname, guanchan_number, famai, content, mFobiTotal, mYuanliTotal, usertype, avatarLight);
        anchorDialog.show();
    }

    /**
     * Type 1 opens sharing from the web page, with a one-second guard through mLastClickTime, and
     * type 2 refreshes the daily-task state.
     */
    @Override
    public void onWebItemListener(int mType, int lux_id, int recent_log_id) {
        if (mType == 1) {// 直播分享
            long timeZhibo = System.currentTimeMillis();
            // A blocked tap still moves the last-click time forward, so the guard lasts until a
            // full second passes without taps.
            if (0 != mLastClickTime && (timeZhibo - mLastClickTime) <= 1000) {
                mLastClickTime = System.currentTimeMillis();// 最后点击时间
                return;
            }
            mLastClickTime = System.currentTimeMillis();// 最后点击时间
            liveShareDialog.setShareData(5, lux_id, recent_log_id, false);
            liveShareDialog.show();
        } else if (mType == 2) {
            if (replayHelper != null) replayHelper.getDailyData();
        }
    }

    @Override
    public void onJavaScriptLogin() {
    }

    /**
     * The share dialog is filled with the URL the page supplied rather than the one for this room.
     */
    @Override
    public void onJavaScriptShare(int livemode, int liveId, String shareUrl) {
        liveShareDialog.setShareData(1, livemode, shareUrl, 2, false);
        liveShareDialog.show();
    }

    /**
     * Recharge is opened with fromtype 1 only for a logged-in user; otherwise login opens first.
     */
    @Override
    public void onJavaScriptRecharge() {
        UserData userData = appDefault.getUserData();// 判断登录
        if (userData == null) {
            startLoginRequest();
        } else {
            Intent intent = new Intent(LiveReplayActivity.this, VoucherCenterPage.class);
            intent.putExtra("fromtype", 1);
            startActivity(intent);
        }
    }

    @Override
    public void onViewRejoiceDismiss(boolean mIsAfter) {
    }

    @Override
    public void onDialogDismiss(boolean mIsAfter) {
    }

    @Override
    public void onViewDismiss(boolean mIsAfter) {
    }

    /**
     * Syncs the follow state with the app and the header; popularity moves by one, for example 57
     * becomes 58 after a follow, while any value other than 1 counts as an unfollow and subtracts
     * one.
     */
    @Override
    public void onAttentionCallback(int is_attention) {
        isAttention = is_attention;
        appDefault.updateFollowData(mPusherServerUserId, isAttention);
        followText.setVisibility(isAttention == 1 ? View.GONE : View.VISIBLE);
        mRenQiZhi += (isAttention == 1 ? 1 : -1);// 关注人气值+1, 取消-1
        txtPopularity.setText("人气:" + mRenQiZhi);
    }

    /**
     * An image id of 0 or less is replaced by the room id, and the last argument false marks this
     * as the request for share content rather than the report sent after a successful share.
     */
    @Override
    public void onShareItemListener(SHARE_MEDIA mediaShare, int mediaType, String shareUrl, int imgId, boolean isMiniShare) {
        if (replayHelper != null)
            replayHelper.getShareInfo(mediaShare, mPusherServerUserId, mediaType, imgId <= 0 ? mLiveRoomid : imgId, mLiveFileId, false);
    }

    /**
     * The blinking dot shows while the count is positive, and the title shows only when it is not
     * empty.
     */
    @Override
    public void onDailyCallback(int onDaliyDoits, String charitytitle) {
        if (dailyText != null) {
            vDailyDoit.setVisibility(onDaliyDoits > 0 ? View.VISIBLE : View.GONE);
            dailyText.setVisibility(TextUtils.isEmpty(charitytitle) ? View.GONE : View.VISIBLE);
            dailyText.setText(charitytitle);
        }
    }

    /**
     * Forwards dialog dismissals to setRightViewShow so the daily button follows the panel in
     * landscape.
     */
    @Override
    public void onDismiss(boolean mIsAfter) {
        setRightViewShow(screenMode, mIsAfter);
    }

    /**
     * 主播资料回调
     */
    @Override
    public void onAnchorInfoCallBack(int mType, int mIsAttentionAfter) {
        appDefault.getUserData();
        // Types 1 and 5 open the anchor or member home page, or finish when comeMode is 1 so the
        // page underneath is shown instead; type 3 applies a follow change made inside the card,
        // type 2 asks for login and type 4 opens a private message.
        if (mType == 1) {// 分直播回看 + 直播TA
            if (comeMode == 1) {
                finish();
                return;
            }
            Intent intentAnchor = new Intent(LiveReplayActivity.this, HomeAnchorPage.class);
            intentAnchor.putExtra("serverUserId", mPusherServerUserId);
            intentAnchor.putExtra("startType", 5);// 信息点.
            startActivity(intentAnchor);
            anchorDialog.dismiss();
        } else if (mType == 5) {// 会员信息点进入
            if (comeMode == 1) {
                finish();
                return;
            }
            Intent intentAnchor = new Intent(LiveReplayActivity.this, HomeMemberPage.class);
            intentAnchor.putExtra("serverUserId", mPusherServerUserId);
            intentAnchor.putExtra("startType", 5);// 信息点.
            startActivity(intentAnchor);
            anchorDialog.dismiss();
        } else if (mType == 3) {// 关注按钮
            isAttention = mIsAttentionAfter;
            // This path shows the follow button only for 0, while onAttentionCallback shows it for
            // every value except 1.
            followText.setVisibility(isAttention == 0 ? View.VISIBLE : View.GONE);
            mRenQiZhi += (isAttention == 1 ? 1 : -1);// 关注人气值+1, 取消-1
            txtPopularity.setText("人气:" + mRenQiZhi);
        } else if (mType == 2) {// 登录
            startLoginRequest();
        } else if (mType == 4) {// 私信
            if (messageDialog == null) {
                messageDialog = new MessageDialog(LiveReplayActivity.this, screenMode);
                messageDialog.setMessageListener(LiveReplayActivity.this);
            }
            messageDialog.setMessageParam(-1, mUserNickname, mPusherServerUserId, true);
            messageDialog.show();
        }
    }

    /**
     * 横屏时随面板显示/隐藏每日功课按钮
     */
    public void setRightViewShow(int screeMode, boolean mIsAfter) {
        // Only in landscape and only while the daily button is visible, it is hidden when mIsAfter
        // is false and kept visible when it is true.
        if (screeMode == 1) {// 横屏
            if (dailyFrame == null) return;
            if (dailyFrame.getVisibility() == View.VISIBLE) {//是否有每日任务
                dailyFrame.setVisibility(!mIsAfter ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * 检查播放地址是否合法
     */
    private boolean checkPlayUrl() {
        // rtmp passes the first check but not the second, so only http or https URLs containing
        // ".flv", ".m3u8" or ".mp4" get through; only the mp4 test ignores letter case, so ".MP4"
        // passes while ".FLV" does not.
        if ((TextUtils.isEmpty(mLivePlayUrl) || (!mLivePlayUrl.startsWith("http://") && !mLivePlayUrl.startsWith("https://") && !mLivePlayUrl.startsWith("rtmp://")))) {
            Toast.makeText(getApplicationContext(), "播放地址不合法，目前仅支持rtmp,flv,hls,mp4播放方式!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // 点播不支持rtmp
        if ((!mLivePlayUrl.startsWith("http://") && !mLivePlayUrl.startsWith("https://")) || (!mLivePlayUrl.contains(".flv") && !mLivePlayUrl.contains(".m3u8") && !mLivePlayUrl.toLowerCase().contains(".mp4"))) {
            Toast.makeText(getApplicationContext(), "播放地址不合法，点播目前仅支持flv,hls,mp4播放方式!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 使用SDK播放时，需要调用播放接口
     */
    protected void startPlay() {
        // A URL rejected by checkPlayUrl only shows a toast, but a failed startVodPlay stops the
        // view, returns a result message to the caller and finishes the activity.
        if (!checkPlayUrl()) {
            return;
        }
        int result = mTXVodPlayer.startVodPlay(mLivePlayUrl);
        if (result != 0) {
            Intent rstData = new Intent();
            if (result == -1) {
                String tmp = "非腾讯云链接，若要放开限制请联系腾讯云商务团队";
                LogUtils.d(TAG, tmp);
                rstData.putExtra("activity_result", tmp);
            } else {
                LogUtils.d(TAG, "视频流播放失败，Error:");
                rstData.putExtra("activity_result", "非腾讯云链接，若要放开限制请联系腾讯云商务团队");
            }
            //说明播放没有成功, 首次播放失败时立即退出Activity
            tcVideoView.onPause();
            stopPlay(true);
            setResult(RESULT_OK, rstData);
            finish();
            return;
        }
        mPlaying = true;
    }

    /**
     * 暂停，结束时，调用该函数停止播放
     */
    protected void stopPlay(boolean clearLastFrame) {
        // Passing true also detaches the listener, so no more events reach onPlayEvent; the
        // automatic replay passes false so the restarted playback keeps reporting.
        if (clearLastFrame) {
            this.mTXVodPlayer.setVodListener(null);
        }
        if (null != mTXVodPlayer) {
            mTXVodPlayer.stopPlay(clearLastFrame);
            mPlaying = false;
        }
    }

    /**
     * The dialog's button finishes the activity; when the dialog is missing or the activity is
     * already finishing, playback stops and no dialog appears.
     */
    private void showErrorAndQuit(String errorMsg) {
        tcVideoView.onPause();
        stopPlay(true);
        if (alertDialog != null && !isFinishing()) {
            alertDialog.setMessage(errorMsg);
            alertDialog.setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }

    }

    /**
     * APP退出时停止播放
     */
    @Override
    public void onReceiveAppExit() {
        // Stops playback and clears the last frame when the app-wide exit notice reaches this
        // activity.
        super.onReceiveAppExit();
        tcVideoView.onPause();
        stopPlay(true);
    }

    /**
     * 生命周期函数
     */
    @Override
    protected void onResume() {
        // A video the user did not pause resumes directly; one paused by the user stays paused,
        // except that the first such resume restarts it through startPlay.
        super.onResume();
        tcVideoView.onResume();
        if (null != rejoiceTimer) rejoiceTimer.resume();// 开始计时
        if (!mVideoPause) {
            mTXVodPlayer.resume();
        } else if (mPausing) {
            mPausing = false;
            startPlay();
        }
    }

    /**
     * The countdown pauses with the activity so the prompt timing follows the time actually spent
     * watching.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != rejoiceTimer) rejoiceTimer.pause();// 暂停计时
        // Saved per file id in seconds, the same units as seek(), so PLAY_EVT_RCV_FIRST_I_FRAME can restore it.
        appDefault.saveReplayProgress(mLiveFileId, progressSeekbar.getProgress());
        tcVideoView.onPause();
        mTXVodPlayer.pause();
    }

    /**
     * Releases everything started in onCreate: audio focus, player, both timers, receiver and
     * phone listener, and reports the viewing time since comeTimes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.muteAudioFocus(this, false);
        stopPlay(true);
        tcVideoView.onDestroy();
        if (rejoiceTimer != null) {// 释放计时器
            rejoiceTimer.cancel();
            rejoiceTimer = null;
        }
        if (mBroadcastTimer != null) {
            mBroadcastTimer.cancel();
            mBroadcastTimer = null;
        }
        unregisterReceiver(replayReceiver);
        CensusLoader.getInstance().setLiveCensusData(6, String.valueOf(mPusherServerUserId), mLiveRoomid, TimeHelper.formatIntervalDuration(System.currentTimeMillis(), comeTimes));
        if (phoneListener != null) {
            phoneListener.mPlayer.clear();
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);//取消对电话的监听
            phoneListener = null;
        }
    }

    /**
     * 点播回调 onPlayEvent
     */
    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // Routes player events: progress updates the bar and labels and may raise the closing
        // prompt, disconnection quits with a message, the end of the video restarts it with the
        // chat, and the begin and first-frame events finish loading and restore the saved
        // position.
        if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {// 播放进度
            if (mStartSeek) {
                return;
            }
            int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
            int duration = param.getInt("EVT_PLAY_DURATION_MS");

            int playable = param.getInt("EVT_PLAYABLE_DURATION_MS");

            // Millisecond values are cut to whole seconds, so 754,321 ms of progress becomes 754.
            int intProgress = progress / 1000;
            int intDuration = duration / 1000;
            int intPlayable = playable / 1000;
            // 时长20分钟以上的视频在结束前5分钟提示随喜
            if (isHasRejoice == 2 && intDuration >= 20 * 60 && (intDuration - intProgress) == 5 * 60) {
                isHasRejoice = 3;
                setRejoiceViewShow(true, 2);
            }
            long curTS = System.currentTimeMillis();
            // 避免滑动进度条松开的瞬间可能出现滑动条瞬间跳到上一个位置
            if (Math.abs(curTS - mTrackingTouchTS) < 500) {
                return;
            }
            mTrackingTouchTS = curTS;
            // Progress moving past the bar's current value means playback is advancing, so the
            // buffering animation is hidden.
            if (progressSeekbar.getProgress() < intProgress) {
                setLoadAnimView(false);
            }
            if (null != progressSeekbar) {
                progressSeekbar.setMax(intDuration);
                progressSeekbar.setProgress(intProgress);
                progressSeekbar.setSecondaryProgress(intPlayable);
            }

            if (null != playTime) {
                playTime.setText(TCUtils.formattedTime(intProgress));
            }

            if (null != surplusTime) {
                surplusTime.setText("- " + TCUtils.formattedTime(intDuration - intProgress));
            }

        } else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) { // 网络断开, 播放失败
            String tips = param.getString("EVT_MSG");
            // The exact no-video message is shown as a deleted replay, any message containing the
            // play-error text as a deleted file, and everything else as a network error followed
            // by the raw message when there is one.
            if ("step1：该流地址无视频".equals(tips)) {//该回放已被手动删除,不存在
                showErrorAndQuit("该回放已删除！");
            } else if (tips != null && tips.contains("播放错误")) {//该回放已被手动删除
                showErrorAndQuit("文件已删除！");
            } else showErrorAndQuit("当前网络异常" + "\n" + (tips == null ? "" : tips));
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {// 播放结束
            // 结束后, 重播
            stopPlay(false);
            mVideoPause = false;
            // 清除播放进度
            appDefault.saveReplayProgress(mLiveFileId, 0);
            if (null != playTime) {
                playTime.setText("--:--:--");
            }
            if (null != surplusTime) {
                surplusTime.setText("--:--:--");
            }
            if (null != progressSeekbar) {
                progressSeekbar.setProgress(0);
            }
            if (playImage != null) {
                playImage.setSelected(true);
            }
            startPlay();
            mArrayListChatEntity.clear();
            pageNums = 1;
            getMsgData(mLiveGroupid);
            // The timer already exists from onCreate, so this call changes nothing; the same timer
            // keeps releasing the refetched batches.
            setMsgData();
            doToast("自动重播");
            if (playImage != null) {
                playImage.setSelected(false);
            }
        } else if (event == 2007) {
            // 缓冲中
            setLoadAnimView(true);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
            // 已经启动开播
            isLoader = false;
            setLoadAnimView(false);
            // Runs only on the first begin: stage 1 becomes 2, and videos of at least 300 seconds
            // start the five-minute countdown to the thank-you prompt.
            if (isHasRejoice == 1) {
                isHasRejoice = 2;
                //视频开始提示 截取当前播放时间
                int duration = (int) mTXVodPlayer.getDuration();
                if (duration >= (5 * 60)) setRejoiceTimeShow((5 * 60));//下面开始 倒计时 5分钟提示感恩
            }
        } else if (event == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME) {
            // 恢复上次播放进度
            if (appDefault.getReplayProgress(mLiveFileId) > 0) {
                mTXVodPlayer.seek(appDefault.getReplayProgress(mLiveFileId));
            }
        }
    }

    /**
     * Both branches keep portrait rotation; a video wider than tall uses the adjust-resolution
     * mode, and any other shape uses render mode 0.
     */
    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
        if (status.getInt("VIDEO_WIDTH") > status.getInt("VIDEO_HEIGHT")) {
            if (mTXVodPlayer != null) {// 横屏模式
                mTXVodPlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);
                mTXVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
            }
        } else {
            if (mTXVodPlayer != null) {// 竖屏模式
                mTXVodPlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);
                mTXVodPlayer.setRenderMode(0);
            }
        }
    }

    /**
     * 分页获取回放聊天记录
     */
    private void getMsgData(String group_id) {
        // Posts one page request and hands both success and failure to onMsgResult; page 1 also
        // empties the queue and resets the replay clock so a restart begins at the first message.
        if (pageNums == 1) {// 第一页
            synchronized (msgdatalist) {
                msgdatalist.clear();
            }
            startTimes = TCUtils.getTimeLong(Integer.valueOf(true_start_time) * 1000L);
        }
        UserData userData = ((App) getApplication()).getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData != null ? userData.getToken() : "");
            jsonObject.put("group_id", group_id);
            jsonObject.put("page", pageNums);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure passes a null body, which onMsgResult counts as a network error.
        HttpRequest.getInstance().executePost(false, "/api.php?c=TimRestTwo&a=groupGroupMsgTape", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String body) {
                onMsgResult(errcode, errmsg, body);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onMsgResult(errcode, errmsg, null);
            }
        });
    }

    /**
     * Parses one page into MsgObject batches appended to msgdatalist, then asks for the next page
     * while pages keep arriving non-empty.
     */
    private void onMsgResult(int errcode, String errmsg, String body) {
        int userAction = 0;
        String groupId = "";
        String from_account = "";
        int msg_priority = 0;
        String msg_random = "";
        int msg_seq = 0;
        String msg_time_stamp = "";
        JSONArray msg_bodyArray = null;// 数组JSONArray
        int LoopTimes = 0;
        // Json解析
        try {
            if (errcode == 0) {// 成功
                if (!TextUtils.isEmpty(body)) {
                    // The body is an array of records, each holding a msg_body array whose
                    // MsgContent.Text is itself a JSON string that is parsed a second time below.
                    JSONArray jsonArray = new JSONArray(body);
                    LoopTimes = jsonArray.length();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        groupId = RegHelper.getJSONString(jsonObject, "groupid");
                        from_account = RegHelper.getJSONString(jsonObject, "from_account");
                        msg_priority = RegHelper.getJSONInt(jsonObject, "msg_priority");
                        msg_random = RegHelper.getJSONString(jsonObject, "msg_random");
                        msg_seq = RegHelper.getJSONInt(jsonObject, "msg_seq");
                        msg_time_stamp = RegHelper.getJSONString(jsonObject, "msg_time_stamp");
                        msg_bodyArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "msg_body"));
                        List<TCChatEntity> childlist = new ArrayList<TCChatEntity>();
                        for (int j = 0; j < msg_bodyArray.length(); j++) {
                            JSONObject msg_bodyjsonObject = msg_bodyArray.getJSONObject(j);
                            RegHelper.getJSONString(msg_bodyjsonObject, "MsgType");
                            if (RegHelper.getJSONObjectText(msg_bodyjsonObject, "MsgContent")) {
                                JSONObject msg_MsgContentjsonObject = msg_bodyjsonObject.getJSONObject("MsgContent");
                                if (RegHelper.getJSONObjectText(msg_MsgContentjsonObject, "Text")) {
                                    String MsgText = RegHelper.getJSONString(msg_MsgContentjsonObject, "Text");
                                    JSONObject msg_bodyContentjsonObject = new JSONObject(MsgText);
                                    String msgContent = "";
                                    userAction = RegHelper.getJSONInt(msg_bodyContentjsonObject, "userAction");
                                    String sendName = RegHelper.getJSONString(msg_bodyContentjsonObject, "userId");
                                    String nickName = RegHelper.getJSONString(msg_bodyContentjsonObject, "nickName");
                                    nickName = TextUtils.isEmpty(nickName) ? sendName : nickName;
                                    String headPic = RegHelper.getJSONString(msg_bodyContentjsonObject, "headPic");
                                    msgContent = RegHelper.getJSONString(msg_bodyContentjsonObject, "msg");
                                    // Only userAction 1 becomes a chat entity, so other actions
                                    // leave no entry in the batch.
                                    if (userAction == 1) {
                                        // 普通聊天
                                        TCChatEntity tcChatEntity = setMsgEntity(userAction, sendName, nickName, headPic, msgContent);
                                        childlist.add(tcChatEntity);
                                    }
                                }
                            }
                        }

                        // A record is queued even when none of its parts were chat, so an empty
                        // batch still waits its turn at the head of the queue.
                        synchronized (msgdatalist) {
                            msgdatalist.add(new MsgObject(groupId, from_account, msg_priority, msg_random, msg_seq, msg_time_stamp, childlist));
                        }

                    }
                }
            }
        } catch (Exception e) {
            // A null body means the request failed, so the message reads as a network error;
            // otherwise it reads as a parse error. In both cases errcode becomes -1, so pageNums
            // is not advanced and no further page is requested.
            e.printStackTrace();
            errcode = -1;
            errmsg = getResources().getString(body == null ? R.string.network_exception : R.string.json_exception);
        }

        // Paging stops at the first empty page or the first error; an empty body still raises
        // pageNums but requests no further page.
        if (errcode == 0) {
            pageNums++;
            if (LoopTimes > 0) getMsgData(mLiveGroupid);// 继续请求下一页
        }

    }

    /**
     * Runs on the timer's own thread, so every access to msgdatalist happens inside its lock, and
     * entities are handed to notifyMsg to reach the main thread.
     */
    private class BroadcastTimerTask extends TimerTask {
        public void run() {
            // startTimes is the replay clock. It is reset on the first page in getMsgData and when
            // the room info arrives, and advanced by 1 on every one-second tick of this task.
            startTimes += 1;
            synchronized (msgdatalist) {
            if (msgdatalist.size() > 0) {
                MsgObject itemC = msgdatalist.get(0);
                // The timestamp string holds whole seconds and must parse as an int; it is
                // multiplied by 1000 and converted the same way as the start time, so both sides
                // of the subtraction match.
                long histTimeStamp = Integer.valueOf(itemC.msg_time_stamp);
                histTimeStamp = histTimeStamp * 1000;
                long resultTimes = TCUtils.getTimeLong(histTimeStamp) - startTimes;
                // At most one batch leaves per tick: three batches that are all due take three
                // ticks, that is three seconds, to appear.
                if (resultTimes <= 0) {// 到达消息发送时间
                    for (int i = 0; i < itemC.childlist.size(); i++) {// 显示文字
                        notifyMsg(itemC.childlist.get(i));
                    }
                    msgdatalist.remove(0);
                }

            }
            }

        }
    }

    /**
     * Creates a daemon timer that first fires after one second and then every second; the null
     * check keeps later calls from starting a second timer.
     */
    private void setMsgData() {
        if (mBroadcastTimer == null) {
            mBroadcastTimer = new Timer(true);
            mBroadcastTimerTask = new BroadcastTimerTask();
            mBroadcastTimer.schedule(mBroadcastTimerTask, 1000, 1000);
        }
    }

    /**
     * Trimming happens only above 1000 entries and removes the oldest down to 900: 1001 entries
     * lose 101, and the new one brings the list to 901.
     */
    private void notifyMsg(final TCChatEntity entity) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mArrayListChatEntity.size() > 1000) {
                    while (mArrayListChatEntity.size() > 900) {//1000 删除到 900
                        mArrayListChatEntity.remove(0);
                    }
                }

                mArrayListChatEntity.add(entity);

                mChatMsgListAdapter.notifyItemChanged(entity);
            }
        });
    }

    /**
     * Builds the display entity for a message type; only type 1 is requested in this file, and an
     * unknown type returns an entity with no fields set.
     */
    private TCChatEntity setMsgEntity(int msgType, String identifier, String nickName, String headPic, String msg) {
        TCChatEntity entity = new TCChatEntity();
        switch (msgType) {
            case 1:// 普通聊天
                entity.setIdentifier(identifier);
                entity.setSenderName(nickName);
                entity.setNickName(nickName);
                entity.setContext(msg);
                entity.setType(1);
                break;
            case 2:// 进入直播间
                entity.setIdentifier(identifier);
                entity.setNickName(nickName);
                entity.setSenderName("通知");
                entity.setContext("欢迎" + nickName + "加入直播间");
                entity.setType(2);
                break;
            case 6:// 礼物
                entity.setIdentifier(identifier);
                entity.setSenderName(nickName);
                entity.setNickName(nickName);
                entity.setHeadpic(headPic);
                entity.setContext("礼物");
                try {
                    // If the gift JSON fails to parse, the entity keeps the fields set above but
                    // no type and no gift data.
                    JSONObject giftObject = new JSONObject(msg);
                    entity.setGiftId(RegHelper.getJSONInt(giftObject, "giftId"));
                    entity.setGiftUrl(RegHelper.getJSONString(giftObject, "giftUrl"));
                    entity.setGiftNumber(RegHelper.getJSONInt(giftObject, "giftNumber"));
                    entity.setGiftName(RegHelper.getJSONString(giftObject, "giftName"));
                    entity.setGiftPrice(RegHelper.getJSONInt(giftObject, "giftPrice"));
                    entity.setGiftAnim(RegHelper.getJSONInt(giftObject, "giftAnim"));
                    entity.setType(6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:// 关注
                entity.setIdentifier(identifier);
                entity.setNickName(nickName);
                entity.setSenderName("通知");
                entity.setContext("感谢" + nickName + "关注了主播");
                entity.setType(7);
                break;
            case 8:// 房间禁言
                entity.setIdentifier(identifier);
                entity.setNickName(nickName);
                entity.setSenderName("通知");
                // A msg of "1" gives the room-muted text, and any other value the unmuted text.
                entity.setContext(nickName + "房间" + (msg.equals("1") ? "已禁言" : "关闭禁言"));
                entity.setType(8);
                break;
            case 9:// 用户禁言
                try {
                    // The target's nickname replaces the user id when present; if the JSON fails
                    // to parse, the entity is returned with nothing set.
                    JSONObject forbidObject = new JSONObject(msg);
                    String forbidName = RegHelper.getJSONString(forbidObject, "userId");
                    String forbidNickName = RegHelper.getJSONString(forbidObject, "nickName");
                    if (!TextUtils.isEmpty(forbidNickName)) {
                        forbidName = forbidNickName;
                    }
                    String forbid = RegHelper.getJSONString(forbidObject, "forbid");
                    entity.setIdentifier(identifier);
                    entity.setNickName(forbidName);
                    entity.setSenderName("通知");
                    entity.setNickName(forbidName);
                    if (forbid.equals("1")) {
                        entity.setContext(forbidName + "被主播禁言");
                    } else {
                        entity.setContext("解除" + forbidName + "禁言");
                    }
                    entity.setType(9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:// 分享
                entity.setIdentifier(identifier);
                entity.setNickName(nickName);
                entity.setSenderName("通知");
                entity.setContext("感谢" + nickName + "分享了主播");
                entity.setType(10);
                break;
            default:
                break;
        }
        return entity;
    }

    /**
     * 加载动画
     */
    private void setLoadAnimView(boolean visibility) {
        // The image's drawable must be an AnimationDrawable, because it is cast here to start or
        // stop the frames.
        if (loadImage == null) return;
        loadImage.setVisibility(visibility ? View.VISIBLE : View.GONE);

        if (visibility) ((AnimationDrawable) loadImage.getDrawable()).start();
        else ((AnimationDrawable) loadImage.getDrawable()).stop();

    }

    /**
     * 电话监听器
     */
    private class PlayerPhoneStateListener extends PhoneStateListener {
        /**
         * Held weakly so the listener does not keep the player alive; onDestroy clears it before
         * unregistering.
         */
        WeakReference<TXVodPlayer> mPlayer;

        public PlayerPhoneStateListener(TXVodPlayer player) {
            mPlayer = new WeakReference<TXVodPlayer>(player);
        }

        /**
         * Mutes the player while a call rings or is active and unmutes it when the line goes idle.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            TXVodPlayer player = mPlayer.get();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (player != null) {
                        player.setMute(false);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (player != null) {
                        player.setMute(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (player != null) {
                        player.setMute(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 获取昵称
    public String getUserName(UserData userData) {
        // Types 10 and 11 use the anchor name, and everyone else, including a null user, gets the
        // nickname stored in onCreate.
        if (userData != null && userData.getUsertype() == 10) {
            return userData.getAnchorname();
        } else if (userData != null && userData.getUsertype() == 11) {
            return userData.getAnchorname();
        }
        return mUserNickname;
    }

    // 获取角色
    public int getUserRole(UserData userData) {
        // Maps usertype 10 to role 3 and 11 to role 1; any other type or a null user gives 0.
        if (userData != null && userData.getUsertype() == 10) {

            return 3;
        } else if (userData != null && userData.getUsertype() == 11) {
            return 1;
        }
        return 0;
    }

    /**
     * Each action is checked separately; the actions come from the filter built in onCreate.
     */
    private class ReplayBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 关闭视频播放器
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_VIDEO_CLOSE)) {
                // Clearing mVideoPause means the next onResume calls resume, so the closed video
                // continues once the activity returns.
                mVideoPause = false;
                mTXVodPlayer.pause();
            }
            // webview分享已关闭
            if (intent.getAction().equals("FragmentWbviewDialog") && replayHelper != null) {
                replayHelper.getDailyData();
            }

            //切换APP前后台
            if (intent.getAction().equals(App.MESSAGE_PAGE_BACKGROUND)) {
                // A broadcast with this action must carry extras, or getBoolean fails on null.
                // BaseActivity puts its isActive there, so true means the app is in front again.
                boolean is_foreGround = intent.getExtras().getBoolean("app_background");
                //切回前台
                if (is_foreGround) {
                    //正在播放: the player and timer return to the state the user left them in
                    if (!isLoader && mPlaying) {
                        if (playImage != null) {
                            playImage.setSelected(mVideoPause);
                        }
                        if (!mVideoPause) {
                            mTXVodPlayer.resume();
                            if (null != rejoiceTimer) rejoiceTimer.resume();// 开始计时
                        } else {
                            mTXVodPlayer.pause();
                            if (null != rejoiceTimer) rejoiceTimer.pause();// 暂停计时
                        }
                    }
                }
            }

        }
    }

    /**
     * Stores the share class, id and file ids for umShareListener, then either just shows the
     * message, when isMJAfter is set, or opens the share with a web link whose thumbnail falls
     * back to the launcher icon when no image URL is given.
     */
    @Override
    public void onShareCallback(int imgClass, int imgId, String file_ids, boolean isMJAfter, SHARE_MEDIA mediaShare, String linkTitle, String linkContent, String mShareImageUrl, String shareUrl, String message) {
        shareType = imgClass;
        shareLiveid = imgId;
        shareFile_id = file_ids;
        if (isMJAfter) {
            doToast(message);
        } else {
            UMWeb web = new UMWeb(shareUrl);
            web.setTitle(linkTitle);//标题
            UMImage umImage = null;
            if (TextUtils.isEmpty(mShareImageUrl)) umImage = new UMImage(this, R.mipmap.ic_launcher);
            else umImage = new UMImage(this, mShareImageUrl);
            web.setThumb(umImage);  //缩略图
            web.setDescription(linkContent);//描述
            new ShareAction(this).withMedia(umImage).withMedia(web).setPlatform(mediaShare)
                    .setCallback(umShareListener).share();
        }
    }

    /**
     * 回放聊天消息记录
     */
    class MsgObject {
        /**
         * One fetched message record; the timer reads only msg_time_stamp and childlist, which
         * holds the chat entities released together when it is due.
         */
        String groupid = "";
        String from_account = "";
        int msg_priority = 0;
        String msg_random = "";
        int msg_seq = 0;
        String msg_time_stamp = "";
        List<TCChatEntity> childlist = new ArrayList<TCChatEntity>();

        public MsgObject(String groupid, String from_account, int msg_priority, String msg_random, int msg_seq, String msg_time_stamp, List<TCChatEntity> childlist) {
            this.groupid = groupid;
            this.from_account = from_account;
            this.msg_priority = msg_priority;
            this.msg_random = msg_random;
            this.msg_seq = msg_seq;
            this.msg_time_stamp = msg_time_stamp;
            this.childlist = childlist;
        }


    }

    /**
     * 友盟分享回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands activity results to the share library so it can complete shares that went through
        // another app.
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

}
