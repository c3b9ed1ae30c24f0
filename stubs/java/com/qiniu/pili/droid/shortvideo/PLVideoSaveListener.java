// Stand-in for the Qiniu short-video save listener (com.qiniu.pili.droid.shortvideo.PLVideoSaveListener).
package com.qiniu.pili.droid.shortvideo;

public interface PLVideoSaveListener {
    void onSaveVideoSuccess(String destFile);

    void onSaveVideoFailed(int errorCode);

    void onSaveVideoCanceled();

    void onProgressUpdate(float percentage);
}
