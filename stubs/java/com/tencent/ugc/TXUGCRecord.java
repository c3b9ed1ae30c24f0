// Stand-in for the Tencent UGC short-video recorder (com.tencent.ugc.TXUGCRecord). Camera and encoder
// can't be had: it keeps the recording's clock and parts and reports on the main thread what the app
// waits for: progress, a pause event per closed part, and the result with the paths it was given
// (a small placeholder clip left at the video path, as a camera leaves its recording).
// It stops by itself at the config's maxDuration.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXUGCRecord {
    private static final int PROGRESS_INTERVAL_MS = 100;
    private static TXUGCRecord sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TXUGCPartsManager mPartsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener mListener;
    private TXRecordCommon.TXUGCSimpleConfig mConfig;
    private TXCloudVideoView mPreview;
    private String mVideoPath;
    private String mCoverPath;
    private boolean mRecording;
    private long mPartStart;

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TXUGCRecord();
        }
        return sInstance;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener listener) {
        mListener = listener;
    }

    public void setVideoProcessListener(Object listener) {
    }

    public void setHomeOrientation(int orientation) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setRecordSpeed(int speed) {
    }

    public void setAspectRatio(int ratio) {
    }

    public void setBeautyDepth(int style, int beauty, int white, int ruddy) {
    }

    public void setFilter(Bitmap bitmap) {
    }

    public void startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        mConfig = config;
        mPreview = view;
    }

    public void stopCameraPreview() {
        mPreview = null;
    }

    public boolean switchCamera(boolean isFront) {
        if (mConfig != null) {
            mConfig.isFront = isFront;
        }
        return true;
    }

    /** There is no torch to switch: false, as on a camera without one. */
    public boolean toggleTorch(boolean enable) {
        return false;
    }

    public void pauseBGM() {
    }

    public void stopBGM() {
    }

    public TXUGCPartsManager getPartsManager() {
        return mPartsManager;
    }

    /** 0, or -1 while a recording runs, -2 for an empty video path, -4 before the preview started. */
    public int startRecord(String videoFilePath, String coverPath) {
        if (mVideoPath != null) {
            return -1;
        }
        if (TextUtils.isEmpty(videoFilePath)) {
            return -2;
        }
        if (mPreview == null) {
            return -4;
        }
        mVideoPath = videoFilePath;
        mCoverPath = coverPath;
        startPart();
        return 0;
    }

    public void pauseRecord() {
        if (!mRecording) {
            return;
        }
        closePart();
        final TXRecordCommon.ITXVideoRecordListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordEvent(TXRecordCommon.EVT_ID_PAUSE, new Bundle());
                }
            }
        });
    }

    /** 0, or -1 when no recording was started, -4 before the preview started. */
    public int resumeRecord() {
        if (mVideoPath == null) {
            return -1;
        }
        if (mPreview == null) {
            return -4;
        }
        if (!mRecording) {
            startPart();
        }
        return 0;
    }

    public int stopRecord() {
        if (mVideoPath == null) {
            return -1;
        }
        if (mRecording) {
            closePart();
        }
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.retCode = TXRecordCommon.RECORD_RESULT_OK;
        result.descMsg = "record complete";
        result.videoPath = mVideoPath;
        result.coverPath = mCoverPath;
        writeClip(mVideoPath);
        mVideoPath = null;
        mCoverPath = null;
        final TXRecordCommon.ITXVideoRecordListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordComplete(result);
                }
            }
        });
        return 0;
    }

    public void release() {
        mHandler.removeCallbacks(mTick);
        mRecording = false;
        mVideoPath = null;
        mListener = null;
    }

    private void startPart() {
        mRecording = true;
        mPartStart = SystemClock.uptimeMillis();
        mHandler.postDelayed(mTick, PROGRESS_INTERVAL_MS);
    }

    private void closePart() {
        mHandler.removeCallbacks(mTick);
        mRecording = false;
        mPartsManager.addPart(mVideoPath + ".part" + mPartsManager.getPartsPathList().size(),
                SystemClock.uptimeMillis() - mPartStart);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRecording) {
                return;
            }
            long total = mPartsManager.getDuration() + SystemClock.uptimeMillis() - mPartStart;
            if (mListener != null) {
                mListener.onRecordProgress(total);
            }
            if (mConfig != null && mConfig.maxDuration > 0 && total >= mConfig.maxDuration) {
                stopRecord();
            } else {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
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
}
