/*
 * Shows a Tencent live stream inside a draggable overlay. It works either as a plain player or,
 * when the isLinkMic XML attribute is set, as a link-mic guest card. In plain mode the player is
 * built during construction. In link-mic mode the view starts hidden: startLoading shows an
 * invitation card with the guest's details, and stopLoading then switches to a video or voice
 * layout chosen by enablePureAudioPush. startPlay and stopPlay drive the stream through the shared
 * mPlayUrl, and empty() clears the per-guest fields. Close requests pass through a confirmation
 * dialog to the listener, and a timeout runnable posted for 60 seconds can kick an unanswered
 * guest.
 */
package com.tellaro.buddhas.tencent.linkmic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TCLinkMicPlayView extends FrameLayout {

    private View vLoadView;
    private View btnLoadView;
    private View vVideoContent;
    private View vVoiceContent;
    private View vVoiceClose;

    private ImageView imgUserAvatar;
    private TextView  txtVoiceTime;
    private TextView txtUserId;
    private TextView txtUserName;
    private TextView txtLinkMicStatus;

    private View     mBtnKickout;
    private TextView txtPlaySwitch;

    /**
     * Read once from the LinkMicView styleable in init; it selects which views are looked up and
     * whether the player is created at construction.
     */
    public boolean         isLinkMic;
    /**
     * Set by checkPlayUrl as a side effect and passed to startLivePlay, so it always matches the
     * last URL that passed validation.
     */
    public     int        mUrlPlayType;
    /**
     * Empty means no stream is active: stopPlay skips the player when it is empty, and onResume
     * replays whatever is stored here.
     */
    public     String     mPlayUrl    = "";
    /**
     * Cached by closeLinkMick; setEnablePureAudioPush sets it to null when the link type changes
     * so the message text is rebuilt.
     */
    public Standard3Dialog standardDialog;
    /**
     * The timeout runnable does nothing while this is true; empty() resets it to false.
     */
    public boolean mPending = false;
    public boolean isFirst = false;
    public String mUserID = "";
    public String mServerUserID = "";
    public String linMicInfo = "";
    private TXCloudVideoView mVideoView;
    private TXLivePlayer     mTXLivePlayer;
    private TCLivePlayListenerImpl mTCPlayListener;
    private Runnable            mTimeOutRunnable;

    /**
     * This first instance is replaced by both initPlayConfig and initLinkMicView before any player
     * uses it.
     */
    private TXLivePlayConfig mTXLivePlayConfig = new TXLivePlayConfig();
    private static final String TAG = "TCLinkMicPlayView";
    // 连麦请求超时无应答时，踢出连麦成员并停止播放
    class TCLinkMicTimeoutRunnable implements Runnable{
        @Override
        public void run() {
            // Runs only if the request is still not pending after the delay. It reports kick code
            // LINKMIC_UNANSWERED (the dialog uses LINKMIC_KICKOUT), then stops the stream before
            // empty(), because stopPlay needs mPlayUrl.
            if(!mPending) {
                if (mTCPlayListener != null) {
                    mTCPlayListener.onKickOutLinkMicMember(TCLivePublishListenerImpl.LINKMIC_UNANSWERED, mUserID);
                }
                stopPlay(true);
                empty();
            }
        }
    }

    public TCLinkMicPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    public void init(AttributeSet attributeSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_link_mic, this, true);

        mVideoView = findViewById(R.id.play_video_view);

        mBtnKickout = findViewById(R.id.btn_kick_out);

        txtPlaySwitch = findViewById(R.id.txtPlaySwitch);

        // The TypedArray must be recycled after the read, which is done straight after the single
        // boolean is taken.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.LinkMicView);
        isLinkMic = typedArray.getBoolean(R.styleable.LinkMicView_isLinkMic,false);
        typedArray.recycle();
        if(!isLinkMic){//非连麦状态
            //初始化播放器
            initPlayConfig();
        }else {
            vLoadView = findViewById(R.id.vLoadView);
            btnLoadView = findViewById(R.id.btnLoadView);

            //VideoContent
            vVideoContent = findViewById(R.id.vVideoContent);
            //Voice
            vVoiceContent = findViewById(R.id.vVoiceContent);
            vVoiceClose = findViewById(R.id.vVoiceClose);

            txtVoiceTime = findViewById(R.id.txtVoiceTime);

            txtUserName = findViewById(R.id.txtUserName);
            txtUserId = findViewById(R.id.txtUserId);
            txtLinkMicStatus = findViewById(R.id.txtLinkMicStatus);
            imgUserAvatar = findViewById(R.id.imgUserAvatar);

            // The link-mic card stays hidden until startLoading makes it visible.
            setVisibility(GONE);
        }


        // Posted so the metrics are read after attachment, and only when setViewSeat has not
        // already stored a size; a setViewSeat call made before this runs wins.
        post(new Runnable() {
            @Override
            public void run() {
                if(screenWidth <= 0 || screenHeight <= 0){
                    DisplayMetrics outMetrics = getResources().getDisplayMetrics();
                    screenWidth = outMetrics.widthPixels;
                    screenHeight = outMetrics.heightPixels;
                }
            }
        });
    }
    //初始化播放器
    public void initPlayConfig(){
        mTXLivePlayer = new TXLivePlayer(getContext());
        mTXLivePlayConfig = new TXLivePlayConfig();

        // The player may reconnect up to 6 times, with a retry interval of 10.
        mTXLivePlayConfig.setConnectRetryInterval(10);
        mTXLivePlayConfig.setConnectRetryCount(6);
        mTXLivePlayer.setRenderRotation(TXLiveConstants.RENDER_ROTATION_PORTRAIT);
        mTXLivePlayer.setRenderMode(0);
        mTXLivePlayer.setConfig(mTXLivePlayConfig);
        mTXLivePlayer.enableHardwareDecode(true);
    }

    private boolean enablePureAudioPush;

    public boolean isEnablePureAudioPush() {
        return enablePureAudioPush;
    }

    public void setEnablePureAudioPush(boolean enable) {
        // A new link type makes the cached dialog's wording stale, so it is dropped and
        // closeLinkMick builds a fresh one.
        if (this.enablePureAudioPush != enable) {
            standardDialog = null;
        }
        this.enablePureAudioPush = enable;
    }

    //初始化播放器配置
    public void initLinkMicView() {

        // Echo cancellation is on, and the min and max auto-adjusted cache are both pinned to 0.2,
        // so the cache cannot grow beyond that value.
        mTXLivePlayConfig = new TXLivePlayConfig();
        mTXLivePlayConfig.setEnableAEC(true); //启用AEC
        mTXLivePlayConfig.setAutoAdjustCacheTime(true);
        mTXLivePlayConfig.setConnectRetryInterval(10);
        mTXLivePlayConfig.setConnectRetryCount(6);
        mTXLivePlayConfig.setMinAutoAdjustCacheTime(0.2f);
        mTXLivePlayConfig.setMaxAutoAdjustCacheTime(0.2f);

        mTXLivePlayer = new TXLivePlayer(getContext());
        mTXLivePlayer.enableHardwareDecode(true);
        mTXLivePlayer.setConfig(mTXLivePlayConfig);
        // Hands the player whatever mTCPlayListener holds at this moment, so
        // setLinkMicPlayListener must be called before this method for callbacks to arrive.
        mTXLivePlayer.setPlayListener(mTCPlayListener);
    }

    /**
     * Turns the waiting card into the live layout: it clears the invitation text, then sizes the
     * view as a video tile or a small voice bubble.
     */
    public void setLiveTypeUI(){
        vLoadView.setVisibility(GONE);

        imgUserAvatar.setImageBitmap(null);
        txtUserId.setText("");
        txtUserName.setText("");
        txtLinkMicStatus.setText("");

        if(!enablePureAudioPush){
            vVideoContent.setVisibility(VISIBLE);

            mBtnKickout.setVisibility(VISIBLE);
            txtPlaySwitch.setVisibility(VISIBLE);
            vVoiceContent.setVisibility(GONE);
            mBtnKickout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeLinkMick();
                }
            });
            txtPlaySwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTCPlayListener != null){
                        mTCPlayListener.onSwitchPlay(false, null);
                    }
                }
            });

            // Tile orientation follows the stored screen size, e.g. 1080x2340 is portrait, giving
            // 101 dp wide by 180 dp high; landscape swaps the two values.
            if (screenWidth > screenHeight) {
                getLayoutParams().height = DensityUtil.dp2px(getContext(),101);
                getLayoutParams().width = DensityUtil.dp2px(getContext(),180);
            } else {
                getLayoutParams().height = DensityUtil.dp2px(getContext(),180);
                getLayoutParams().width = DensityUtil.dp2px(getContext(),101);
            }
        }else {
            vVideoContent.setVisibility(GONE);

            vVoiceContent.setVisibility(VISIBLE);

            vVoiceClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeLinkMick();
                }
            });

            // Voice-only links use a fixed 50x70 dp bubble, whatever the orientation.
            getLayoutParams().height = DensityUtil.dp2px(getContext(),70);
            getLayoutParams().width = DensityUtil.dp2px(getContext(),50);
        }
    }

    //给播放器添加回调
    public void setPlayListener(TCLivePlayListenerImpl.ITCLivePlayListener listener) {

        // Each call wraps the listener in a new TCLivePlayListenerImpl. It requires mTXLivePlayer
        // to exist already, which holds in plain mode because init creates it.
        mTCPlayListener = new TCLivePlayListenerImpl();
        mTCPlayListener.setListener(listener);

        mTXLivePlayer.setPlayListener(mTCPlayListener);

        mBtnKickout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLinkMick();
            }
        });
        txtPlaySwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTCPlayListener != null){
                    mTCPlayListener.onSwitchPlay(false, null);
                }
            }
        });
    }

    //连麦播放器回调
    public void setLinkMicPlayListener(TCLivePlayListenerImpl.ITCLivePlayListener listener) {
        // Unlike setPlayListener, this does not touch the player, because in link-mic mode the
        // player is created later by initLinkMicView.
        mTCPlayListener = new TCLivePlayListenerImpl();
        mTCPlayListener.setListener(listener);
        mBtnKickout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLinkMick();
            }
        });
        txtPlaySwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTCPlayListener != null){
                    mTCPlayListener.onSwitchPlay(false, null);
                }
            }
        });
    }

    //开始加载
    public void startLoading(String uid, String userName, String avatar) {
        // Only link-mic views react; in plain mode this method changes nothing.
        if(isLinkMic) {
            setVisibility(VISIBLE);
            if (screenWidth > screenHeight) {
                getLayoutParams().height = DensityUtil.dp2px(getContext(),101);
                getLayoutParams().width = DensityUtil.dp2px(getContext(),180);
            } else {
                getLayoutParams().height = DensityUtil.dp2px(getContext(),180);
                getLayoutParams().width = DensityUtil.dp2px(getContext(),101);
            }

            vLoadView.setVisibility(VISIBLE);

            TCUtils.showCirclepicWithUrl(getContext(), imgUserAvatar, avatar, R.drawable.head_photo_default);

            // linMicInfo keeps the combined name and id text shown on the voice bubble, and
            // empty() clears it.
            linMicInfo = userName + "  观禅号:" + uid;
            txtVoiceTime.setText(linMicInfo);
            txtVoiceTime.setSelected(true);

            txtUserId.setText("观禅号:" + uid);
            txtUserName.setText(userName);
            txtLinkMicStatus.setText("等待对方接受邀请...");

            btnLoadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeLinkMick();
                }
            });

            // Both content layouts stay hidden while waiting, so only the loading card is visible
            // until stopLoading calls setLiveTypeUI.
            vVideoContent.setVisibility(GONE);
            vVoiceContent.setVisibility(GONE);

            // Position and translation are reset so the card reappears at its layout origin,
            // undoing any earlier drag or keyboard shift.
            setX(0);
            setY(0);
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    //停止加载
    public void stopLoading() {
        if(isLinkMic)
            setLiveTypeUI();
    }

    private boolean checkPlayUrl(final String playUrl) {
        if (TextUtils.isEmpty(playUrl) || (!playUrl.startsWith("http://")
                && !playUrl.startsWith("https://")
                && !playUrl.startsWith("rtmp://"))) {
            Toast.makeText(getContext(), "播放地址不合法，目前仅支持rtmp,flv,hls,mp4播放方式!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (playUrl.startsWith("rtmp://") &&
                playUrl.contains("bizid") &&
                playUrl.contains("txSecret") &&
                playUrl.contains("txTime")) {
            mUrlPlayType = 5;
        } else if (playUrl.startsWith("rtmp://")) {
            mUrlPlayType = TXLivePlayer.PLAY_TYPE_LIVE_RTMP;
        }  else if ((playUrl.startsWith("http://") || playUrl.startsWith("https://")) && playUrl.contains(".flv")) {
            mUrlPlayType = TXLivePlayer.PLAY_TYPE_LIVE_FLV;
        }else {
            Toast.makeText(getContext(), "播放地址不合法，直播目前仅支持rtmp,flv播放方式!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setLinkMicStatu(){
        if(enablePureAudioPush){
            txtLinkMicStatus.setText("语音连麦中...");
        }else {
            txtLinkMicStatus.setText("视频连麦中...");
        }
    }
    //播放
    public int startPlay(String playUrl) {
        // Returns -1 when the URL is null or rejected, or when no player exists; otherwise it
        // returns the SDK's startLivePlay result.
        int playCode = -1;
        if (playUrl != null && checkPlayUrl(playUrl)) {
            // Stored before playback starts so that stopPlay, onResume and the timeout runnable
            // act on this stream.
            mPlayUrl = playUrl;

            if (mTCPlayListener != null) {
                mTCPlayListener.setPlayUrl(playUrl);
            }
            LogUtils.e(TAG, "startPlay playUrl: " + playUrl + " mUrlPlayType: " + mUrlPlayType );

            if (mTXLivePlayer != null) {
                // The render view is reattached on every start because stopPlay detaches it with
                // setPlayerView(null).
                mTXLivePlayer.setPlayerView(mVideoView);
                playCode = mTXLivePlayer.startLivePlay(playUrl, mUrlPlayType);
            }
        }
        LogUtils.i(TAG, "startPlay playCode: " + playCode);
        return playCode;
    }

    //停止播放
    public void stopPlay(boolean clearLastFrame) {
        // stopLoading also resets the link-mic card to its live layout, so stopping playback
        // clears any waiting-card text.
        stopLoading();
        if (!TextUtils.isEmpty(mPlayUrl) && mTXLivePlayer != null) {
            mTXLivePlayer.setPlayerView(null);
            mTXLivePlayer.stopPlay(clearLastFrame);
        }
    }


    /**
     * Only pauses rendering and keeps the stream running; onPause also stops the stream.
     */
    public void pause(){
        if(mVideoView != null)
            mVideoView.onPause();
    }

    public void resume(){
        if(mVideoView != null)
            mVideoView.onResume();
    }

    /**
     * When mPlayUrl is empty, checkPlayUrl rejects it and shows the invalid-address toast, so
     * nothing plays.
     */
    public void onResume(){
        if(mVideoView != null)
            mVideoView.onResume();
        //重启播放
        startPlay(mPlayUrl);
    }

    public void onPause(){
        if(mVideoView != null)
            mVideoView.onPause();
        stopPlay(true);
    }

    /**
     * Clears only fields and leaves the player alone, so stopPlay must run first while mPlayUrl
     * still holds the stream address.
     */
    public void empty(){
        mPending = false;
        isFirst = false;
        mUserID = "";
        mServerUserID = "";
        linMicInfo = "";
        mPlayUrl = "";
    }

    /**
     * Order matters: the stream is stopped before empty() clears mPlayUrl, and the pending timeout
     * is removed so it cannot fire against a released view.
     */
    public void release() {
        setVisibility(GONE);
        stopPlay(true);
        empty();
        if (mTCPlayListener != null) {
            mTCPlayListener.setListener(null);
            mTCPlayListener = null;
        }

        if (mTXLivePlayer != null) {
            mTXLivePlayer.setPlayListener(null);
            mTXLivePlayer = null;
        }
        // 取消连麦超时检测
        if (mTimeOutRunnable != null) {
            removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = null;
        }
    }

    /**
     * The render view is destroyed only after release has stopped and detached the player.
     */
    public void destroy() {
        release();
        if (mVideoView != null) {
            mVideoView.onDestroy();//销毁播放器
            mVideoView = null;
        }
    }

    public TXCloudVideoView getmVideoView() {
        return mVideoView;
    }

    public TXLivePlayer getmTXLivePlayer(){
        return mTXLivePlayer;
    }

    /**
     * Zero until setViewSeat or the posted metrics read sets them; while zero, dragging clamps
     * only the left and top edges.
     */
    int screenWidth;
    int screenHeight;
    /**
     * type 1 gives a 180x120 dp landscape tile, and any other type gives 120x180 dp. The cast
     * requires FrameLayout.LayoutParams, and the 180 dp bottom margin lifts the tile above the
     * bottom of the screen.
     */
    public void setViewSeat(int type, int width, int height){
        screenWidth = width;
        screenHeight = height;
        getLayoutParams().width = type == 1 ? DensityUtil.dp2px(getContext(),180) : DensityUtil.dp2px(getContext(),120);
        getLayoutParams().height =type == 1 ? DensityUtil.dp2px(getContext(),120) : DensityUtil.dp2px(getContext(),180);

        ((LayoutParams) getLayoutParams()).bottomMargin = DensityUtil.dp2px(getContext(),180);
    }
    public void setLinkParams(FrameLayout.LayoutParams params){
        setLayoutParams(params);
        setX(0);
        setY(0);
        setTranslationX(0);
        setTranslationY(0);
        // A full-width view acts as the main player, so the kick and switch buttons are hidden;
        // onTouchEvent also disables dragging at that width.
        if(params.width == screenWidth){
            mBtnKickout.setVisibility(GONE);
            txtPlaySwitch.setVisibility(GONE);

        }else {
            mBtnKickout.setVisibility(VISIBLE);
            txtPlaySwitch.setVisibility(VISIBLE);
        }
    }
    public void setInputUpTransLation(boolean isInputUp){
        if(isInputUp){
            // Shifts the view up until its top sits 30 dp below the parent's top, e.g. top 900 px
            // with 30 dp = 90 px gives translationY -810.
            setTranslationY(-(getTop() - DensityUtil.dp2px(getContext(),30)));
        }else {
            setTranslationY(0);
        }
    }

    /**
     * Confirming reports LINKMIC_KICKOUT with mUserID; the dialog itself does not stop playback,
     * which is left to the listener.
     */
    public void closeLinkMick(){
        // Built once and reused until the link type changes, so the message follows the current
        // link type.
        if(standardDialog == null){
            standardDialog = new Standard3Dialog(getContext());
            standardDialog.setMessageContent("是否关闭" + (enablePureAudioPush ? "语音" : "视频") + "连麦?");
            standardDialog.setPositiveClick("关闭连麦",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    standardDialog.dismiss();
                    if(mTCPlayListener != null){
                        // LINKMIC_KICKOUT marks a close the user confirmed.
                        mTCPlayListener.onKickOutLinkMicMember(TCLivePublishListenerImpl.LINKMIC_KICKOUT,mUserID);
                    }
            }});
            standardDialog.setNegativeClick("暂不关闭",null);
        }
        standardDialog.show();
    }
    /**
     * Raw screen coordinates of the last handled touch; they are updated after each move so every
     * delta is incremental.
     */
    float      downX;
    float      downY;
    /**
     * Zero means the status bar height has not been read yet; it is fetched lazily on the first
     * touch.
     */
    int        statusBar = 0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Full-width views skip dragging and fall back to the default touch handling.
        if (getWidth() == screenWidth) {
            return super.onTouchEvent(ev);
        }
        if (statusBar == 0){
            statusBar = RegHelper.getStatusBarHeight(getContext());
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float curX = ev.getRawX();
                float curY = ev.getRawY();
                // 计算移动偏移量
                float deltaX = curX - downX;
                float deltaY = curY - downY;
                // Example: getX 100 with a delta of -150 gives -50, which is clamped to 0; with
                // screenWidth 1080 and width 300, x is capped at 780.
                float x = getX() + deltaX;
                float y = getY() + deltaY;
                // 处理边界
                if (x < 0) {
                    x = 0;
                }
                if (screenWidth > 0 && x > screenWidth - getWidth()) {
                    x = screenWidth - getWidth();
                }
                // The top bound is the status bar height, so the tile cannot be dragged under the
                // status bar.
                if (y < statusBar) {
                    y = statusBar;
                }
                if (screenHeight > 0 && y > screenHeight - getHeight()) {
                    y = screenHeight - getHeight();
                }
                setX(x);
                setY(y);
                // 更新落点位置
                downX = curX;
                downY = curY;
            }
            break;
        }
        // Every event is consumed, because without the ACTION_DOWN the MOVE events that drive
        // dragging would not arrive.
        return true;
    }

    /**
     * Each call posts another runnable delayed by 60000 ms; only the latest one is kept in
     * mTimeOutRunnable, which release removes.
     */
    public void setTimeOutRunnable(Runnable timeOutRunnable) {
        mTimeOutRunnable = timeOutRunnable;
        // 启动连麦请求的超时控制
        postDelayed(mTimeOutRunnable, 60000);
    }


}
