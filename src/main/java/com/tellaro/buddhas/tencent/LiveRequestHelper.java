/*
 * Sends the live-room HTTP requests through one shared helper and hands the parsed results to a
 * single registered listener. Each request method builds a JSON body, usually the user id and
 * token from UserData plus room ids, and posts it through HttpRequest. It routes both success and
 * failure into a result method. Result methods treat statusCode 0 as success, parse the content
 * and call the listener; on other codes most of them show a short toast with the error text.
 * getInstance must be called with an activity first, and results arriving while no listener is set
 * are dropped.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

/**
 * 直播请求.
 */

public class LiveRequestHelper {

    /**
     * Single shared instance. It keeps the activity from the latest getInstance call and uses it
     * for every toast, resource lookup and network check.
     */
    static LiveRequestHelper instance;
    /**
     * Replaced on every getInstance call, so toasts and resource lookups for a response use
     * whichever activity was passed last, not the one that sent the request.
     */
    Activity currentActivity = null;
    /**
     * The request methods that take no UserData argument read the logged-in user from here.
     */
    App appDefault = null;
    /**
     * Only one listener is held; setting another replaces it, and null turns every callback into a
     * no-op.
     */
    OnLiveRequestListener mListener = null;

    private LiveRequestHelper(Activity _currentActivity) {
        currentActivity = _currentActivity;
        // The cast throws ClassCastException if the activity's application is not an App.
        appDefault = (App) currentActivity.getApplication();
    }

    public static LiveRequestHelper getInstance(Activity _currentActivity) {
        // The existing instance is reused, with its activity replaced by the argument.
        if (instance == null)
            instance = new LiveRequestHelper(_currentActivity);
        else
            instance.currentActivity = _currentActivity;
        return instance;
    }

    public void setOnLiveRequestListener(OnLiveRequestListener _listener) {
        mListener = _listener;
    }

    public void getInfoData(String _liveId) { //初始化数据
        final UserData userData = appDefault.getUserData();
        JSONObject mUserId = new JSONObject();
        // With no logged-in user the request is still sent, with empty strings for userid and
        // token.
        try {
            mUserId.put("userid", userData == null ? "" : userData.getUserid());
            mUserId.put("token", userData == null ? "" : userData.getToken());
            mUserId.put("liveid", _liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener gets every outcome here, failures included, with the raw statusCode and
        // null content on failure; nothing is parsed or toasted.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", mUserId, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                if (mListener != null) mListener.onLiveInfoCallback(statusCode, errorMsg, content);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                if (mListener != null) mListener.onLiveInfoCallback(statusCode, errorMsg, null);
            }
        });
    }

    public void getDailyData() {
        final UserData userData = appDefault.getUserData();
        JSONObject mUserId = new JSONObject();
        try {
            mUserId.put("userid", userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=dailyTaskNums", mUserId, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                onDailyResult(statusCode, errorMsg, content);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onDailyResult(statusCode, errorMsg, null);
            }
        });
    }

    /**
     * Failures are silent: a non-zero code, or a parse error forced to -1, ends without a callback
     * or a toast. Code 0 with empty content still reports nums as 0.
     */
    private void onDailyResult(int statusCode, String errorMsg, String content) {
        int nums = 0;
        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(content)) {
                    JSONObject contentObject = new JSONObject(content);
                    nums = RegHelper.getJSONInt(contentObject, "nums");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Setting -1 skips the success branch below, so no half-parsed count is reported.
            statusCode = -1;
        }
        if (statusCode == 0) {
            if (mListener != null) mListener.onDailyCallback(nums);
        }
    }

    /**
     * Fire-and-forget: both callbacks are empty, so the outcome is never reported, and only the
     * two ids are sent, without user id or token.
     */
    public void setLivePush(String _ancthorid, String _liveid) {
        JSONObject mPush = new JSONObject();
        try {
            mPush.put("ancthorid", _ancthorid);
            mPush.put("liveid", _liveid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=liveroomPush", mPush, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
            }
        });
    }

    /**
     * 获取修改成员数据
     */
    public void getMemberData(final UserData userData, final String serverUserId, final TCChatEntity tcChatEntity) {
        // Without a network connection, as reported by RegHelper.isNetwork, it returns with no
        // request, toast or callback.
        if (!RegHelper.isNetwork(currentActivity)) {
            return;
        }
        JSONObject mMemberGag = new JSONObject();
        try {
            mMemberGag.put("userid", userData == null ? "" : userData.getUserid());
            mMemberGag.put("token", userData == null ? "" : userData.getToken());
            mMemberGag.put("anchorid", serverUserId);
            mMemberGag.put("uid", tcChatEntity.getIdentifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=checkUserLiveStatus", mMemberGag, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                // The original arguments are carried through to the result, so the listener knows
                // which member the status belongs to.
                onMemberResult(statusCode, errorMsg, content, userData, serverUserId, tcChatEntity);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onMemberResult(statusCode, errorMsg, null, userData, serverUserId, tcChatEntity);
            }
        });
    }

    /**
     * On code 0 with empty content isShutup stays 0 and is still passed to the listener.
     */
    private void onMemberResult(int statusCode, String errorMsg, String content, UserData userData, String serverUserId, TCChatEntity tcChatEntity) {
        int isShutup = 0;
        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(content)) {
                    JSONObject contentObject = new JSONObject(content);
                    isShutup = RegHelper.getJSONInt(contentObject, "isShutup");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Forcing -1 sends a parse failure down the toast branch, and errorMsg is replaced by
            // a localized resource string.
            statusCode = -1;
            errorMsg = currentActivity.getResources().getString(content == null ? R.string.network_exception : R.string.json_exception);
        }
        if (statusCode == 0) {
            if (mListener != null)
                mListener.onMemberStatuCallback(userData, serverUserId, tcChatEntity, isShutup);
        } else { //失败
            // For a non-zero server code the toast shows errorMsg exactly as HttpRequest delivered
            // it.
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setMemberGagData(UserData userData, String serverUserId, final TCChatEntity tcChatEntity, final int isShutup) {
        JSONObject mGagDel = new JSONObject();
        try {
            mGagDel.put("userid", userData == null ? "" : userData.getUserid());
            mGagDel.put("token", userData == null ? "" : userData.getToken());
            mGagDel.put("anchorid", serverUserId);
            mGagDel.put("uid", tcChatEntity.getIdentifier());
            // second is the toggled state: isShutup 0 sends 1, and any other value (1, -1, 5)
            // sends 0. tag is always 1.
            mGagDel.put("second", isShutup == 0 ? 1 : 0);
            mGagDel.put("tag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupModify", mGagDel, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                onMemberGagResult(statusCode, errorMsg, content, tcChatEntity, isShutup);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onMemberGagResult(statusCode, errorMsg, null, tcChatEntity, isShutup);
            }
        });
    }

    /**
     * content is not read; success depends only on statusCode.
     */
    private void onMemberGagResult(int statusCode, String errorMsg, String content, final TCChatEntity tcChatEntity, final int isShutup) {
        if (statusCode == 0) {
            if (mListener != null)
                mListener.onMemberGagCallback(tcChatEntity, isShutup == 0 ? 1 : 0);
        } else { //失败
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setGroupGagData(UserData userData, String VChatRoomID, final int flag) { //禁言设置
        JSONObject mGagDel = new JSONObject();
        try {
            mGagDel.put("userid", userData == null ? "" : userData.getUserid());
            mGagDel.put("token", userData == null ? "" : userData.getToken());
            mGagDel.put("group_id", VChatRoomID);
            mGagDel.put("flag", flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=TimRestTwo&a=groupForbidAll", mGagDel, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                // flag is echoed back unchanged to onGroupGagCallback on success.
                onGroupGagResult(statusCode, errorMsg, content, flag);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onGroupGagResult(statusCode, errorMsg, null, flag);
            }
        });
    }

    /**
     * As with member muting, the response body is ignored and only statusCode decides between
     * callback and toast.
     */
    private void onGroupGagResult(int statusCode, String errorMsg, String content, final int flag) {
        if (statusCode == 0) {
            if (mListener != null)
                mListener.onGroupGagCallback(flag);
        } else { //失败
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void setPublisherCloseData(final String VChatRoomID) {
        JSONObject mClose = new JSONObject();
        final UserData userData = appDefault.getUserData();
        try {
            mClose.put("userid", userData == null ? "" : userData.getUserid());
            mClose.put("token", userData == null ? "" : userData.getToken());
            mClose.put("liveid", VChatRoomID);
            // flag is always 1 for this call.
            mClose.put("flag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=liveShowTape", mClose, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                // The type-5 message request follows on success and on failure alike, so
                // onPublisherCloseCallback can still fire after a failed close call.
                getMsgData(5, VChatRoomID);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                getMsgData(5, VChatRoomID);
            }
        });
    }

    public void getMsgData(final int _type, final String _liveId) {
        JSONObject mClose = new JSONObject();
        try {
            mClose.put("type", _type);
            mClose.put("liveid", _liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This request uses the longer executePost overload that also takes the App instance and a
        // numeric argument, unlike the other requests in this class.
        HttpRequest.getInstance().executePost(appDefault, true, "/api.php?c=Charity&a=tishiText", mClose, 60, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                onMsgResult(statusCode, errorMsg, content);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onMsgResult(statusCode, errorMsg, null);
            }
        });
    }

    /**
     * On code 0 with empty content the listener receives an empty string as text.
     */
    public void onMsgResult(int statusCode, String errorMsg, String content) {
        String text = "";
        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(content)) {
                    JSONObject contentObject = new JSONObject(content);
                    text = RegHelper.getJSONString(contentObject, "text");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = -1;
            errorMsg = currentActivity.getResources().getString(content == null ? R.string.network_exception : R.string.json_exception);
        }
        if (statusCode == 0) {
            if (mListener != null)
                mListener.onPublisherCloseCallback(text);
        } else { //失败
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * .福袋状态
     */
    public void getFuBaoStatusData(final String _liveId, final boolean isShare) {
        if (!RegHelper.isNetwork(currentActivity)) {
            return;
        }
        final UserData userData = appDefault.getUserData();
        JSONObject mFB = new JSONObject();
        try {
            mFB.put("userid", userData == null ? "" : userData.getUserid());
            mFB.put("token", userData == null ? "" : userData.getToken());
            mFB.put("liveid", _liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=getFubaoOne", mFB, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                // isShare is passed along, but onFBStatusResult does not forward it to the
                // listener.
                onFBStatusResult(statusCode, errorMsg, content, isShare);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onFBStatusResult(statusCode, errorMsg, null, isShare);
            }
        });
    }

    public void onFBStatusResult(int statusCode, String errorMsg, String content, boolean isShare) {
        // These defaults are what the listener receives when code 0 arrives with empty content;
        // status is then -1.
        int status = -1;
        String msg = "";
        String liveId = ""; //福袋专属房间
        String ruleUrl = ""; //福袋规则地址
        int type = 0;
        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(content)) {
                    JSONObject contentObject = new JSONObject(content);
                    // JSONObject.getInt throws when status is missing or not a number, so such a
                    // response takes the parse-failure path and shows the json_exception toast.
                    status = contentObject.getInt("status");
                    msg = RegHelper.getJSONString(contentObject, "msg");
                    type = RegHelper.getJSONInt(contentObject, "type");
                    liveId = RegHelper.getJSONString(contentObject, "liveid");
                    ruleUrl = RegHelper.getJSONString(contentObject, "rule_url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = -1;
            errorMsg = currentActivity.getResources().getString(content == null ? R.string.network_exception : R.string.json_exception);
        }
        if (statusCode == 0) { //成功
            // msg is parsed above but not part of this callback.
            if (mListener != null)
                mListener.onFuBaoStatusCallback(status, type, liveId, ruleUrl);
        } else { //失败
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * .福袋打开
     */
    public void getFuBaoOpenData(String _liveId) {
        if (!RegHelper.isNetwork(currentActivity)) {
            return;
        }
        final UserData userData = appDefault.getUserData();
        JSONObject mFB = new JSONObject();
        try {
            mFB.put("userid", userData == null ? "" : userData.getUserid());
            mFB.put("token", userData == null ? "" : userData.getToken());
            mFB.put("liveid", _liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=getFubao", mFB, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMsg, String content) {
                // The UserData read when the request was sent is handed on, so the callback refers
                // to that user even if the app's user changes meanwhile.
                onFBOpenResult(statusCode, errorMsg, content, userData);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMsg) {
                onFBOpenResult(statusCode, errorMsg, null, userData);
            }
        });
    }

    public void onFBOpenResult(int statusCode, String errorMsg, String content, UserData userData) {
        // With code 0 and empty content, the listener receives status and isAnimate as -1 and
        // empty strings.
        int status = -1;
        String msg = "";
        String notice = ""; //福袋祝福语
        int isAnimate = -1;//是否播放动画
        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(content)) {
                    JSONObject contentObject = new JSONObject(content);
                    status = contentObject.getInt("status");
                    msg = RegHelper.getJSONString(contentObject, "msg");
                    notice = RegHelper.getJSONString(contentObject, "notice");
                    // Like status, is_animate is read with getInt, so a missing or non-numeric
                    // value turns the whole response into a json_exception toast.
                    isAnimate = contentObject.getInt("is_animate");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = -1;
            errorMsg = currentActivity.getResources().getString(content == null ? R.string.network_exception : R.string.json_exception);
        }
        if (statusCode == 0) { //成功
            if (mListener != null)
                mListener.onFuBaoOpenCallback(userData, status, msg, notice, isAnimate);
        } else { //失败
            Toast toast = Toast.makeText(currentActivity, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Each callback is called only on statusCode 0, except onLiveInfoCallback, which also receives
     * failures.
     */
    interface OnLiveRequestListener {
        void onDailyCallback(int nums);

        void onLiveInfoCallback(int statusCode, String errorMsg, String content);

        /**
         * Receives the parsed isShutup together with the arguments given to getMemberData, which
         * is everything setMemberGagData needs to toggle the state.
         */
        void onMemberStatuCallback(UserData userData, String serverUserId, TCChatEntity tcChatEntity, int isShutup);

        void onPublisherCloseCallback(String text);

        void onFuBaoOpenCallback(UserData userData, int status, String msg, String notice, int isAnimate);

        void onFuBaoStatusCallback(int status, int type, String liveId, String ruleUrl);

        //成员禁言
        void onMemberGagCallback(TCChatEntity tcChatEntity, int _type);

        //讨论组禁言
        void onGroupGagCallback(int type);
    }
}
