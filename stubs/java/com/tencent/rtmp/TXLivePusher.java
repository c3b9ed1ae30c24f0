// Stand-in for the Tencent LiteAV pusher (com.tencent.rtmp.TXLivePusher). Camera, encoder and the
// streaming server can't be had here: it accepts the calls and reports on the main thread the events
// the app waits for (push begin, recording progress and the recording's result with its path, where
// it leaves a small placeholder clip, as a camera leaves its recording, and a small cover image beside it).
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.ugc.TXRecordCommon;

public class TXLivePusher {

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }

    private static final int PROGRESS_INTERVAL_MS = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TXLivePushConfig mConfig;
    private ITXLivePushListener mPushListener;
    private TXRecordCommon.ITXVideoRecordListener mRecordListener;
    private TXCloudVideoView mPreviewView;
    private String mPushUrl;
    private boolean mPushing;
    private boolean mPaused;
    private boolean mMute;
    private String mRecordPath;
    private long mRecordStart;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
        mConfig = config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        mPushListener = listener;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        mRecordListener = listener;
    }

    public void setRenderRotation(int rotation) {
    }

    public void setBeautyFilter(int style, int beauty, int white, int ruddy) {
    }

    public void setFilter(Bitmap bitmap) {
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void switchCamera() {
        if (mConfig != null) {
            mConfig.frontCamera = !mConfig.frontCamera;
        }
    }

    public void startCameraPreview(TXCloudVideoView view) {
        mPreviewView = view;
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        mPreviewView = null;
    }

    /** Returns -1 for an empty URL, else 0; the push-begin event follows on the main thread. */
    public int startPusher(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        mPushUrl = url;
        mPushing = true;
        mPaused = false;
        final ITXLivePushListener listener = mPushListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPushing && listener != null && listener == mPushListener) {
                    Bundle bundle = new Bundle();
                    bundle.putString(TXLiveConstants.EVT_MSG, "push begin: " + mPushUrl);
                    listener.onPushEvent(TXLiveConstants.PUSH_EVT_PUSH_BEGIN, bundle);
                }
            }
        });
        return 0;
    }

    public void stopPusher() {
        mPushing = false;
        mPaused = false;
        stopRecord();
    }

    public void pausePusher() {
        mPaused = true;
    }

    public void resumePusher() {
        mPaused = false;
    }

    public void pauseBGM() {
    }

    public void resumeBGM() {
    }

    /** No camera frames exist: the snapshot is the preview view's size, drawn from the view. */
    public void snapshot(final ITXSnapshotListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                TXCloudVideoView view = mPreviewView;
                if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new android.graphics.Canvas(bitmap));
                }
                listener.onSnapshot(bitmap);
            }
        });
    }

    /** Returns -1 while a recording runs or for an empty path, else 0. */
    public int startRecord(String videoFilePath) {
        if (mRecordPath != null) {
            return -1;
        }
        if (TextUtils.isEmpty(videoFilePath)) {
            return -2;
        }
        mRecordPath = videoFilePath;
        mRecordStart = SystemClock.uptimeMillis();
        mHandler.postDelayed(mRecordTick, PROGRESS_INTERVAL_MS);
        return 0;
    }

    public void stopRecord() {
        if (mRecordPath == null) {
            return;
        }
        mHandler.removeCallbacks(mRecordTick);
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.retCode = TXRecordCommon.RECORD_RESULT_OK;
        result.descMsg = "record complete";
        result.videoPath = mRecordPath;
        result.coverPath = mRecordPath.replaceFirst("\\.mp4$", "") + ".jpg";
        writeClip(mRecordPath);
        writeCover(result.coverPath);
        mRecordPath = null;
        final TXRecordCommon.ITXVideoRecordListener listener = mRecordListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordComplete(result);
                }
            }
        });
    }

    private final Runnable mRecordTick = new Runnable() {
        @Override
        public void run() {
            if (mRecordPath == null) {
                return;
            }
            if (mRecordListener != null) {
                mRecordListener.onRecordProgress(SystemClock.uptimeMillis() - mRecordStart);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /** Leaves a small placeholder clip at the path, as the camera would leave its recording there. */
    private static void writeClip(String path) {
        java.io.File file = new java.io.File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(new byte[1024]);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** Leaves a small cover image (a black frame, as the stand-in's camera shows) at the path. */
    private static void writeCover(String path) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            Bitmap.createBitmap(90, 160, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
