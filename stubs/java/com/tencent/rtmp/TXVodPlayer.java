// Stand-in for the Tencent LiteAV VOD player (com.tencent.rtmp.TXVodPlayer). No decoder here: it
// reads the media's duration where Android can (a local file or a loopback URL) and then reports on
// the main thread what a playing video reports: begin, progress once a second, and the end.
// A URL whose duration can't be read reports the begin and then waits, as for a stream with no data.
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;

public class TXVodPlayer {
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener mListener;
    private TXVodPlayConfig mConfig;
    private TXCloudVideoView mView;
    private boolean mAutoPlay = true;
    private boolean mMute;
    private String mUrl;
    private boolean mStarted;
    private boolean mPlaying;
    private long mDurationMs;
    private long mPositionMs;
    private long mResumedAt;

    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    public void setConfig(TXVodPlayConfig config) {
        mConfig = config;
    }

    /**
     * Kept but never drawn into in this stub, unlike the SDK, which renders the decoded video into
     * this view.
     */
    public void setPlayerView(TXCloudVideoView view) {
        mView = view;
    }

    /**
     * This setter and the next two do nothing in this stub; the SDK applies them to the rotation,
     * fill mode and decoding of the video it shows.
     */
    public void setRenderRotation(int rotation) {
    }

    public void setRenderMode(int mode) {
    }

    public void enableHardwareDecode(boolean enable) {
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setMute(boolean mute) {
        // Stored only: the stub plays no audio to silence, unlike the SDK, which mutes the sound.
        mMute = mute;
    }

    /** Returns -1 for an empty URL, else 0; the events follow on the main thread. */
    public int startVodPlay(String playUrl) {
        if (TextUtils.isEmpty(playUrl)) {
            return -1;
        }
        stopPlay(true);
        mUrl = playUrl;
        mDurationMs = readDurationMs(playUrl);
        mPositionMs = 0;
        mStarted = true;
        // PREPARED is posted at once, with the duration already read synchronously above; the SDK
        // reports it only after loading the media in the background.
        event(TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED, null);
        if (mAutoPlay) {
            startTicking();
        }
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        mHandler.removeCallbacks(mTick);
        mStarted = false;
        mPlaying = false;
        mPositionMs = 0;
        return 0;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void pause() {
        if (mPlaying) {
            mPositionMs = currentPositionMs();
            mPlaying = false;
            mHandler.removeCallbacks(mTick);
        }
    }

    public void resume() {
        if (mStarted && !mPlaying) {
            startTicking();
        }
    }

    /** Seeks to the given second. */
    public void seek(int seconds) {
        long target = Math.max(0, seconds * 1000L);
        if (mDurationMs > 0) {
            target = Math.min(target, mDurationMs);
        }
        mPositionMs = target;
        mResumedAt = SystemClock.uptimeMillis();
    }

    /** The duration in seconds, 0 while unknown. */
    public float getDuration() {
        return mDurationMs / 1000f;
    }

    private void startTicking() {
        boolean first = mPositionMs == 0;
        mPlaying = true;
        mResumedAt = SystemClock.uptimeMillis();
        if (first) {
            event(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, null);
            event(TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME, null);
        }
        if (mDurationMs > 0) {
            mHandler.postDelayed(mTick, PROGRESS_INTERVAL_MS);
        }
    }

    private long currentPositionMs() {
        if (!mPlaying) {
            return mPositionMs;
        }
        long pos = mPositionMs + SystemClock.uptimeMillis() - mResumedAt;
        return mDurationMs > 0 ? Math.min(pos, mDurationMs) : pos;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            long pos = currentPositionMs();
            Bundle bundle = new Bundle();
            bundle.putInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS, (int) pos);
            bundle.putInt(TXLiveConstants.EVT_PLAY_DURATION_MS, (int) mDurationMs);
            bundle.putInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS, (int) mDurationMs);
            notifyListener(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, bundle);
            if (pos >= mDurationMs) {
                mPlaying = false;
                mStarted = false;
                mPositionMs = 0;
                notifyListener(TXLiveConstants.PLAY_EVT_PLAY_END, new Bundle());
            } else if (mPlaying) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private void event(final int event, final Bundle param) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStarted) {
                    notifyListener(event, param == null ? new Bundle() : param);
                }
            }
        });
    }

    private void notifyListener(int event, Bundle bundle) {
        if (mListener != null) {
            mListener.onPlayEvent(this, event, bundle);
        }
    }

    /** A local path, a file URI or a loopback URL; any other host is not contacted. */
    private static long readDurationMs(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (scheme == null || "file".equals(scheme)) {
                retriever.setDataSource(scheme == null ? url : uri.getPath());
            } else if (("http".equals(scheme) || "https".equals(scheme))
                    && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                return 0;
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
