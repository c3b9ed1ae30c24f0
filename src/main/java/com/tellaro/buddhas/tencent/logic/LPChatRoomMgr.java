/*
 * Connects one live-room chat group on the IM SDK to a single app listener, for messages going
 * both ways. Each outgoing action becomes a JSON object with a shared header (userAction, userId,
 * nickName, headPic, level, grade, gradeicon, role, roomrole) and an action-specific msg or
 * LinkMicParam. It is sent to the joined group, or for link-mic actions to one user. Incoming
 * custom messages arrive through two inner SDK listeners, are decoded with the same key names, and
 * reach the listener as an action code, a TCSimpleUserInfo and a SimpleTIMInfo. joinGroup has to
 * run first, because it records the room id that sends and the incoming filter both use, and it
 * registers the SDK listeners; quitGroup or removeMsgListener unregisters them.
 */
package com.tellaro.buddhas.tencent.logic;

import android.text.TextUtils;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.LivePushHelper;
import com.tellaro.buddhas.tencent.SimpleTIMInfo;
import com.tellaro.buddhas.tencent.im.bean.AudienceInfo;
import com.tellaro.buddhas.tencent.im.callback.CommonCallback;
import com.tellaro.buddhas.tencent.im.callback.OnLPChatRoomListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so the room id, the registered listener and the scratch fields at the
 * bottom of the class are shared by every caller. Only one room is tracked at a time. Joining a
 * second room overwrites mRoomId, and group messages from any other room are then ignored.
 */
public class LPChatRoomMgr {

    public static final String TAG = "IMRoomManager";

    /**
     * Written by joinGroup before the SDK join call and reset to null if that join fails.
     * sendMessage uses it as the target group, and onRecvGroupCustomMessage compares against it to
     * drop messages from other groups.
     */
    private String mRoomId;
    /**
     * The single receiver of every decoded message, join result, send result and dismissal notice.
     * Each call site checks it for null, so events that arrive while it is unset are dropped.
     * quitGroup's error path and removeMsgListener clear it.
     */
    private OnLPChatRoomListener lpChatRoomListener;
    /**
     * Refreshed from TCUserInfoMgr on every getInstance call, so it holds the user id as of the
     * most recent lookup.
     */
    private static String mUserId;
    /**
     * Created once in the constructor so that the same instance can be added in joinGroup and
     * later removed in quitGroup or removeMsgListener. A fresh instance would not match the
     * registered one on removal.
     */
    private LiveRoomSimpleMsgListener mSimpleListener;
    private LiveRoomGroupListener mGroupListener;

    /**
     * Initialization-on-demand holder. The JVM creates the instance when this class is first
     * touched, which happens on the first getInstance call, and class initialization makes that
     * creation thread-safe without locking.
     */
    private static class IMRoomHolder {
        private static final LPChatRoomMgr instance = new LPChatRoomMgr();
    }

    /**
     * Private, so the holder is the only place an instance is made. Only the two SDK listener
     * objects are built here; the listener and room id stay null until they are set.
     */
    private LPChatRoomMgr() {
        mSimpleListener = new LiveRoomSimpleMsgListener();
        mGroupListener = new LiveRoomGroupListener();
    }

    /**
     * Returns the shared instance. Before returning, it re-reads the current user id, so each
     * lookup also has this side effect on the static mUserId.
     */
    public static LPChatRoomMgr getInstance() {
        mUserId = TCUserInfoMgr.getInstance().getUserId();
        return IMRoomHolder.instance;
    }

    /**
     * Replaces any earlier listener; only one is kept. Passing null silences every callback until
     * a new listener is set.
     */
    public void setOnLPChatRoomMessageListener(OnLPChatRoomListener listener) {
        lpChatRoomListener = listener;
    }

    /**
     * Decodes one custom payload from a group or C2C message and forwards it to the listener.
     * Payloads that are not JSON, or whose fields have unexpected types, are shown as plain text
     * from the IM sender. Well-formed JSON with a broken nested msg or LinkMicParam is only
     * logged. The sender fields that the header describes come from the JSON itself, not from the
     * IM sender passed in.
     */
    private void handleCustomTextMsg(String customJson, String from_account, String nickName, String headPic) {
        LogUtils.i(TAG, "handleCustomTextMsg customStr: " + customJson);

        JSONObject data;
        try {
            // Parsing is split from the decoding below so that only a top-level parse failure
            // falls back to text. Nested parse failures fall into the later JSONException handler,
            // which delivers nothing.
            data = new JSONObject(customJson);
        } catch (JSONException e) {
            // 非 JSON 内容时按普通文本消息处理
            handleTextMsg(customJson, from_account, nickName, headPic);
            return;
        }
        try {
            // These header keys match what every send method in this class writes, so the two
            // sides stay in step only while the key names match.
            int userAction = RegHelper.getJSONInt(data, "userAction");
            String userId =  RegHelper.getJSONString(data, "userId");
            String userNickName =  RegHelper.getJSONString(data, "nickName");
            String userHeadPic =  RegHelper.getJSONString(data, "headPic");
            int chatLevel = RegHelper.getJSONInt(data, "level");
            int grade;
            // An explicit grade wins. Otherwise the grade is derived from level through
            // getGradeValues; for example, level 6 with no grade key yields grade 15.
            if (RegHelper.getJSONObjectText(data, "grade"))
                grade = RegHelper.getJSONInt(data, "grade");
            else
                grade = getGradeValues(chatLevel);

            int gradeicon;
            // Without a gradeicon key, the icon simply reuses the level value. A payload with
            // level 4 and neither grade key therefore gives grade 7 and gradeicon 4.
            if (RegHelper.getJSONObjectText(data, "gradeicon"))
                gradeicon = RegHelper.getJSONInt(data, "gradeicon");
            else
                gradeicon = chatLevel;

            int role = RegHelper.getJSONInt(data, "role");
            int roomrole = RegHelper.getJSONInt(data, "roomrole");
            // Stored in the shared userInfo field rather than a local, so the last decoded sender
            // stays on the instance after this call. An empty nickName falls back to the sender's
            // userId.
            userInfo = new TCSimpleUserInfo(userId, TextUtils.isEmpty(userNickName) ? userId : userNickName, userHeadPic, chatLevel, grade, gradeicon, role, roomrole);
            // The action code selects how msg is read: as a plain string, as nothing, or as a
            // nested JSON object with case-specific keys. Link-mic codes read LinkMicParam
            // instead.
            switch (userAction) {
                // msg 为文本
                case 1:
                case 5:
                case 8:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 20:
                case 21:
                case 22:
                case 25:
                    // msg is handed over unchanged as text. Actions 10, 11, 12 and 14 appear here,
                    // so the texts that getChatMsgEntity and the anchor enter/exit senders put in
                    // msg arrive as plain strings.
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(RegHelper.getJSONString(data, "msg")));
                    }
                    break;
                // 无附加信息
                case 2:
                case 3:
                case 4:
                case 7:
                case 13:
                case 29:
                    if (lpChatRoomListener != null) {
                        // Only the action code and sender matter for these, so the payload is
                        // null. Actions 2 and 3 are also what the group listener reports for SDK
                        // member enter and leave events.
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, null);
                    }
                    break;
                // msg 为礼物信息
                case 6:
                case 18:
                case 19:
                case 27:
                    // msg must itself be a JSON string here. If it is not, the JSONException
                    // handler at the end logs it and the listener gets nothing. The gift fields
                    // are copied into a new TCChatEntity that the listener receives inside
                    // SimpleTIMInfo.
                    JSONObject msgInfo = new JSONObject(RegHelper.getJSONString(data, "msg"));
                    TCChatEntity entity = new TCChatEntity();
                    entity.setGiftId(RegHelper.getJSONInt(msgInfo, "giftId"));
                    entity.setGiftType(RegHelper.getJSONInt(msgInfo, "giftType"));
                    entity.setGiftUrl(RegHelper.getJSONString(msgInfo, "giftUrl"));
                    entity.setGiftNumber(RegHelper.getJSONInt(msgInfo, "giftNumber"));
                    entity.setGiftName(RegHelper.getJSONString(msgInfo, "giftName"));
                    entity.setGiftPrice(RegHelper.getJSONInt(msgInfo, "giftPrice"));
                    entity.setGiftYuanliNum(RegHelper.getJSONInt(msgInfo, "giftYuanLiNum"));
                    entity.setGiftAnim(RegHelper.getJSONInt(msgInfo, "giftAnim"));
                    entity.setMultiple(RegHelper.getJSONString(msgInfo, "multiple"));
                    entity.setGiftContext(RegHelper.getJSONString(msgInfo, "giftContext"));
                    entity.setAnimateType(RegHelper.getJSONString(msgInfo, "animate_type"));
                    entity.setGiftVersion(RegHelper.getJSONString(msgInfo, "giftVersion"));
                    entity.setDateContent(RegHelper.getJSONString(msgInfo, "dateContent"));
                    entity.setJindu(RegHelper.getJSONInt(msgInfo, "jindu"));
                    entity.setYuanliAdd(RegHelper.getJSONInt(msgInfo, "yuanliAdd"));
                    entity.setSpecialgift_tag(RegHelper.getJSONString(msgInfo, "specialgift_tag"));
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(entity));
                    }
                    break;
                // 禁言 拉黑
                case 9:
                    // Reads the object that getChatMsgEntity case 9 writes. msg.userId fills both
                    // the first and the third constructor argument, forbid is passed as a string
                    // and pullBlack as an int.
                    msgInfo = new JSONObject(RegHelper.getJSONString(data, "msg"));
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(RegHelper.getJSONString(msgInfo, "userId"), RegHelper.getJSONString(msgInfo, "nickName"),
                                RegHelper.getJSONString(msgInfo, "userId"), RegHelper.getJSONString(msgInfo, "forbid"), RegHelper.getJSONInt(msgInfo, "pullBlack")));
                    }
                    break;
                // msg 为状态和通知
                case 23:
                case 24:
                case 26:
                    // Actions 23, 24 and 26 share the status/notice layout that sendNoticeMessage
                    // and sendLinkmicMessage write.
                    msgInfo = new JSONObject(RegHelper.getJSONString(data, "msg"));
                    int status = RegHelper.getJSONInt(msgInfo, "status");
                    String notice = RegHelper.getJSONString(msgInfo, "notice");
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(status, notice));
                    }
                    break;
                // 语音连麦状态通知
                case 28:
                    // Pairs with sendLinkVoiceMessage. The lower-case keys nickname and s_userid
                    // differ from the header's nickName and userId and must be kept as they are.
                    msgInfo = new JSONObject(RegHelper.getJSONString(data, "msg"));
                    status = RegHelper.getJSONInt(msgInfo, "status");
                    String nick = RegHelper.getJSONString(msgInfo, "nickname");
                    String id = RegHelper.getJSONString(msgInfo, "s_userid");
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(status, nick, id));
                    }
                    break;
                // 场控
                case 17:
                    // Pairs with getChatMsgEntity case 17, which writes userid, nickname, imuserid
                    // and status in lower case. status stays a string and is compared with "1" on
                    // the display side.
                    msgInfo = new JSONObject(RegHelper.getJSONString(data, "msg"));
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(RegHelper.getJSONString(msgInfo, "userid"), RegHelper.getJSONString(msgInfo, "nickname"),
                                RegHelper.getJSONString(msgInfo, "imuserid"), RegHelper.getJSONString(msgInfo, "status")));
                    }
                    break;
                // 连麦相关
                case 10001:
                case 10002:
                case 10003:
                case 10004:
                case 10005:
                case 10006:
                    // Link-mic messages carry an extra top-level sliveid, which only
                    // sendJoinLinkMicMessage writes. The sender is rebuilt with the constructor
                    // overload that takes it as the second argument, replacing the userInfo set
                    // above.
                    id =  RegHelper.getJSONString(data, "sliveid");
                    userInfo = new TCSimpleUserInfo(userId, id, userNickName, userHeadPic, chatLevel, grade, gradeicon, role, roomrole);
                    // LinkMicParam is a nested object written by the six link-mic senders. It
                    // describes the receiving side of the link, and reason travels with it.
                    JSONObject jsonLinkMicParam = new JSONObject(RegHelper.getJSONString(data, "LinkMicParam"));
                    String chatUserid = RegHelper.getJSONString(jsonLinkMicParam, "ReceiveUserid");
                    String chatNickname = RegHelper.getJSONString(jsonLinkMicParam, "ReceiveNickName");
                    String chatImuserid = RegHelper.getJSONString(jsonLinkMicParam, "ReceiveIMUserId");
                    String chatLinkUrl = RegHelper.getJSONString(jsonLinkMicParam, "ReceivePlayUrl");
                    String reason =  RegHelper.getJSONString(jsonLinkMicParam, "reason");
                    if (lpChatRoomListener != null) {
                        lpChatRoomListener.onLPReceiveMsg(userAction, userInfo, new SimpleTIMInfo(chatUserid, chatNickname, chatImuserid, chatLinkUrl, reason));
                    }
                    break;
                // Unknown action codes are dropped without a callback or a log entry.
                default:
                    break;
            }
        } catch (ClassCastException e) {
            // 非预期格式时按普通文本消息处理
            handleTextMsg(customJson, from_account, nickName, headPic);
        } catch (JSONException e) {
            // Reached when the top level parsed but a nested msg or LinkMicParam did not, or a
            // JSON accessor threw. Unlike the ClassCastException path, there is no text fallback,
            // so the message is lost apart from the stack trace.
            e.printStackTrace();
        }
    }

    /** Hands the payload on as a plain chat line from its sender. */
    private void handleTextMsg(String text, String from_account, String nickName, String headPic) {
        nickName = TextUtils.isEmpty(nickName) ? from_account : nickName;
        if (lpChatRoomListener != null) {
            // Always reported as action 1 (text) with level 0, grade -1, gradeicon -1 and both
            // roles 0, since a raw payload carries no rank data.
            lpChatRoomListener.onLPReceiveMsg(1, new TCSimpleUserInfo(from_account,nickName,headPic,0,-1,-1,0,0), new SimpleTIMInfo(text));
        }
    }

    /**
     * Maps a level to a grade when the payload has no grade key. Levels 4 to 9 map to 7, 11, 15,
     * 31, 47 and 63. Any level of 3 or less, including negatives, comes back unchanged, and
     * anything above 9 gives -1. For example, 2 returns 2 and 10 returns -1.
     */
    private int getGradeValues(int gradelevel) {
        switch (gradelevel) {
            case 4:
                gradelevel = 7;
                break;
            case 5:
                gradelevel = 11;
                break;
            case 6:
                gradelevel = 15;
                break;
            case 7:
                gradelevel = 31;
                break;
            case 8:
                gradelevel = 47;
                break;
            case 9:
                gradelevel = 63;
                break;
            default:
                // Only values above 3 reach this check after missing the explicit cases, so only
                // 10 and up become -1.
                if (gradelevel > 3)
                    gradelevel = -1;
                break;
        }
        return gradelevel;
    }

    /**
     * Builds the sender record for SDK member events from the member's id, nickname and face URL,
     * using the id when the nickname is empty. Rank and role fields are filled only for the
     * logged-in user; other members keep the TCSimpleUserInfo defaults.
     */
    private TCSimpleUserInfo getGroupMemberInfo(V2TIMGroupMemberInfo memberInfo){
        // Guards against the application object not being available yet, in which case the local
        // user's rank is left unset as well.
        UserData userData = App.getApplication()!=null?App.getApplication().getUserData() : null;
        TCSimpleUserInfo simpleUserInfo = new TCSimpleUserInfo();
        simpleUserInfo.userid = memberInfo.getUserID();
        simpleUserInfo.nickname= TextUtils.isEmpty(memberInfo.getNickName())?memberInfo.getUserID():memberInfo.getNickName();
        simpleUserInfo.headpic = memberInfo.getFaceUrl();
        // Compares against the SDK's current login user, not mUserId, so the local enrichment
        // follows whoever the IM SDK says is logged in.
        if (userData != null && TextUtils.equals(memberInfo.getUserID(), V2TIMManager.getInstance().getLoginUser())) {
            simpleUserInfo.userlevel = userData.getUserlevel();
            simpleUserInfo.grade = userData.getGrade();
            simpleUserInfo.gradeicon = userData.getGradeicon();
            simpleUserInfo.userrole = LivePushHelper.getUserRole(userData);
            // The local user is always shown with room role 0 here, whatever role it holds
            // elsewhere.
            simpleUserInfo.roomrole = 0;
        }
        return simpleUserInfo;
    }

    /**
     * Ensures an IM login, then joins roomID. On success it registers both SDK listeners and
     * broadcasts a member-enter message. Each outcome is reported twice: to the room listener
     * through onLPJoinGroupCallback and to callback through onCallback. pusher and userData are
     * passed back untouched so the listener can tell which join finished.
     */
    public void joinGroup(boolean pusher, UserData userData, TCSimpleUserInfo simpleUserInfo, String roomID, CommonCallback callback) {
        checkLoginState(userData, new TCLoginMgr.IMLoginCallback() {
            @Override
            public void onIMSuccess() {
                // The login callback is unregistered as soon as it fires, so a later login event
                // cannot run this join again.
                TCLoginMgr.getInstance().removeTCLoginCallback();
                // Set before the join call so that the enter message sent from onSuccess already
                // targets this room.
                mRoomId = roomID;
                // Joins with an empty application message.
                V2TIMManager.getInstance().joinGroup(roomID, "", new V2TIMCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        // 10013：已是群成员，按加入成功处理
                        if (code == 10013) {
                            onSuccess();
                        } else {
                            LogUtils.e(TAG, "joingroup failed, code:" + code + ",msg:" + msg);
                            // Cleared so that later group sends and the incoming filter do not use
                            // a room that was never joined.
                            mRoomId = null;
                            if (lpChatRoomListener != null) {
                                // On failure the listener gets the SDK code and message, and
                                // callback receives the same pair.
                                lpChatRoomListener.onLPJoinGroupCallback(code, msg, pusher, userData);
                            } else {
                                LogUtils.i(TAG, "lpChatRoomListener is null");
                            }
                            if (callback!=null){
                                callback.onCallback(code, msg);
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {
                        LogUtils.i(TAG, "joingroup success, groupid:" + roomID);
                        // Listeners are added only after the join succeeds, so no room messages
                        // are decoded before membership is confirmed. Repeated successful joins
                        // add the same instances again.
                        V2TIMManager.getInstance().addSimpleMsgListener(mSimpleListener);
                        V2TIMManager.getInstance().addGroupListener(mGroupListener);

                        // Sent after mRoomId is set, so the action-2 enter message goes to this
                        // group. simpleUserInfo must be non-null, because sendMemberEnterMessage
                        // reads its fields directly.
                        sendMemberEnterMessage(simpleUserInfo);
                        if (lpChatRoomListener != null) {
                            // Success passes code 0 with the room id in the message slot; callback
                            // receives 0 and the text "success".
                            lpChatRoomListener.onLPJoinGroupCallback(0, roomID, pusher, userData);
                        } else {
                            LogUtils.d(TAG, "lpChatRoomListener is null");
                        }
                        if (callback!=null){
                            callback.onCallback(0, "success");
                        }
                    }

                });
            }

            @Override
            public void onIMFailure(int code, String msg) {
                // Login could not be restored. The listener is given the fixed code 1265 and its
                // message text, while callback receives the real login code and message.
                LogUtils.d(TAG, "relogin fail. code: " + code + " errmsg: " + msg);
                TCLoginMgr.getInstance().removeTCLoginCallback();
                if (lpChatRoomListener != null) {
                    lpChatRoomListener.onLPJoinGroupCallback(1265, "no login cache, user has been kicked out", pusher, userData);
                }
                if (callback != null) {
                    callback.onCallback(code, msg);
                }
            }
        });
    }

    /**
     * Broadcasts a member-exit message, then leaves roomId. Both SDK listeners are removed
     * whichever way the quit ends. mRoomId is left as it was, so a later sendMessage still targets
     * this room.
     */
    public void quitGroup(TCSimpleUserInfo simpleUserInfo, String roomId, CommonCallback callback) {
        // Sent before quitting, while still a member of the group. With a null simpleUserInfo
        // nothing is sent and the quit goes ahead.
        sendMemberExitMessage(simpleUserInfo);

        V2TIMManager.getInstance().quitGroup(roomId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                LogUtils.i(TAG, "exit room success.");
                // On success the room listener stays set, so a later join reuses it without
                // calling the setter again.
                V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleListener);
                V2TIMManager.getInstance().removeGroupListener(mGroupListener);


                if (callback!=null){
                    callback.onCallback(0,"exit room success.");
                }

            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e(TAG, "quitGroup failed, code:"+code+",msg:"+msg);
                V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleListener);
                V2TIMManager.getInstance().removeGroupListener(mGroupListener);
                // Unlike the success path, a failed quit also clears the room listener, so it must
                // be set again before the next join.
                lpChatRoomListener = null;
                if (callback!=null){
                    callback.onCallback(code,msg);
                }
            }
        });
    }

    /**
     * Stops all delivery without leaving the group. The room listener is cleared and both SDK
     * listeners are removed; group membership and mRoomId are unchanged.
     */
    public void removeMsgListener() {
        lpChatRoomListener = null;
        V2TIMManager.getInstance().removeSimpleMsgListener(mSimpleListener);
        V2TIMManager.getInstance().removeGroupListener(mGroupListener);
    }


    /**
     * Runs the callback once an IM login exists. With no login user, the callback is parked in
     * TCLoginMgr and a login from cached credentials is started, so the callback runs later
     * through that manager. Otherwise onIMSuccess runs at once on the calling thread.
     */
    private void checkLoginState(UserData userData, TCLoginMgr.IMLoginCallback callback) {
        TCLoginMgr loginMgr = TCLoginMgr.getInstance();
        if (TextUtils.isEmpty(V2TIMManager.getInstance().getLoginUser())) {
            loginMgr.setIMLoginCallback(callback);
            loginMgr.checkCacheAndLogin(userData);
        } else {
            if (callback != null) {
                // Reached when already logged in. The caller's removeTCLoginCallback then runs
                // even though nothing was registered.
                callback.onIMSuccess();
            }
        }
    }

    /**
     * Turns SDK group events into listener calls: member enter and leave become actions 2 and 3,
     * and dismissal triggers an internal quit. Events are not filtered by mRoomId, so they arrive
     * for any group this login belongs to.
     */
    private class LiveRoomGroupListener extends V2TIMGroupListener {

        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            LogUtils.i(TAG, "LiveRoomGroupListener onMemberEnter groupID: " + groupID + " mRoomId: " + mRoomId );
            List<AudienceInfo> audienceInfos = new ArrayList<>();
            // Each entering member produces its own action-2 callback, so a batch of three members
            // gives three calls. An AudienceInfo is also filled per member.
            for(V2TIMGroupMemberInfo memberInfo :memberList){
                AudienceInfo audienceInfo = new AudienceInfo();
                audienceInfo.setMemberId(memberInfo.getUserID());
                audienceInfo.setName(memberInfo.getNickName());
                audienceInfo.setAvatar(memberInfo.getFaceUrl());
                audienceInfos.add(audienceInfo);
                if (lpChatRoomListener !=null){
                    // Shares action code 2 with the enter message that joinGroup broadcasts, so
                    // the listener sees both the SDK event and the JSON message under the same
                    // code.
                    lpChatRoomListener.onLPReceiveMsg(2, getGroupMemberInfo(memberInfo),null);
                }

            }
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            LogUtils.i(TAG, "LiveRoomGroupListener onMemberLeave groupID: " + groupID + " mRoomId: " + mRoomId );
            AudienceInfo audienceInfo = new AudienceInfo();
            audienceInfo.setMemberId(member.getUserID());
            audienceInfo.setAvatar(member.getFaceUrl());
            audienceInfo.setName(member.getNickName());
            if (lpChatRoomListener !=null){
                // Reported as action 3, the same code that sendMemberExitMessage broadcasts.
                lpChatRoomListener.onLPReceiveMsg(3, getGroupMemberInfo(member),null);
            }
        }

        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            LogUtils.i(TAG, "LiveRoomGroupListener onGroupDismissed groupID: " + groupID + " mRoomId: " + mRoomId );
            // Passing null user info skips the exit broadcast, since there is no group left to
            // notify. The quit result is only logged.
            quitGroup(null, groupID, new CommonCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    LogUtils.i(TAG, "recv room destroy msg, exit room inner, code:" + code + " msg:" + msg );
                }
            });
            // Raised straight after starting the quit, without waiting for the quit callback, so
            // the listener hears of the deletion before the SDK listeners are removed.
            if (lpChatRoomListener !=null){
                lpChatRoomListener.onLPGroupDelete(groupID);
            }
        }

        @Override
        public void onGroupInfoChanged(String groupID, List<V2TIMGroupChangeInfo> changeInfoList) {
            // Changes are only logged; no listener method is called.
            super.onGroupInfoChanged(groupID, changeInfoList);
            LogUtils.i(TAG, "LiveRoomGroupListener onGroupInfoChanged groupID: " + groupID + " mRoomId: " + mRoomId );
        }
    }

    /**
     * Routes SDK message callbacks into handleCustomTextMsg. Only custom messages are decoded;
     * plain text messages, group or C2C, are logged and then dropped.
     */
    private class LiveRoomSimpleMsgListener extends V2TIMSimpleMsgListener {
        @Override
        public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
            // C2C plain text is logged only and never reaches the listener.
            LogUtils.i(TAG, "onRecvC2CTextMessage msgID: " + msgID+ " mRoomId: " + mRoomId + " text: " + text);

        }

        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
            // Decoded with the platform default charset, the same one getBytes uses on the sending
            // side in this class, so both ends agree on one platform.
            String customStr = new String(customData);
            LogUtils.i(TAG, "onRecvC2CCustomMessage msgID: " + msgID+ " mRoomId: " + mRoomId +  " customStr: " + customStr);
            // Empty payloads end here, so handleCustomTextMsg never has to deal with an empty
            // string.
            if (TextUtils.isEmpty(customStr)) {
                LogUtils.d(TAG, "onRecvC2CCustomMessage customData is empty");
                return;
            }

            // Empty strings stand in for a missing sender, so handleTextMsg gets non-null ids.
            String userID = "";
            String userName = "";
            String faceUrl = "";
            if (sender != null) {
                userID = sender.getUserID();
                userName = sender.getNickName();
                faceUrl = sender.getFaceUrl();
            }

            // C2C messages are not checked against mRoomId, so link-mic messages from any user are
            // decoded while this listener is registered.
            handleCustomTextMsg(customStr, userID, userName, faceUrl);
        }

        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            // Group plain text is logged only; room chat travels as custom messages with
            // userAction 1.
            LogUtils.i(TAG, "onRecvGroupTextMessage msgID: " + msgID + " groupID: " + groupID + " mRoomId: " + mRoomId );
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            LogUtils.i(TAG, "onRecvGroupCustomMessage msgID: " + msgID + " groupID: " + groupID + " mRoomId: " + mRoomId );
            // 只处理当前房间的消息
            if (groupID != null && groupID.equals(mRoomId)) {
                // Reached only when the message's group matches the joined room; a null groupID,
                // or any message while mRoomId is null, fails the check and is ignored.
                String customStr = new String(customData);

                if (TextUtils.isEmpty(customStr)) {
                    LogUtils.d(TAG, "onRecvGroupCustomMessage customData is empty");
                    return;
                }

                String userID = "";
                String userName = "";
                String faceUrl = "";
                if (sender != null) {
                    userID = sender.getUserID();
                    userName = sender.getNickName();
                    faceUrl = sender.getFaceUrl();
                }

                handleCustomTextMsg(customStr, userID, userName, faceUrl);
            }
        }
    }

    /**
     * Broadcasts action 2 to the current room with an empty msg. joinGroup calls it right after a
     * successful join. simpleUserInfo must be non-null.
     */
    public void sendMemberEnterMessage(TCSimpleUserInfo simpleUserInfo){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userAction", 2);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);
            jsonObj.put("msg", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes through sendMessage, so it targets mRoomId, and the result reaches the listener
        // through onLPSendMsgCallback.
        sendMessage(2, jsonObj.toString());
    }

    public void sendMemberExitMessage(TCSimpleUserInfo simpleUserInfo){
        // quitGroup relies on this early return when called with null from the dismissal handler.
        if (simpleUserInfo == null){
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userAction", 3);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);
            jsonObj.put("msg", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(3, jsonObj.toString());
    }

    /**
     * Action 11 with the app name as msg. Receivers treat 11 as a text action, so the name is
     * delivered as the message string.
     */
    public void sendAnchorEnterMessage(TCSimpleUserInfo simpleUserInfo,String mAppName){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userAction", 11);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);
            jsonObj.put("msg", mAppName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(11, jsonObj.toString());
    }

    /**
     * Same layout as the anchor enter message with action 12; receivers also handle it as text.
     */
    public void sendAnchorExitMessage(TCSimpleUserInfo simpleUserInfo,String mAppName){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userAction", 12);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);
            jsonObj.put("msg", mAppName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(12, jsonObj.toString());
    }

    /**
     * Action 13 carries no payload and arrives on the receiving side with a null SimpleTIMInfo.
     */
    public void sendLikePraiseMessage(TCSimpleUserInfo simplUserInfo){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userAction", 13);
            jsonObj.put("userId", simplUserInfo.userid);
            jsonObj.put("nickName", simplUserInfo.nickname);
            jsonObj.put("headPic", simplUserInfo.headpic);
            jsonObj.put("level", simplUserInfo.userlevel);
            jsonObj.put("grade", simplUserInfo.grade);
            jsonObj.put("gradeicon", simplUserInfo.gradeicon);
            jsonObj.put("role", simplUserInfo.userrole);
            jsonObj.put("roomrole", simplUserInfo.roomrole);
            jsonObj.put("msg", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(13, jsonObj.toString());
    }

    /**
     * Action 23 nests status and notice inside msg, the layout the receiver reads for actions 23,
     * 24 and 26.
     */
    public void sendNoticeMessage(TCSimpleUserInfo simpleUserInfo ,int status ,String notice){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",23);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonObjMsg =new JSONObject();
            jsonObjMsg.put("status", status);
            jsonObjMsg.put("notice",notice);
            jsonObj.put("msg", jsonObjMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(23, jsonObj.toString());
    }

    /**
     * Action 24 uses the same nested layout, but the notice text is chosen from status rather than
     * taken from the notice argument.
     */
    public void sendLinkmicMessage(TCSimpleUserInfo simpleUserInfo ,int status ,String notice){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",24);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonObjMsg =new JSONObject();
            jsonObjMsg.put("status", status);
            // Status 1 gives the fixed "opened" text; any other value, including 0 or 2, gives the
            // "closed" text.
            jsonObjMsg.put("notice",status == 1?"主播已开启连麦":"主播已关闭连麦");
            jsonObj.put("msg", jsonObjMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(24, jsonObj.toString());
    }

    /**
     * Action 28 nests status, nickname and s_userid, the keys the receiver reads for voice link
     * status.
     */
    public void sendLinkVoiceMessage(TCSimpleUserInfo simpleUserInfo ,int status,String nickname ,String s_userid){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",28);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonObjMsg =new JSONObject();
            jsonObjMsg.put("status", status);
            jsonObjMsg.put("nickname",nickname);
            jsonObjMsg.put("s_userid",s_userid);
            jsonObj.put("msg", jsonObjMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(28, jsonObj.toString());
    }

    /**
     * The link-mic senders (10001 to 10006) go C2C to simpleTIMInfo.chatImuserid rather than to
     * the group, and carry LinkMicParam instead of msg. An empty chatImuserid means nothing is
     * sent.
     */
    public void sendRequestLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10001);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The recipient is the same chatImuserid that is also written into LinkMicParam, so the
        // receiver sees its own IM id there.
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }


    /**
     * Action 10002, same shape as the request; only the action code differs.
     */
    public void sendAcceptLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10002);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }

    /**
     * Action 10003, same shape as the request.
     */
    public void sendRejectLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10003);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }

    /**
     * Action 10004 is the only link-mic message that also writes sliveid at the top level, which
     * the receiver uses to build the sender record with the sliveid constructor.
     */
    public void sendJoinLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10004);
            jsonObj.put("userId", simpleUserInfo.userid);
            // Without this key, receivers still call the sliveid constructor but with whatever
            // RegHelper returns for a missing key.
            jsonObj.put("sliveid", simpleUserInfo.sliveid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }

    /**
     * Action 10005, same shape as the request.
     */
    public void sendExitLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10005);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }

    /**
     * Action 10006, same shape as the request.
     */
    public void sendKickOutLinkMicMessage(TCSimpleUserInfo simpleUserInfo ,SimpleTIMInfo simpleTIMInfo){
        JSONObject jsonObj =new JSONObject();
        try {
            jsonObj.put("userAction",10006);
            jsonObj.put("userId", simpleUserInfo.userid);
            jsonObj.put("nickName", simpleUserInfo.nickname);
            jsonObj.put("headPic", simpleUserInfo.headpic);
            jsonObj.put("level", simpleUserInfo.userlevel);
            jsonObj.put("grade", simpleUserInfo.grade);
            jsonObj.put("gradeicon", simpleUserInfo.gradeicon);
            jsonObj.put("role", simpleUserInfo.userrole);
            jsonObj.put("roomrole", simpleUserInfo.roomrole);

            JSONObject jsonLinkMicParam =new JSONObject();
            jsonLinkMicParam.put("ReceiveUserid",simpleTIMInfo.chatUserid);
            jsonLinkMicParam.put("ReceiveNickName",simpleTIMInfo.chatNickname);
            jsonLinkMicParam.put("ReceiveIMUserId",simpleTIMInfo.chatImuserid);
            jsonLinkMicParam.put("ReceivePlayUrl",simpleTIMInfo.chatLinkUrl);
            jsonLinkMicParam.put("reason" ,simpleTIMInfo.reason);
            jsonObj.put("LinkMicParam", jsonLinkMicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendC2CMessage(simpleTIMInfo.chatImuserid,jsonObj.toString());
    }

    // --发送消息
    private void sendMessage(int cmd, String message) {
        // Sends the JSON text as a normal-priority custom message to mRoomId. The listener
        // receives 0 and the sent message on success, or -1 and null on failure; the SDK error
        // code is only logged.
        LogUtils.i(TAG, "sendMessage cmd: " + cmd);
        V2TIMManager.getInstance().sendGroupCustomMessage(message.getBytes(), mRoomId, V2TIMMessage.V2TIM_PRIORITY_NORMAL, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                LogUtils.i(TAG, "sendGroupCustomMessage send group message success.");
                if (lpChatRoomListener !=null){
                    lpChatRoomListener.onLPSendMsgCallback(0, v2TIMMessage);
                }
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.e(TAG, "sendGroupCustomMessage code: "+code+ " msg:"+desc);
                if (lpChatRoomListener !=null){
                    lpChatRoomListener.onLPSendMsgCallback(-1, null);
                }
            }
        });
    }

    /**
     * Scratch state shared across calls on the singleton. chatEntity is what getChatMsgEntity
     * returns, sendJsonObj is its last outgoing JSON, and userInfo is the sender last decoded by
     * handleCustomTextMsg. Concurrent callers overwrite each other's values.
     */
    TCChatEntity chatEntity = null;
    JSONObject sendJsonObj = null;
    TCSimpleUserInfo userInfo = null;

    /**
     * Sends a custom message to one user. An empty recipient or empty text returns without a
     * callback, so the listener hears nothing in that case. Results reach the listener the same
     * way as in sendMessage.
     */
    public void sendC2CMessage(String chatImuserid,String text) {
        LogUtils.i(TAG,"sendC2CMessage strUserId: " +chatImuserid+" param: "+text);
        if (TextUtils.isEmpty(chatImuserid) || TextUtils.isEmpty(text)) {
            return;
        }
        V2TIMManager.getInstance().sendC2CCustomMessage(text.getBytes(), chatImuserid, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage v2TIMMessage) {
                LogUtils.e(TAG, "sendC2CCustomMessage onSuccess.");
                if (lpChatRoomListener != null) {
                    lpChatRoomListener.onLPSendMsgCallback(0, v2TIMMessage);
                }
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.e(TAG, "sendC2CCustomMessage code:"+ code +" msg:"+desc);
                if (lpChatRoomListener != null) {
                    lpChatRoomListener.onLPSendMsgCallback(-1, null);
                }
            }
        });
    }

    /**
     * Builds the chat-row entity for action cmd and, when sendJson is true, also broadcasts the
     * matching JSON to the room. The entity is stored in the shared chatEntity field and returned.
     * simpleUserInfo must be non-null for every listed case except 17, which still reads it when
     * sending. simpleTIMInfo must be non-null in every case except 7, 10 and 29.
     */
    public TCChatEntity getChatMsgEntity(int cmd,boolean sendJson ,boolean isAnchor, TCSimpleUserInfo simpleUserInfo,SimpleTIMInfo simpleTIMInfo) {
        switch (cmd) {
            // --聊天信息
            case 1:
                // Case 1 is ordinary chat: the sender's name is shown as the sender and chatMsg is
                // the text. The JSON msg carries chatMsg as a plain string, which the receiver's
                // text branch expects.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext(simpleTIMInfo.chatMsg);
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(1);
                // With sendJson false, only the local entity is built, which suits showing a
                // message that has already arrived.
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",1);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", simpleTIMInfo.chatMsg);
                        sendMessage(1,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --发礼物
            case 6:
                // Gift cases reuse the caller's entity from simpleTIMInfo and overwrite its sender
                // fields in place, so the caller's object changes too. A null chatEntity there
                // throws NullPointerException.
                chatEntity = simpleTIMInfo.chatEntity;
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("礼物");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(6);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",6);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);


                        // The gift fields are copied back out of the same entity into msg, with
                        // key names matching those the receiver reads for action 6.
                        JSONObject jsonObjMsg = new JSONObject();
                        jsonObjMsg.put("giftId",chatEntity.getGiftId());
                        jsonObjMsg.put("giftType",chatEntity.getGiftType());
                        jsonObjMsg.put("giftName",chatEntity.getGiftName());
                        jsonObjMsg.put("giftUrl",chatEntity.getGiftUrl());
                        jsonObjMsg.put("giftNumber",chatEntity.getGiftNumber());
                        jsonObjMsg.put("giftPrice",chatEntity.getGiftPrice());
                        jsonObjMsg.put("giftYuanLiNum",chatEntity.getGiftYuanliNum());
                        jsonObjMsg.put("giftAnim",chatEntity.getGiftAnim());
                        jsonObjMsg.put("multiple",chatEntity.getMultiple());
                        jsonObjMsg.put("giftContext",chatEntity.getGiftContext());
                        jsonObjMsg.put("dateContent",chatEntity.getDateContent());
                        jsonObjMsg.put("animate_type",chatEntity.getAnimateType());
                        jsonObjMsg.put("giftVersion",chatEntity.getGiftVersion());
                        sendJsonObj.put("msg",jsonObjMsg);

                        sendMessage(6,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --关注
            case 7:
                // Case 7 is a follow notice: the sender name is the fixed notice label and the
                // text is built around the follower's nickname. simpleTIMInfo is not read.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName("通知");
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("感谢"+simpleUserInfo.nickname+"关注了主播");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(7);

                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",7);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", "");

                        sendMessage(7,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --取消关注
            case 29:
                // Case 29 mirrors case 7 for an unfollow, with its own fixed text and an empty
                // msg.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName("通知");
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext(simpleUserInfo.nickname+"取消关注了主播");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(29);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",29);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", "");
                        sendMessage(29,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --禁言
            case 8:
                // Case 8 toggles the whole room's mute. chatMsg "1" selects the "muted" text and
                // any other value the "lifted" text; a null chatMsg throws NullPointerException.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName("通知");
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("房间" + (simpleTIMInfo.chatMsg.equals("1")? "已禁言" : "解除禁言"));
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(8);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",8);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        // chatMsg travels as msg, so receivers get the same "1" or other flag as
                        // text under action 8.
                        sendJsonObj.put("msg", simpleTIMInfo.chatMsg);
                        sendMessage(8,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --拉黑
            case 9:
                // Case 9 targets one user named in simpleTIMInfo. chatStatus 1 selects the
                // blacklist wording and any other value the mute wording, while chatMsg "1"
                // chooses between setting and lifting. For example, status 1 with "0" gives the
                // "removed from blacklist" text.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName("通知");
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                if (simpleTIMInfo.chatStatus == 1){
                    chatEntity.setContext(simpleTIMInfo.chatMsg.equals("1")? simpleTIMInfo.chatNickname + "被主播拉黑" : "解除" + simpleTIMInfo.chatNickname + "黑名单");
                }else{
                    chatEntity.setContext((simpleTIMInfo.chatMsg.equals("1")? simpleTIMInfo.chatNickname + "被主播禁言" : "解除" + simpleTIMInfo.chatNickname + "禁言"));
                }
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(9);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",9);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);

                        JSONObject jsonObjMsg = new JSONObject();
                        jsonObjMsg.put("userId", simpleTIMInfo.chatUserid);
                        jsonObjMsg.put("nickName", simpleTIMInfo.chatNickname);
                        // forbid and pullBlack carry chatMsg and chatStatus, the two inputs that
                        // picked the text above, so receivers can rebuild the same choice.
                        jsonObjMsg.put("forbid", simpleTIMInfo.chatMsg);
                        jsonObjMsg.put("pullBlack", simpleTIMInfo.chatStatus);
                        sendJsonObj.put("msg",jsonObjMsg);
                        sendMessage(9,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --分享直播
            case 10:
                // Case 10 builds a fixed thank-you text for sharing the live room; simpleTIMInfo
                // is not read.
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName("通知");
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("感恩"+simpleUserInfo.nickname+"分享直播，弘扬佛法，功德无量，必有福报。");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(10);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",10);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        // The finished text is sent as msg, so receivers show the exact sentence
                        // built here rather than rebuilding it.
                        sendJsonObj.put("msg", chatEntity.getContext());

                        sendMessage(10,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Case 14 is handled like case 1, text from chatMsg, but is tagged and sent as action
            // 14.
            case 14:
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext(simpleTIMInfo.chatMsg);
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(14);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",14);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", simpleTIMInfo.chatMsg);
                        sendMessage(14,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --场控授权
            case 17:
                // Case 17 describes a room-control grant or removal. The entity shows the target
                // user from simpleTIMInfo, not the sender, and leaves the role and level fields
                // unset.
                chatEntity = new TCChatEntity();
                chatEntity.setIdentifier(simpleTIMInfo.chatUserid);
                chatEntity.setNickName(simpleTIMInfo.chatNickname);
                chatEntity.setSenderName("通知");
                // The head picture slot receives chatImuserid.
                chatEntity.setHeadpic(simpleTIMInfo.chatImuserid);
                // chatMsg "1" gives the "became room control" text and anything else the "removed"
                // text; a null chatMsg throws NullPointerException.
                chatEntity.setContext(simpleTIMInfo.chatNickname+(simpleTIMInfo.chatMsg.equals("1")? "成为场控" : "被主播解除场控"));
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(17);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",17);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);


                        JSONObject jsonObjMsg =new JSONObject();
                        jsonObjMsg.put("userid", simpleTIMInfo.chatUserid);
                        jsonObjMsg.put("nickname", simpleTIMInfo.chatNickname);
                        jsonObjMsg.put("imuserid",  simpleTIMInfo.chatImuserid);
                        // status carries chatMsg as a string, so receivers compare it with "1" the
                        // same way.
                        jsonObjMsg.put("status", simpleTIMInfo.chatMsg);
                        sendJsonObj.put("msg", jsonObjMsg);

                        sendMessage(17,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // --系统红包
            case 18:
                // Case 18 reuses the caller's entity like case 6 and relabels it with a fixed
                // system text.
                chatEntity = simpleTIMInfo.chatEntity;
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("系统福包");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(18);
                // Case 18 has no send step, so sendJson has no effect and only the local entity is
                // returned.
                break;
            // --个人红包
            case 19:
                // Case 19 also reuses and relabels the caller's entity, with a fixed personal
                // text.
                chatEntity = simpleTIMInfo.chatEntity;
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext("个人福包");
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(19);

                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",19);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);

                        // Only a subset of gift fields goes into msg here, fewer than case 6
                        // writes. The receiver's gift branch for action 19 reads the fuller list.
                        JSONObject jsonObjMsg =new JSONObject();
                        jsonObjMsg.put("giftId",simpleTIMInfo.chatEntity.getGiftId());
                        jsonObjMsg.put("giftUrl",simpleTIMInfo.chatEntity.getGiftUrl());
                        jsonObjMsg.put("giftNumber",simpleTIMInfo.chatEntity.getGiftNumber());
                        jsonObjMsg.put("giftName",simpleTIMInfo.chatEntity.getGiftName());
                        jsonObjMsg.put("giftPrice",simpleTIMInfo.chatEntity.getGiftPrice());
                        jsonObjMsg.put("giftAnim",simpleTIMInfo.chatEntity.getGiftAnim());
                        jsonObjMsg.put("multiple",simpleTIMInfo.chatEntity.getMultiple());
                        jsonObjMsg.put("giftContext",simpleTIMInfo.chatEntity.getGiftContext());
                        sendJsonObj.put("msg", jsonObjMsg);

                        sendMessage(19,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Case 20 follows the case 1 pattern, text from chatMsg, sent as action 20.
            case 20:
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext(simpleTIMInfo.chatMsg);
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(20);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",20);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", simpleTIMInfo.chatMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendMessage(20,sendJsonObj.toString());
                }
                break;
            // Case 25 follows the same text pattern as action 25, which receivers also handle as
            // text.
            case 25:
                chatEntity = new TCChatEntity();
                chatEntity.setUserRole(simpleUserInfo.userrole);
                chatEntity.setRoomrole(simpleUserInfo.roomrole);
                chatEntity.setChatLevel(simpleUserInfo.userlevel);
                chatEntity.setGrade(simpleUserInfo.grade);
                chatEntity.setGradeicon(simpleUserInfo.gradeicon);
                chatEntity.setIdentifier(simpleUserInfo.userid);
                chatEntity.setSenderName(simpleUserInfo.nickname);
                chatEntity.setNickName(simpleUserInfo.nickname);
                chatEntity.setHeadpic(simpleUserInfo.headpic);
                chatEntity.setContext(simpleTIMInfo.chatMsg);
                chatEntity.setAnchor(isAnchor);
                chatEntity.setType(25);
                if (sendJson){
                    sendJsonObj = new JSONObject();
                    try {
                        sendJsonObj.put("userAction",25);
                        sendJsonObj.put("userId", simpleUserInfo.userid);
                        sendJsonObj.put("nickName", simpleUserInfo.nickname);
                        sendJsonObj.put("headPic", simpleUserInfo.headpic);
                        sendJsonObj.put("level", simpleUserInfo.userlevel);
                        sendJsonObj.put("grade", simpleUserInfo.grade);
                        sendJsonObj.put("gradeicon", simpleUserInfo.gradeicon);
                        sendJsonObj.put("role", simpleUserInfo.userrole);
                        sendJsonObj.put("roomrole", simpleUserInfo.roomrole);
                        sendJsonObj.put("msg", simpleTIMInfo.chatMsg);
                        sendMessage(25,sendJsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 其他类型沿用上一次的 chatEntity
            default:
                break;
        }
        // For listed cases this is the entity built just now. For any other cmd it is whatever an
        // earlier call left in the field, or null if none did.
        return chatEntity;
    }


}
