// Stand-in for the Tencent LiteAV live player (com.tencent.rtmp.TXLivePlayer). No stream server or
// decoder can be had: it accepts the calls and reports the play-begin event the app waits for.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TXLivePlayConfig mConfig;
    private ITXLivePlayListener mListener;
    private TXCloudVideoView mView;
    private boolean mPlaying;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
        mConfig = config;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        mView = view;
    }

    public void setRenderMode(int mode) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void enableHardwareDecode(boolean enable) {
    }

    /** Returns -1 for an empty URL, else 0; the play-begin event follows on the main thread. */
    public int startLivePlay(final String playUrl, int playType) {
        if (TextUtils.isEmpty(playUrl)) {
            return -1;
        }
        mPlaying = true;
        final ITXLivePlayListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying && listener != null && listener == mListener) {
                    Bundle bundle = new Bundle();
                    bundle.putString(TXLiveConstants.EVT_MSG, "play begin: " + playUrl);
                    listener.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, bundle);
                }
            }
        });
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        mPlaying = false;
        return 0;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
