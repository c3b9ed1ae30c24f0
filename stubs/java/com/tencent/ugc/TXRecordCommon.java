// Stand-in for the Tencent UGC recording types (com.tencent.ugc.TXRecordCommon): the record listener,
// its result and the simple preview config.
package com.tencent.ugc;

import android.os.Bundle;

public class TXRecordCommon {
    public static final int RECORD_RESULT_OK = 0;

    /** Recording events: a part was closed by a pause. */
    public static final int EVT_ID_PAUSE = 1;

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    public static final class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }

    public static final class TXUGCSimpleConfig {
        public int videoQuality = 1;
        public boolean isFront = true;
        public int minDuration = 5000;
        public int maxDuration = 60000;
    }
}
