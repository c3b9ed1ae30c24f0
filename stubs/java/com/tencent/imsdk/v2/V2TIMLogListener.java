// Stand-in for Tencent IM (com.tencent.imsdk.v2), part of an in-process group chat: see V2TIMManager.
package com.tencent.imsdk.v2;

public abstract class V2TIMLogListener {
    public void onLog(int logLevel, String logContent) {
    }
}
