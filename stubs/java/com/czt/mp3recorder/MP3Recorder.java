// Stand-in for the MP3 recorder (com.czt.mp3recorder.MP3Recorder). Microphone and MP3 encoder can't
// be had: start() opens the output file as the recorder does (an IOException when it can't) and the
// recorder then runs and stops on the app's calls; no audio is written and no wave data is added.
package com.czt.mp3recorder;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MP3Recorder {
    private final File mRecordFile;
    private Handler mErrorHandler;
    private List<Short> mDataList;
    private int mMaxSize;
    private boolean mRecording;
    private boolean mPause;

    public MP3Recorder(File recordFile) {
        mRecordFile = recordFile;
    }

    public void start() throws IOException {
        if (mRecording) {
            return;
        }
        File dir = mRecordFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        new FileOutputStream(mRecordFile).close();
        mRecording = true;
        mPause = false;
    }

    public void stop() {
        mRecording = false;
        mPause = false;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void setPause(boolean pause) {
        mPause = pause;
    }

    public void setDataList(List<Short> dataList, int maxSize) {
        mDataList = dataList;
        mMaxSize = maxSize;
    }

    public void setErrorHandler(Handler errorHandler) {
        mErrorHandler = errorHandler;
    }
}
