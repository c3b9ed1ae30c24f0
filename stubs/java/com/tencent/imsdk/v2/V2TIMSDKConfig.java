// Stand-in for Tencent IM (com.tencent.imsdk.v2), part of an in-process group chat: see V2TIMManager.
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    int logLevel;
    V2TIMLogListener logListener;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void setLogListener(V2TIMLogListener listener) {
        logListener = listener;
    }
}
