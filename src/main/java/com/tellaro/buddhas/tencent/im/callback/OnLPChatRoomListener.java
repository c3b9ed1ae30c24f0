/*
 * Listener for chat room events, with one method each for a join result, an incoming message, a
 * send result and a group being dissolved.
 */
package com.tellaro.buddhas.tencent.im.callback;

import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.SimpleTIMInfo;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tencent.imsdk.v2.V2TIMMessage;

public interface OnLPChatRoomListener {
    void onLPJoinGroupCallback(int code, String msg, boolean is_create, UserData create_data);// 加入群返回
    void onLPReceiveMsg(int code, TCSimpleUserInfo timCustoMsg, SimpleTIMInfo simpleTIMInfo);// 收到消息
    void onLPSendMsgCallback(int code, V2TIMMessage message); // 发送消息返回
    void onLPGroupDelete(String groupId);//群解散
}
