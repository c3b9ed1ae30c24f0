/*
 * A floating, draggable FrameLayout that wraps a Tencent TXLivePusher, either for the host's own
 * camera push or for a link-mic guest tile. The styled attribute isLinkMic, read in init, picks
 * the path. Host mode configures the pusher and starts the camera preview at once through
 * initPushConfig. Link-mic mode only looks up the voice and video subviews and hides itself until
 * initLinkMicView builds a pusher, using a video or pure-audio layout according to
 * enablePureAudioPush. Callers then attach a listener with setPushListener, which needs the pusher
 * to exist, push with startPlay, and tear down with release or onDestroy. screenWidth and
 * screenHeight are captured after layout or passed in through setViewSeat; they bound dragging in
 * onTouchEvent and decide whether the kick-out and switch controls are shown.
 */
package com.tellaro.buddhas.tencent.linkmic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LiveBeautyDialog;
import com.tellaro.buddhas.dialog.Standard3Dialog;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TCLinkMicPublishView extends FrameLayout {
    /**
     * Null until initPushConfig or initLinkMicView runs, and set back to null by release; most
     * methods check for null, but setViewSeat, setHardwareAcceleration and setVideoQuality need it
     * to exist already.
     */
    private TXLivePusher mTXLivePusher;

    /**
     * startPlay sets this to true once a push has been started, and empty clears it;
     * TCLinkMicTimeoutRunnable acts only while it is false.
     */
    public boolean mPending = false;
    public boolean isFirst = true;
    /**
     * Passed to both kick-out callbacks, so the listener knows which member is meant; empty resets
     * it to an empty string.
     */
    public String mUserID = "";
    /**
     * stopPlay only stops the preview and the pusher while this is non-empty, so it also records
     * whether a push was ever started.
     */
    public String mPlayUrl = "";

    private TXCloudVideoView mVideoView;
    private TXLivePushConfig mTXPushConfig;

    private View vVoiceContent;
    private View mBtnKickout;
    private TextView txtPlaySwitch;
    /**
     * Read from the LinkMicView attribute; when false, mLoadingImg and the voice subviews are
     * never looked up, so startLoading and stopLoading do nothing.
     */
    public boolean isLinkMic;
    private ImageView mLoadingImg;

    private TCLivePublishListenerImpl mTCPlayListener;
    private Runnable mTimeOutRunnable;

    private View vVideoContent, vVoiceClose;
    private TextView txtVoiceTime;

    /**
     * Read by initLinkMicView and closeLinkMick, so it must be set before either of them runs for
     * the pure-audio choice to apply.
     */
    private boolean enablePureAudioPush;

    public TCLinkMicPublishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        // Inflating with attachToRoot set to true makes the layout's children this view's
        // children, so the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_link_mic, this, true);
        mVideoView = (TXCloudVideoView) findViewById(R.id.play_video_view);
        mBtnKickout = findViewById(R.id.btn_kick_out);
        txtPlaySwitch = findViewById(R.id.txtPlaySwitch);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LinkMicView);
        isLinkMic = typedArray.getBoolean(R.styleable.LinkMicView_isLinkMic, false);
        typedArray.recycle();

        // vVideoContent, vVoiceContent, vVoiceClose and txtVoiceTime are found only in link-mic
        // mode; in host mode they stay null, so initLinkMicView and setLiveVoiceLinkMic need a
        // link-mic instance.
        if (!isLinkMic) {
            initPushConfig();
        } else {
            vVideoContent = findViewById(R.id.vVideoContent);
            vVoiceContent = findViewById(R.id.vVoiceContent);
            vVoiceClose = findViewById(R.id.vVoiceClose);
            txtVoiceTime = findViewById(R.id.txtVoiceTime);

            mLoadingImg = (ImageView) findViewById(R.id.loading_imageview);
            // The link-mic tile stays hidden until startLoading or setLiveVoiceLinkMic makes it
            // visible.
            setVisibility(View.GONE);
        }
        // Posted so that it runs once the view is attached. It fills the screen size only when
        // setViewSeat has not already stored positive values.
        post(new Runnable() {
            @Override
            public void run() {
                if (screenWidth <= 0 || screenHeight <= 0) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                }
            }
        });
    }

    public void setEnablePureAudioPush(boolean enablePureAudioPush) {
        // Dropping the cached dialog when the mode changes makes closeLinkMick rebuild it with the
        // matching voice or video wording.
        if (this.enablePureAudioPush != enablePureAudioPush) {
            standardDialog = null;
        }
        this.enablePureAudioPush = enablePureAudioPush;
    }

    public boolean isEnablePureAudioPush() {
        return enablePureAudioPush;
    }

    /**
     * Host setup: it builds the pusher and config, applies the config before setting the quality,
     * and starts the local preview right away.
     */
    public void initPushConfig() {
        mTXLivePusher = new TXLivePusher(getContext());

        mTXPushConfig = new TXLivePushConfig();     // 创建推流配置项
        mTXPushConfig.setVideoFPS(20);              // 帧率
        mTXPushConfig.setMinVideoBitrate(500);      // 码率
        mTXPushConfig.setMaxVideoBitrate(1000);      // 码率
        mTXPushConfig.setVideoBitrate(800);         // 码率
        mTXPushConfig.setAutoAdjustBitrate(true);        // 自动调整码率
        mTXPushConfig.setAutoAdjustStrategy(3);        // 码率
        // Below API 18 it passes 0 to setHardwareAcceleration and otherwise 1; the resolution is 0
        // on all three branches.
        if (Build.VERSION.SDK_INT < 18) {
            mTXPushConfig.setHardwareAcceleration(0);
            mTXPushConfig.setVideoResolution(0);
        } else if (Build.VERSION.SDK_INT < 24) {
            mTXPushConfig.setHardwareAcceleration(1);
            mTXPushConfig.setVideoResolution(0);
        } else {
            mTXPushConfig.setHardwareAcceleration(1);
            mTXPushConfig.setVideoResolution(0);
        }
        mTXPushConfig.setConnectRetryInterval(30); //推流器重连间隔
        mTXPushConfig.setConnectRetryCount(10);     //推流器重连次数
        mTXPushConfig.setTouchFocus(false);              // 触摸聚焦
        // The image pushed while the push is paused; initData later swaps it for the portrait or
        // landscape version.
        mTXPushConfig.setPauseImg(RegHelper.decodeResource(getResources(), R.drawable.tencent_pause_publish));   // 暂停时的推流画面
        mTXPushConfig.setPauseFlag(1);
        mTXLivePusher.setRenderRotation(0);
        mTXPushConfig.setHomeOrientation(1);
        mTXLivePusher.setBeautyFilter(0, 6, 3, 3);
        mTXLivePusher.setConfig(mTXPushConfig);                     // 应用配置项
        mTXLivePusher.setVideoQuality(1, false, false);  // 视频画质和清晰度
        mTXLivePusher.startCameraPreview(mVideoView);               // 启动本地预览
        mBtnKickout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLinkMick();
            }
        });

        txtPlaySwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTCPlayListener != null) {
                    mTCPlayListener.onSwitchPlay(false, null);
                }
            }
        });
    }

    /**
     * Link-mic setup. A rotation of 1 gives home orientation 0 and render rotation 0, and any
     * other value gives home orientation 1. The layout size and the set of visible subviews depend
     * on enablePureAudioPush.
     */
    public void initLinkMicView(int mVideoCurrentRequestRotation, String voiceTime) {
        mTXLivePusher = new TXLivePusher(getContext());

        mTXPushConfig = new TXLivePushConfig();     // 创建推流配置项
        if (mVideoCurrentRequestRotation == 1) {
            mTXLivePusher.setRenderRotation(0);
            mTXPushConfig.setHomeOrientation(0);
        } else {
            mTXPushConfig.setHomeOrientation(1);
        }
        if (Build.VERSION.SDK_INT < 18) {
            mTXPushConfig.setHardwareAcceleration(0);
        } else if (Build.VERSION.SDK_INT < 24) {
            mTXPushConfig.setHardwareAcceleration(2);
        } else {
            mTXPushConfig.setHardwareAcceleration(1);
        }

        mTXPushConfig.setVideoFPS(20);              //帧率
        mTXPushConfig.setMinVideoBitrate(500);      //码率
        mTXPushConfig.setMaxVideoBitrate(1000);      //码率
        mTXPushConfig.setVideoBitrate(800);         // 码率
        mTXPushConfig.setAutoAdjustBitrate(false);        // 不自动调整码率
        mTXPushConfig.setVideoResolution(0);
        mTXPushConfig.setAutoAdjustStrategy(3);        // 码率
        mTXPushConfig.setConnectRetryInterval(30); //推流器重连间隔
        mTXPushConfig.setConnectRetryCount(10);     //推流器重连次数
        mTXPushConfig.setTouchFocus(false);              // 触摸聚焦
        // Copies the current pure-audio flag into the config, so setEnablePureAudioPush must be
        // called before this method.
        mTXPushConfig.enablePureAudioPush(enablePureAudioPush);

        mTXLivePusher.setConfig(mTXPushConfig);                     // 应用配置项
        mTXLivePusher.setVideoQuality(5, false, false);  // 视频画质和清晰度
        if (!enablePureAudioPush) {
            vVideoContent.setVisibility(VISIBLE);
            mBtnKickout.setVisibility(VISIBLE);
            txtPlaySwitch.setVisibility(VISIBLE);

            vVoiceContent.setVisibility(GONE);
            // A rotation of 0 picks the portrait pause image, and any other value picks the
            // landscape one.
            mTXPushConfig.setPauseImg(RegHelper.decodeResource(getResources(), mVideoCurrentRequestRotation == 0 ? R.drawable.tencent_pause_user : R.drawable.tencent_pause_user_land));   // 暂停时的推流画面
            mTXPushConfig.setPauseFlag(1);
            mTXLivePusher.setBeautyFilter(0, 6, 2, 2);
            mTXLivePusher.startCameraPreview(mVideoView);               // 启动本地预览
            mBtnKickout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeLinkMick();
                }
            });
            txtPlaySwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTCPlayListener != null) {
                        mTCPlayListener.onSwitchPlay(false, null);
                    }
                }
            });
            // Sizes the tile for the screen shape. For example, on a 1920x1080 landscape screen it
            // becomes 180 dp wide and 101 dp high. If the screen size is still 0x0, the comparison
            // is false and the portrait size of 101x180 dp is used. getLayoutParams must already
            // be non-null here.
            if (screenWidth > screenHeight) {
                getLayoutParams().height = DensityUtil.dp2px(getContext(), 101);
                getLayoutParams().width = DensityUtil.dp2px(getContext(), 180);
            } else {
                getLayoutParams().height = DensityUtil.dp2px(getContext(), 180);
                getLayoutParams().width = DensityUtil.dp2px(getContext(), 101);
            }
        } else {
            vVideoContent.setVisibility(GONE);
            vVoiceContent.setVisibility(VISIBLE);

            vVoiceClose.setVisibility(VISIBLE);
            vVoiceClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeLinkMick();
                }
            });
            txtVoiceTime.setText(voiceTime);
            txtVoiceTime.setSelected(true);

            // The voice-only tile is a fixed 50 dp wide by 70 dp high.
            getLayoutParams().height = DensityUtil.dp2px(getContext(), 70);
            getLayoutParams().width = DensityUtil.dp2px(getContext(), 50);
        }
    }

    /**
     * Does nothing if no pusher exists yet, so call it after initPushConfig or initLinkMicView.
     * Otherwise, switch and kick-out events never reach the listener.
     */
    public void setPushListener(TCLivePublishListenerImpl.ITCLivePlayListener listener) {
        if (mTXLivePusher == null) {
            return;
        }
        mTCPlayListener = new TCLivePublishListenerImpl();
        mTCPlayListener.setListener(listener);
        mTXLivePusher.setPushListener(mTCPlayListener);
    }

    /**
     * On API 24 and above, a rotation of 0 or less selects resolution 0 and a positive rotation
     * selects 1. The pause image follows isPortrait. This needs mTXPushConfig to exist.
     */
    public void initData(int mCurrentRenderRotation, boolean isPortrait) {
        if (Build.VERSION.SDK_INT >= 24) {
            mTXPushConfig.setHardwareAcceleration(1);
            mTXPushConfig.setVideoResolution(mCurrentRenderRotation <= 0 ? 0 : 1);
        }
        mTXPushConfig.setPauseImg(RegHelper.decodeResource(getResources(), !isPortrait ? R.drawable.tencent_pause_publish_lands : R.drawable.tencent_pause_publish));   // 暂停时的推流画面
    }

    /**
     * Stores the screen size used for drag bounds and the full-width check. It applies the same
     * rotation-to-orientation mapping as initLinkMicView, then stops and restarts the preview so
     * the new config takes effect.
     */
    public void setViewSeat(int mVideoCurrentRequestRotation, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        mTXPushConfig.setHomeOrientation(mVideoCurrentRequestRotation == 1 ? 0 : 1);
        mTXLivePusher.setConfig(mTXPushConfig);
        mTXLivePusher.setRenderRotation(0);
        mTXLivePusher.stopCameraPreview(false);
        mTXLivePusher.startCameraPreview(mVideoView);
    }

    /**
     * The cast needs ic_fresh_loading to be an animation drawable; only link-mic instances have
     * mLoadingImg.
     */
    public void startLoading() {
        if (isLinkMic) {
            setVisibility(View.VISIBLE);
            mLoadingImg.setVisibility(View.VISIBLE);
            mLoadingImg.setImageResource(R.drawable.ic_fresh_loading);
            AnimationDrawable drawable = (AnimationDrawable) mLoadingImg.getDrawable();
            drawable.start();
        }
    }

    public void setLiveVoiceLinkMic(boolean isLinkMic, String voiceTime) {
        // false hides the whole tile; true shows the voice layout with its close button hidden.
        if (!isLinkMic) {
            setVisibility(GONE);
            vVoiceClose.setVisibility(VISIBLE);
        } else {
            setVisibility(VISIBLE);
            vVideoContent.setVisibility(GONE);
            vVoiceContent.setVisibility(VISIBLE);

            vVoiceClose.setVisibility(GONE);
            txtVoiceTime.setText(voiceTime);
            txtVoiceTime.setSelected(true);

            getLayoutParams().height = DensityUtil.dp2px(getContext(), 70);
            getLayoutParams().width = DensityUtil.dp2px(getContext(), 50);
        }
    }

    public void stopLoading() {
        if (isLinkMic) {
            mLoadingImg.setVisibility(View.GONE);
            AnimationDrawable drawable = (AnimationDrawable) mLoadingImg.getDrawable();
            // getDrawable can return null if startLoading never set the image.
            if (drawable != null) drawable.stop();
        }
    }

    public TXCloudVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * Returns -1 for a null or empty URL, or when no pusher exists. Otherwise it returns the code
     * from startPusher.
     */
    public int startPlay(String playUrl) {

        if (playUrl == null || playUrl.length() <= 0) {
            return -1;
        }
        // The URL is recorded and handed to the listener before the pusher check, so mPlayUrl is
        // set even when -1 is returned for a missing pusher.
        mPlayUrl = playUrl;
        if (mTCPlayListener != null) {
            mTCPlayListener.setPlayUrl(playUrl);
        }

        if (mTXLivePusher == null) {
            return -1;
        }

        // Stopping first lets a second call switch to a new URL instead of pushing twice.
        mTXLivePusher.stopPusher();

        final int ret = mTXLivePusher.startPusher(playUrl);
        // Set whatever startPusher returned, so a failed start still counts as pending.
        mPending = true;

        return ret;
    }

    public void stopPlay(boolean clearLastFrame) {
        stopLoading();
        // Before any startPlay, this only stops the loading animation and the camera preview keeps
        // running.
        if (!TextUtils.isEmpty(mPlayUrl) && mTXLivePusher != null) {
            mTXLivePusher.stopCameraPreview(clearLastFrame);
            mTXLivePusher.stopPusher();
        }
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        if (mTXLivePusher == null) {
            return;
        }
        mTXLivePusher.stopCameraPreview(clearLastFrame);
    }

    /**
     * Unlike onPause, this pauses the push itself at once and leaves the camera preview running.
     */
    public void pause() {
        if (mVideoView != null) {
            mVideoView.onPause();
        }
        if (mTXLivePusher != null) {
            mTXLivePusher.pauseBGM();
            mTXLivePusher.pausePusher();
        }
    }

    public void resume() {
        if (mVideoView != null) {
            mVideoView.onResume();
        }
        if (mTXLivePusher != null) {
            mTXLivePusher.resumeBGM();
            mTXLivePusher.resumePusher();
        }
    }

    /**
     * Restarts the preview that onPause stopped. It resumes the pusher only if onStop paused it,
     * so a pause() call alone is not undone here.
     */
    public void onResume() {
        if (mVideoView != null) {
            mVideoView.onResume();
            if (mTXLivePusher != null) {
                mTXLivePusher.startCameraPreview(mVideoView);
            }
        }
        if (mTXLivePusher != null) {
            mTXLivePusher.resumeBGM();
        }
        if (mTXPasuing) {
            mTXPasuing = false;
            if (mTXLivePusher != null) {
                mTXLivePusher.resumePusher();
            }
        }
    }

    /**
     * Stops and clears the camera preview and pauses background music, but leaves the pusher
     * pushing.
     */
    public void onPause() {
        if (mVideoView != null) {
            mVideoView.onPause();
            if (mTXLivePusher != null) {
                mTXLivePusher.stopCameraPreview(true);
            }
        }
        if (mTXLivePusher != null) {
            mTXLivePusher.pauseBGM();
        }
    }

    /**
     * Set by onStop and cleared by onResume, so that a resume undoes only a pause that onStop
     * made.
     */
    boolean mTXPasuing = false;

    public void onStop() {
        mTXPasuing = true;
        if (mTXLivePusher != null) {
            mTXLivePusher.pausePusher();
        }
    }

    /**
     * release runs first because stopPlay inside it still uses the pusher. Nulling mVideoView
     * afterwards makes the later pause and resume calls skip it.
     */
    public void onDestroy() {
        release();
        if (mVideoView != null) {
            mVideoView.onDestroy();
            mVideoView = null;
        }
    }

    /**
     * stopPlay has to run before empty, because empty clears the mPlayUrl that stopPlay checks.
     * The listener is detached before the pusher is dropped.
     */
    public void release() {
        setVisibility(GONE);
        stopPlay(true);
        empty();
        if (mTCPlayListener != null) {
            mTCPlayListener.setListener(null);
            mTCPlayListener = null;
        }
        if (mTXLivePusher != null) {
            mTXLivePusher.stopCameraPreview(true);
            mTXLivePusher.setPushListener(null);
            mTXLivePusher.setConfig(null);
            mTXLivePusher = null;
        }
        // Removes the timeout runnable if it was posted through this view, so it cannot fire after
        // release.
        if (mTimeOutRunnable != null) {
            removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = null;
        }
    }

    public void empty() {
        mPending = false;
        isFirst = true;
        mUserID = "";
        mPlayUrl = "";
    }

    /**
     * Resets any drag offset. A tile exactly as wide as the screen hides the kick-out and switch
     * controls.
     */
    public void setLinkParams(FrameLayout.LayoutParams params) {
        setLayoutParams(params);
        setX(0);
        setY(0);
        setTranslationX(0);
        setTranslationY(0);
        if (params.width == screenWidth) {
            mBtnKickout.setVisibility(GONE);
            txtPlaySwitch.setVisibility(GONE);
        } else {
            mBtnKickout.setVisibility(VISIBLE);
            txtPlaySwitch.setVisibility(VISIBLE);
        }
    }

    public void setInputUpTransLation(boolean isInputUp) {
        if (isInputUp) {
            // Shifts the tile up so that its top sits 30 dp below the parent's top. For example,
            // with a top of 600 px and 30 dp equal to 90 px, the translation is -510.
            setTranslationY(-(getTop() - DensityUtil.dp2px(getContext(), 30)));
        } else {
            setTranslationY(0f);
        }
    }

    /**
     * Created lazily and then kept, so that release removes the same instance the caller posted.
     */
    public Runnable getTimeOutRunnable() {
        if (mTimeOutRunnable == null) {
            mTimeOutRunnable = new TCLinkMicTimeoutRunnable();
        }
        return mTimeOutRunnable;
    }

    /**
     * 一定时间后若未成功播放则停止视频流
     */
    class TCLinkMicTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            // Acts only while mPending is false. LINKMIC_UNANSWERED marks a timeout, while
            // closeLinkMick reports LINKMIC_KICKOUT.
            if (!mPending) {
                if (mTCPlayListener != null) {
                    mTCPlayListener.onKickOutLinkMicMember(TCLivePublishListenerImpl.LINKMIC_UNANSWERED, mUserID);
                }
                // stopPlay runs before empty so that mPlayUrl is still set and the push really
                // stops.
                stopPlay(true);
                empty();
            }
        }
    }

    public TXLivePusher getmTXLivePusher() {
        return mTXLivePusher;
    }

    public void setBeautyFilter(LiveBeautyDialog.BeautyParams beautyParams) {
        if (mTXLivePusher != null) {
            mTXLivePusher.setBeautyFilter(beautyParams.mBeautyStyle, beautyParams.mBeautyProgress, beautyParams.mWhiteProgress, beautyParams.mRuddyProgress);
        }
    }

    public void setFilter(Bitmap bitmap) {
        if (mTXLivePusher != null) {
            mTXLivePusher.setFilter(bitmap);
        }
    }

    public void setMute(boolean isMute) {
        if (mTXLivePusher != null) {
            mTXLivePusher.setMute(isMute);
        }
    }

    /**
     * switchCamera runs regardless of the argument, which only updates the stored config; callers
     * must pass the state that the switch produces.
     */
    public void setFrontCamera(boolean isFrontCamera) {
        if (mTXLivePusher != null) {
            mTXLivePusher.switchCamera();
            mTXPushConfig.setFrontCamera(isFrontCamera);
        }
    }

    public void setCameraPreview(TXCloudVideoView videoView) {
        if (mTXLivePusher != null) {
            mTXLivePusher.startCameraPreview(videoView);
        }
    }

    /**
     * Passes 0 to setHardwareAcceleration and reapplies the config. It does not check for null, so
     * the pusher must already exist.
     */
    public void setHardwareAcceleration() {
        mTXPushConfig.setHardwareAcceleration(0);
        mTXLivePusher.setConfig(mTXPushConfig);
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        mTXLivePusher.setVideoQuality(quality, adjustBitrate, adjustResolution);
    }

    /**
     * The positive button only reports LINKMIC_KICKOUT with mUserID to the listener, so stopping
     * the push is left to whatever handles that callback.
     */
    public void closeLinkMick() {
        // Built once and reused until the link type changes, so the voice or video wording
        // follows the current link type.
        if (standardDialog == null) {
            standardDialog = new Standard3Dialog(getContext());
            standardDialog.setMessageContent("是否关闭" + (enablePureAudioPush ? "语音" : "视频") + "连麦?");
            standardDialog.setPositiveClick("关闭连麦", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    standardDialog.dismiss();
                    if (mTCPlayListener != null) {
                        mTCPlayListener.onKickOutLinkMicMember(TCLivePublishListenerImpl.LINKMIC_KICKOUT, mUserID);
                    }
                }
            });
            standardDialog.setNegativeClick("暂不关闭", null);
        }
        standardDialog.show();
    }

    public Standard3Dialog standardDialog;

    /**
     * statusBar stays 0 until the first drag touch looks it up; it is the top limit for dragging.
     */
    int screenWidth, screenHeight, statusBar = 0;
    float downX, downY;

    /**
     * A tile as wide as the screen is not draggable. Returning true claims the gesture, so move
     * events keep arriving after the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == screenWidth) {
            return super.onTouchEvent(event);
        }
        if (statusBar == 0) {
            statusBar = RegHelper.getStatusBarHeight(getContext());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getRawX();
                float moveY = event.getRawY();
                // 获得移动距离
                float disX = moveX - downX;
                float disY = moveY - downY;
                float x = getX() + disX;
                float y = getY() + disY;
                // Clamps the tile inside the screen. For example, with a screen width of 1080 and
                // a tile width of 300, an x of 900 becomes 780. The right and bottom limits are
                // skipped while the screen size is still unknown.
                if (x < 0) {
                    x = 0;
                }
                if (screenWidth > 0 && x > screenWidth - getWidth()) {
                    x = screenWidth - getWidth();
                }
                if (y < statusBar) {
                    y = statusBar;
                }
                if (screenHeight > 0 && y > screenHeight - getHeight()) {
                    y = screenHeight - getHeight();
                }
                setX(x);
                setY(y);
                downX = event.getRawX();
                downY = event.getRawY();
                break;
        }
        return true;
    }
}
