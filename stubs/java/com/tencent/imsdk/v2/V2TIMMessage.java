// Stand-in for Tencent IM (com.tencent.imsdk.v2), part of an in-process group chat: see V2TIMManager.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    public static final int V2TIM_PRIORITY_NORMAL = 2;

    String msgID;
    String sender;
    String groupID;
    String userID;
    byte[] customData;
    long timestamp;
}
