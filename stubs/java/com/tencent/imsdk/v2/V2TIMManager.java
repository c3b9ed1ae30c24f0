// Stand-in for Tencent IM (com.tencent.imsdk.v2.V2TIMManager). The IM server can't be had, so this is
// an in-process group chat: login records the user, joining a group adds that user to the group's
// members, and a custom message sent to a group reaches, with the group's ID and the sender's info,
// the message listeners of the group's other members (a listener belongs to the user logged in when
// it was added); a C2C message reaches the addressed user's listeners. As on the server, a sender
// does not hear its own message. The app's groups are live rooms (AVChatRoom), which send no member
// enter/leave notices to the group listeners: the app tells the room of its members with its own messages.
// Results and messages are delivered on the main thread, as the SDK does.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is in memory: a group comes into being on the first join, where the SDK fails a join
 * to a missing group, and nothing here calls the stored group listeners.
 */
public class V2TIMManager {
    public static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_PARAMETERS = 6017;
    public static final int ERR_SVR_GROUP_PERMISSION_DENY = 10007;
    public static final int ERR_SVR_GROUP_ALLREADY_MEMBER = 10013;

    private static final V2TIMManager sInstance = new V2TIMManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<V2TIMSDKListener> mSDKListeners = new CopyOnWriteArrayList<>();
    private final Map<V2TIMSimpleMsgListener, String> mMsgListeners = new LinkedHashMap<>();
    private final Map<V2TIMGroupListener, String> mGroupListeners = new LinkedHashMap<>();
    private final Map<String, Set<String>> mGroups = new HashMap<>();
    private boolean mInit;
    private String mLoginUser;
    private long mMsgSeq;

    public static V2TIMManager getInstance() {
        return sInstance;
    }

    /**
     * Ignores its arguments: each SDK listener registered when the posted task runs hears
     * onConnecting then onConnectSuccess at once, with no server to connect to.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        mInit = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (V2TIMSDKListener l : mSDKListeners) {
                    l.onConnecting();
                    l.onConnectSuccess();
                }
            }
        });
        return true;
    }

    public void unInitSDK() {
        mInit = false;
        mLoginUser = null;
    }

    public void addIMSDKListener(V2TIMSDKListener listener) {
        if (listener != null && !mSDKListeners.contains(listener)) {
            mSDKListeners.add(listener);
        }
    }

    public void removeIMSDKListener(V2TIMSDKListener listener) {
        mSDKListeners.remove(listener);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (listener != null) {
            // The listener stays tied to the user logged in now, so after a user switch it hears
            // only that user's messages, unlike the SDK's; one added before login follows whoever
            // is logged in at send time.
            mMsgListeners.put(listener, mLoginUser);
        }
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        mMsgListeners.remove(listener);
    }

    public void addGroupListener(V2TIMGroupListener listener) {
        if (listener != null) {
            mGroupListeners.put(listener, mLoginUser);
        }
    }

    public void removeGroupListener(V2TIMGroupListener listener) {
        mGroupListeners.remove(listener);
    }

    /** Records the user; the signature is not checked, as there is no server to check it. */
    public void login(final String userID, String userSig, final V2TIMCallback callback) {
        if (TextUtils.isEmpty(userID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID is empty");
            return;
        }
        mLoginUser = userID;
        succeed(callback);
    }

    public void logout(V2TIMCallback callback) {
        if (mLoginUser != null) {
            for (Set<String> members : mGroups.values()) {
                members.remove(mLoginUser);
            }
        }
        mLoginUser = null;
        succeed(callback);
    }

    public String getLoginUser() {
        return mLoginUser;
    }

    public void joinGroup(final String groupID, String message, V2TIMCallback callback) {
        if (mLoginUser == null) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (TextUtils.isEmpty(groupID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "groupID is empty");
            return;
        }
        Set<String> members = mGroups.get(groupID);
        if (members == null) {
            members = new LinkedHashSet<>();
            mGroups.put(groupID, members);
        }
        if (!members.add(mLoginUser)) {
            fail(callback, ERR_SVR_GROUP_ALLREADY_MEMBER, "already a group member");
            return;
        }
        succeed(callback);
    }

    public void quitGroup(final String groupID, V2TIMCallback callback) {
        Set<String> members = groupID == null ? null : mGroups.get(groupID);
        if (mLoginUser == null || members == null || !members.remove(mLoginUser)) {
            fail(callback, ERR_SVR_GROUP_PERMISSION_DENY, "not a group member");
            return;
        }
        succeed(callback);
    }

    /**
     * The priority is ignored; the SDK uses it to choose which messages a busy live room drops.
     */
    public String sendGroupCustomMessage(final byte[] customData, final String groupID, int priority,
                                         final V2TIMValueCallback<V2TIMMessage> callback) {
        Set<String> members = groupID == null ? null : mGroups.get(groupID);
        if (mLoginUser == null) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        if (members == null || !members.contains(mLoginUser)) {
            fail(callback, ERR_SVR_GROUP_PERMISSION_DENY, "not a group member");
            return null;
        }
        final V2TIMMessage message = newMessage(customData);
        message.groupID = groupID;
        // Nick name and face URL are empty, where the SDK fills in the sender's profile.
        final V2TIMGroupMemberInfo sender = memberInfo(mLoginUser);
        final List<V2TIMSimpleMsgListener> others = listenersOf(mMsgListeners, members, mLoginUser);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(message);
                }
                for (V2TIMSimpleMsgListener l : others) {
                    l.onRecvGroupCustomMessage(message.msgID, groupID, sender, customData);
                }
            }
        });
        return message.msgID;
    }

    public String sendC2CCustomMessage(final byte[] customData, final String userID,
                                       final V2TIMValueCallback<V2TIMMessage> callback) {
        if (mLoginUser == null) {
            fail(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        if (TextUtils.isEmpty(userID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID is empty");
            return null;
        }
        final V2TIMMessage message = newMessage(customData);
        message.userID = userID;
        final V2TIMUserInfo sender = memberInfo(mLoginUser);
        // Only this process's listeners hear it: a message to a user with none here still succeeds
        // and is lost, with no offline storage.
        final List<V2TIMSimpleMsgListener> receivers = listenersOf(mMsgListeners, Collections.singleton(userID), null);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(message);
                }
                for (V2TIMSimpleMsgListener l : receivers) {
                    l.onRecvC2CCustomMessage(message.msgID, sender, customData);
                }
            }
        });
        return message.msgID;
    }

    /** The listeners whose user is one of the given users, leaving out the excluded user's. */
    private <L> List<L> listenersOf(Map<L, String> listeners, Set<String> users, String excluded) {
        List<L> result = new ArrayList<>();
        for (Map.Entry<L, String> e : listeners.entrySet()) {
            String owner = e.getValue() != null ? e.getValue() : mLoginUser;
            if (owner != null && users.contains(owner) && !owner.equals(excluded)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private V2TIMMessage newMessage(byte[] customData) {
        V2TIMMessage message = new V2TIMMessage();
        message.msgID = mLoginUser + "-" + (++mMsgSeq);
        message.sender = mLoginUser;
        message.customData = customData;
        message.timestamp = System.currentTimeMillis() / 1000;
        return message;
    }

    private static V2TIMGroupMemberInfo memberInfo(String userID) {
        V2TIMGroupMemberInfo info = new V2TIMGroupMemberInfo();
        info.userID = userID;
        info.nickName = "";
        info.faceUrl = "";
        return info;
    }

    private void succeed(final V2TIMCallback callback) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void fail(final V2TIMCallback callback, final int code, final String desc) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, desc);
            }
        });
    }

    private void fail(final V2TIMValueCallback<?> callback, final int code, final String desc) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, desc);
            }
        });
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
