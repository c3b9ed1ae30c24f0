/*
 * Sends the replay screen's server requests and delivers their outcomes to one
 * OnReplayRequestListener: replay info, follow toggle, daily task count, share parameters, balance
 * lookup and rejoice submission. Each public request method builds a JSONObject from its arguments
 * and the App's current UserData, using empty strings when no user is stored, and posts it through
 * the HttpRequest singleton. Both the success and failure callbacks feed one result method per
 * request, with failure passing a null json, so parsing and error handling for each request sit in
 * one place. Parse errors turn a zero code into -1. Depending on the request, an error becomes a
 * toast, a callback carrying the code, or nothing.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;

public class ReplayRequestHelper {
    /**
     * The activity is used for toasts, string resources and network checks. The App is asked for
     * the user on every request, so each request uses whoever is logged in at that moment.
     */
    Activity currentActivity = null;
    App appDefault = null;
    OnReplayRequestListener mListener = null;

    /**
     * The activity must be non-null, since getApplication is called on it here, and its
     * application must be an App for the cast to succeed.
     */
    public ReplayRequestHelper(Activity activity) {
        currentActivity = activity;
        appDefault = (App) activity.getApplication();
    }

    /**
     * Only one listener is kept; results that arrive while it is null are dropped.
     */
    public void setOnReplayRequestListener(OnReplayRequestListener listener) {
        this.mListener = listener;
    }

    /**
     * 回放数据
     *
     * @param file_id 回放id
     */
    public void getInfoData(String file_id) {
        // A missing user does not stop the request; it sends empty userid and token strings.
        UserData userData = appDefault.getUserData();

        JSONObject joParam = new JSONObject();
        try {
            joParam.put("userid", userData == null ? "" : userData.getUserid());
            joParam.put("token", userData == null ? "" : userData.getToken());
            joParam.put("file_id", file_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response body is passed on unparsed, so the listener interprets the json itself.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=tapeInfo", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                if (mListener != null) {
                    mListener.onReplayInfoCallback(ret, message, json);
                }
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                if (mListener != null) {
                    // On failure the listener receives a null json along with the code and
                    // message.
                    mListener.onReplayInfoCallback(ret, message, null);
                }
            }
        });
    }

    /**
     * 关注主播
     *
     * @param userData 用户信息
     * @param anchorid 主播id
     * @param flag     关注标识
     */
    public void setAttentionData(UserData userData, int anchorid, final int flag) {
        // The flag is sent unchanged; the status reported back is derived from it in
        // onAttentionResult.
        JSONObject joParam = new JSONObject();
        try {
            joParam.put("Action", "ChangeCount");
            joParam.put("userid", userData == null ? "" : userData.getUserid());
            joParam.put("token", userData == null ? "" : userData.getToken());
            joParam.put("anchorid", anchorid);
            joParam.put("flag", flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attention", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                onAttentionResult(ret, message, json, flag);
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                onAttentionResult(ret, message, null, flag);
            }
        });
    }

    /**
     * The flag passed in is the one that was sent, which lets the result be reported without
     * reading the response body.
     */
    private void onAttentionResult(int ret, String message, String json, int flag) {
        if (ret == 0) {
            if (mListener != null) {
                // The status inverts the sent flag: flag 1 yields 0, and any other flag, such as 0
                // or 2, yields 1. A non-zero ret instead shows the server message as a toast and
                // skips the listener.
                final int status = flag == 1 ? 0 : 1;
                mListener.onAttentionCallback(status);
            }
        } else {
            Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取每日任务
     */
    public void getDailyData() {
        // Only the userid is sent for this request; no token is included.
        UserData userData = appDefault.getUserData();

        JSONObject joParam = new JSONObject();
        try {
            joParam.put("userid", userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=dailyTaskNums", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                onDailyResult(ret, message, json);
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                onDailyResult(ret, message, null);
            }
        });
    }

    /**
     * The count and text default to 0 and an empty string. A body that fails to parse, including a
     * null one, sets ret to -1. Failures stay silent: there is no callback and no toast.
     */
    private void onDailyResult(int ret, String message, String json) {
        int nums = 0;
        String text = "";
        if (ret == 0) {
            try {
                JSONObject joResult = new JSONObject(json);
                nums = RegHelper.getJSONInt(joResult, "nums");
                text = RegHelper.getJSONString(joResult, "text");
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
        }
        if (ret == 0) {
            if (mListener != null) {
                mListener.onDailyCallback(nums, text);
            }
        }
    }

    /**
     * 获取分享参数
     *
     * @param anchorid 主播id
     * @param type     分享类型
     * @param liveid   直播id
     * @param file_id  回放id
     */
    public void getShareInfo(SHARE_MEDIA platfrom, int anchorid, int type, final int liveid, final String file_id, final boolean is_success) {
        // The offline check runs only when an activity is held; when offline, the method returns
        // with no callback and no toast.
        if (currentActivity != null && !RegHelper.isNetwork(currentActivity)) {
            return;
        }
        UserData userData = appDefault.getUserData();

        JSONObject joParam = new JSONObject();
        try {
            joParam.put("userid", userData == null ? "" : userData.getUserid());
            joParam.put("ancthorid", anchorid);
            joParam.put("type", type);
            joParam.put("liveid", liveid);
            joParam.put("file_id", file_id);
            // The boolean is sent as 1 or 0.
            joParam.put("is_success", is_success ? 1 : 0);
            // The share platform is converted to the request value by RegHelper.getShareMeidia.
            joParam.put("shareto", RegHelper.getShareMeidia(platfrom));
        } catch (Exception e) {
            e.printStackTrace();
            if (currentActivity != null) {
                Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Share&a=fenxiang", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                onShareResult(ret, message, json, type, liveid, file_id, is_success, platfrom);
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                onShareResult(ret, message, null, type, liveid, file_id, is_success, platfrom);
            }
        });
    }

    /**
     * The body is parsed only when ret is 0 and is_success is false. With is_success true, a zero
     * ret reaches the listener with all four share fields empty and the server's message.
     */
    public void onShareResult(int ret, String message, String json, int type, int liveid, String file_id, boolean is_success, SHARE_MEDIA platform) {
        String title = "";
        String description = "";
        String iconurl = "";
        String Weburl = "";
        if (ret == 0 && !is_success) {
            try {
                JSONObject joResult = new JSONObject(json);
                title = RegHelper.getJSONString(joResult, "title");
                description = RegHelper.getJSONString(joResult, "description");
                iconurl = RegHelper.getJSONString(joResult, "icon");
                Weburl = RegHelper.getJSONString(joResult, "weburl");
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
                if (currentActivity != null) {
                    // The message is replaced by a resource string: network_exception when json is
                    // null, json_exception when it failed to parse.
                    message = currentActivity.getResources().getString(null == json ? R.string.network_exception : R.string.json_exception);
                }
            }
        }
        // A non-zero code becomes a toast and the listener is not called, so the listener never
        // learns of share failures.
        if (ret == 0) {
            // 成功后回调分享参数
            if (mListener != null) {
                mListener.onShareCallback(type, liveid, file_id, is_success, platform, title, description, iconurl, Weburl, message);
            }
        } else {
            // 请求失败，弹出消息
            if (currentActivity != null) {
                Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 获取随喜信息
     */
    public void getRejoiceData() {
        // The same offline guard applies: no request is sent and no callback fires.
        if (currentActivity != null && !RegHelper.isNetwork(currentActivity)) {
            return;
        }
        UserData userData = appDefault.getUserData();

        JSONObject joParam = new JSONObject();
        try {
            joParam.put("userid", userData == null ? "" : userData.getUserid());
            joParam.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
            if (currentActivity != null) {
                Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        }
        // This request and setRejoiceSubmit pass true as executePost's first argument; the other
        // four requests pass false.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=huifangSuixi", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                onRejoiceDataResult(ret, message, json);
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                onRejoiceDataResult(ret, message, null);
            }
        });
    }

    /**
     * Unlike the daily and share results, this always calls the listener. The balance stays 0
     * unless parsing succeeds; for example, a server code of 3 is reported as (3, 0, server
     * message).
     */
    public void onRejoiceDataResult(int ret, String message, String json) {
        int balance = 0;
        if (ret == 0) {
            try {
                JSONObject joResult = new JSONObject(json);
                balance = RegHelper.getJSONInt(joResult, "balance");
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
                if (currentActivity != null) {
                    message = currentActivity.getResources().getString(null == json ? R.string.network_exception : R.string.json_exception);
                }
            }
        }
        if (mListener != null) {
            mListener.onRejoiceDataCallback(ret, balance, message);
        }
    }

    /**
     * 提交随喜
     *
     * @param amount    提交金额
     * @param tf_userid 打赏主播
     * @param room_id   房间id
     */
    public void setRejoiceSubmit(String amount, int tf_userid, int room_id) {
        if (currentActivity != null && !RegHelper.isNetwork(currentActivity)) {
            return;
        }
        UserData userData = appDefault.getUserData();

        JSONObject joParam = new JSONObject();
        try {
            joParam.put("userid", userData == null ? "" : userData.getUserid());
            joParam.put("token", userData == null ? "" : userData.getToken());
            // The amount is sent as the exact string received, which RejoiceView supplies already
            // trimmed.
            joParam.put("amount", amount);
            joParam.put("tf_userid", tf_userid);
            joParam.put("room_id", room_id);
        } catch (Exception e) {
            e.printStackTrace();
            if (currentActivity != null) {
                Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
            }
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=huifangSuixiSubmit", joParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int ret, final String message, final String json) {
                onRejoiceSubmitResult(ret, message, json);
            }

            @Override
            public void onHttpFail(final int ret, final String message) {
                onRejoiceSubmitResult(ret, message, null);
            }
        });
    }

    /**
     * The json body is ignored and the code and message are forwarded unchanged; nothing is shown
     * here, so the listener must display any error.
     */
    public void onRejoiceSubmitResult(int ret, String message, String json) {
        if (mListener != null) {
            mListener.onRejoiceSubmitCallback(ret, message);
        }
    }

    /**
     * 当前页面只注册本回调，所有网络请求回调在这里
     */
    interface OnReplayRequestListener {

        /**
         * The json is null when the request failed.
         */
        public void onReplayInfoCallback(final int ret, final String message, final String json);

        /**
         * 关注状态更新
         *
         * @param status 0取消关注 1已关注
         */
        public void onAttentionCallback(final int status);

        /**
         * 每日任务
         *
         * @param nums 任务次数
         * @param text 任务文本
         */
        public void onDailyCallback(final int nums, final String text);

        /**
         * 分享回调
         *
         * @param type 分享类型
         * @param liveid 直播id
         * @param file_id 回放id
         * @param is_success 是否分享
         * @param platfrom 分享平台
         * @param title 分享标题
         * @param description 分享描述
         * @param iconurl 分享封面
         * @param Weburl 分享链接
         * @param message 分享消息
         */
        public void onShareCallback(final int type, final int liveid, final String file_id,
                                    boolean is_success, final SHARE_MEDIA platfrom, final String title, final String description,
                                    String iconurl, final String Weburl, final String message);

        /**
         * 随喜回调
         *
         * @param code 消息码
         * @param balance 用户余额
         * @param message 消息内容
         */
        public void onRejoiceDataCallback(final int code, final int balance, final String message);


        /**
         * 提交回调
         *
         * @param code 消息码
         * @param message 消息内容
         */
        public void onRejoiceSubmitCallback(final int code, final String message);
    }
}
