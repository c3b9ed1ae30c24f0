// Stand-in for Tencent IM (com.tencent.imsdk.v2), part of an in-process group chat: see V2TIMManager.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
