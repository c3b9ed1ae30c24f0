/*
 * Client for the live-room backend. Most public methods put their arguments, and often the
 * logged-in user's id and token from the App, into a JSONObject and post it to an api.php route
 * through the HttpRequest singleton. The push-address request goes through EasyHttp instead, and
 * the robot configuration is a plain GET. Success and failure of a request are usually sent to one
 * private handler, which parses the result string and then calls the single OnLivePushListener or
 * shows a Toast on the current Activity. Every callback reads the Activity and listener fields, so
 * the listener must be registered before responses arrive, and passing null to the setter also
 * drops the Activity.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellaro.api.EasyHttp;
import com.tellaro.api.callback.SimpleCallBack;
import com.tellaro.api.exception.ApiException;
import com.tellaro.api.model.ApiResult;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.bean.LivePusherBean;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.StringUtils;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.WheelView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Context that a caller passes in, such as flag, isMute, liveid or the chat entity, is captured by
 * the anonymous callbacks and handed back unchanged in the result. The listener therefore does not
 * have to remember which request produced a given answer.
 */
public class LivePushHelper {
    /**
     * Values for the status field sent by changeLiveStatus. Nothing in the class checks that a
     * caller passes one of these two numbers.
     */
    public static final int     TCLiveStatus_Online         = 0;    //直播状态(在线)
    public static final int     TCLiveStatus_Offline        = 1;    //直播状态(离线)

    /**
     * Used for Toasts, resource strings and the network check. setOnLivePushListener(null) sets it
     * to null, and after that the null-checked Toasts and resource lookups are skipped.
     */
    Activity currentActivity                = null;

    /**
     * Source of the logged-in UserData. Each request calls getUserData when it starts instead of
     * keeping the user in a field of this helper.
     */
    App                         appDefault  = null;

    /**
     * The single receiver for all results; setOnLivePushListener replaces it rather than adding
     * another. Every callback checks it for null, so responses that arrive after it is cleared are
     * dropped.
     */
    OnLivePushListener mListener          = null;

    /**
     * currentActivity must be non-null here, because its Application is read and cast to App at
     * once. If the application class is not App, the cast throws ClassCastException.
     */
    public LivePushHelper(Activity currentActivity){
        this.currentActivity = currentActivity;

        appDefault = (App)currentActivity.getApplication();
    }

    /**
     * 创建直播房间
     参数说明：
     userid、token：取自当前登录用户
     name：直播名称
     liveid：直播id（群组id）
     flag、duration、screen_mode、other_device：原样提交
     返回数据说明：
     结果通过 onRoomCreatedListener 回调，并带回 other_device
     */
    public void getRoomCreated(String name, String liveid, int flag, long duration, int screen_mode, int other_device,int share_type){
        // userData is null when nobody is logged in. The ternaries below then send empty strings
        // for userid and token instead of throwing.
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try {
            // Action is only a field in the request body; the route actually posted to is the path
            // passed to executePost below.
            json.put("Action",      "c=live&a=create");//Action
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("name",        name);//直播名称
            json.put("liveid",      liveid);//直播id（群组id）
            json.put("flag",        flag);
            json.put("duration",    duration);//直播时长
            json.put("screen_mode", screen_mode);
            json.put("other_device",other_device);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        // Both outcomes reach onRoomCreatedListener, with a null result on failure. other_device
        // is echoed back unchanged so the listener can tell which device mode the room was
        // requested with.
        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=create", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                if(mListener != null)mListener.onRoomCreatedListener(errorCode,message,result,other_device);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                if(mListener != null)mListener.onRoomCreatedListener(errorCode,message,null,other_device);
            }
        });
    }

    /**
     * 请求推流地址
     参数说明：
     uid：用户ID
     groupid：直播组id
     title：直播标题
     frontcover：封面
     nickname：用户昵称
     headpic：用户头像
     location：所在地区
     返回数据说明：
     pushurl、timestamp 通过 onGetPusherUrlListener 回调
     */
    public void getPusherUrl(int uid, final String groupid,String title,  String frontcover, String nickname, String headpic, String location){
        // Here the user id comes from the uid parameter as an int and is sent under the key
        // userid, instead of being read from the App's UserData as the other requests do.
        JSONObject json = new JSONObject();
        try {
            json.put("Action",      "RequestLVBAddr");//Action
            json.put("userid",      uid);
            json.put("groupid",     groupid);
            json.put("title",       title);
            json.put("nickname",    nickname);
            json.put("headpic",     headpic);
            json.put("frontcover",  frontcover);
            json.put("location",    location);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(currentActivity,"请求参数异常");
        }

        // This request goes through EasyHttp instead of HttpRequest: upJson sends the serialised
        // JSON text, the base URL is set from AppConstants, and SimpleCallBack's type parameter
        // makes the response arrive as an ApiResult wrapping a LivePusherBean.
        EasyHttp.post("/api.php?c=LiveTwo&a=server&la=RequestLVBAddr").baseUrl(AppConstants.getHttpBaseUrl()).upJson(json.toString()).execute(new SimpleCallBack<LivePusherBean>() {
            @Override
            public void onSuccess(ApiResult<LivePusherBean> t) {
                // pushurl and timestamp start as empty strings, so they stay empty when the
                // envelope carries no data. error_code and message are read from the envelope in
                // either case.
                int error_code = t.getError_code();
                String message = t.getMessage();
                String pushurl = "";
                String timestamp = "";

                if(t.getData() != null) {
                    pushurl = t.getData().getPushurl();
                    timestamp = t.getData().getTimestamp();
                }

                if(mListener != null) mListener.onGetPusherUrlListener(error_code,message,groupid,pushurl,timestamp);
            }

            @Override
            public void onError(ApiException e) {
                // Any EasyHttp error is reported as code -1 with the generic network message from
                // resources, and the exception's own detail is dropped. groupid is echoed on both
                // paths so the listener can match the answer to the room.
                String message = StringUtils.getResString(R.string.network_exception);

                if(mListener != null) mListener.onGetPusherUrlListener(-1,message,groupid,"","");
            }
        });
    }

    /**
     * 请求直播间初始化信息
     * @param liveid
     */
    public void getInfoData(int liveid){
        // No parsing is done here: the listener gets the raw result string on success and null on
        // failure, and must decode the room info itself.
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      liveid);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=initInfo", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                if(mListener != null)mListener.onLiveInfoCallback(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                if(mListener != null)mListener.onLiveInfoCallback(errorCode,message,null);
            }
        });
    }

    /**
     * 获取每日任务数量
     参数说明：
     userid：用户ID
     返回数据说明：
     nums：每日任务数量
     text：提示文案
     */
    public void getDailyData(){
        // Only userid goes into this request; no token is sent.
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=dailyTaskNums", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onDailyResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onDailyResult(errorCode,message,null);
            }
        });
    }

    /**
     * Reports success only. If the request failed or the body could not be parsed, the listener
     * hears nothing and no Toast is shown. Any exception from new JSONObject, including one caused
     * by a null or malformed result, sets errorCode to -1, and that suppresses the callback. For
     * example, a body {"nums":3,"text":"..."} gives onDailyCallback(3, "...").
     */
    private void onDailyResult(int errorCode, String message, String result){
        int nums        = 0;
        String text     = "";

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);

                nums = RegHelper.getJSONInt(json, "nums");
                text = RegHelper.getJSONString(json, "text");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
            }
        }

        if(errorCode == 0 && mListener != null) mListener.onDailyCallback(nums,text);
    }

    /**
     * 获取直播类型
     参数说明：
     userid：用户ID
     token：用户token
     type：0
     anchorid：主播ID（当前用户）
     返回数据说明：
     typeid、name、isdefault 列表，isdefault=1 为默认类型
     */
    public void getLiveType(){
        // anchorid is filled with the current user's own id and type is fixed at 0, so the list is
        // requested for the logged-in user acting as anchor.
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("type",        0);
            json.put("anchorid",    userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=liveType", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onLiveTypeResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onLiveTypeResult(errorCode,message,null);
            }
        });
    }

    /**
     * Parses a top-level JSON array of {typeid, name, isdefault} objects into wheel items, kept in
     * server order. If several entries have isdefault 1, the last one wins, because the loop
     * overwrites typeId and typeName each time. Example:
     * [{typeid:2,name:A,isdefault:0},{typeid:5,name:B,isdefault:1}] gives two items plus typeId 5,
     * typeName B and isDefault true.
     */
    private void onLiveTypeResult(int errorCode, String message, String result){
        String typeName                 = "";
        int typeId                      = 0;
        // listItem stays null, not empty, when the result text is empty. The listener must
        // therefore accept a null list even on success, with isDefault false and typeId 0.
        List<WheelView.Item> listItem   = null;
        boolean isDefault               = false;

        if(errorCode == 0) {
            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray list = new JSONArray(result);

                    listItem = new ArrayList<>();

                    for(int i=0; i<list.length(); i++) {
                        JSONObject json = list.getJSONObject(i);

                        int itemTypeId   = RegHelper.getJSONInt(json,"typeid");
                        String itemName  = RegHelper.getJSONString(json,"name");
                        int defaultValue = RegHelper.getJSONInt(json,"isdefault");

                        listItem.add(new WheelView.Item(itemTypeId,itemName));

                        if(defaultValue == 1) {
                            typeId      = itemTypeId;
                            typeName    = itemName;
                            isDefault   = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure partway through the array means the partly built list is never
                // delivered. errorCode becomes -1, and the server's original message is shown as a
                // Toast instead.
                e.printStackTrace();
                errorCode = -1;
            }
        }

        // errorCode is always 0 inside this branch, so the value passed to onLiveTypeCallback
        // carries no extra information.
        if(errorCode == 0) {
            if(mListener != null) mListener.onLiveTypeCallback(errorCode,isDefault,typeId,typeName,listItem);
        }else{
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both callbacks are empty, so neither the outcome nor any error reaches the listener or the
     * user. The key "ancthorid" is sent exactly as written; getShareInfo uses the same spelling,
     * while other requests use "anchorid".
     */
    public void setLivePush(int anchorid,int liveid){
        JSONObject json = new JSONObject();
        try {
            json.put("ancthorid",   anchorid);
            json.put("liveid",      liveid);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=My&a=liveroomPush", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {

            }

            @Override
            public void onHttpFail(int errorCode, String message) {

            }
        });
    }

    /**
     * 设置单个用户禁言
     参数说明：
     userid：用户id
     token：用户token
     anchorid：主播ID
     liveid：直播id
     uid：要被设置禁言的用户id
     second：mIsShutup 为 0 时传 1，否则传 0
     tag：1
     */
    public void setMemberGagData(UserData userData, int anchorid, final TCChatEntity tcChatEntity, final int mIsShutup, final int liveid){
        // tcChatEntity is read inside this try block and is handed back to the listener
        // afterwards, so callers should pass a non-null entity.
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("anchorid",    anchorid);
            json.put("liveid",      liveid);
            json.put("uid",         tcChatEntity.getIdentifier());
            // second carries the toggled state: a current mIsShutup of 0 sends 1, and any other
            // value sends 0.
            json.put("second",      mIsShutup == 0 ? 1 : 0);
            json.put("tag",         1);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=shutupModify", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onMemberGagResult(errorCode,message,result,tcChatEntity,mIsShutup,liveid);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onMemberGagResult(errorCode,message,null,tcChatEntity,mIsShutup,liveid);
            }
        });
    }

    /**
     * On success the listener gets the new state, inverted the same way as the request's second
     * field (0 becomes 1, 1 becomes 0, 2 becomes 0). It can then update the entity without asking
     * the server again. On failure only the server message is shown.
     */
    private void onMemberGagResult(int errorCode, String message, String result, TCChatEntity tcChatEntity, int mIsShutup, int liveid){
        if(errorCode == 0) {
            if(mListener != null) mListener.onMemberGagCallback(tcChatEntity,(mIsShutup == 0 ? 1 : 0),liveid);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置群禁言
     参数说明：
     userid：用户id
     token：用户token
     group_id：群id
     flag：原样提交，成功后回传
     */
    public void setGroupGagData(UserData userData, String groupId, final int flag){
        // flag is captured by the callback and returned unchanged on success, so the caller can
        // apply the group-wide state it asked for. On failure only a Toast appears.
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("group_id",    groupId);
            json.put("flag",        flag);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=TimRestTwo&a=groupForbidAll", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onGroupGagResult(errorCode,message,result,flag);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onGroupGagResult(errorCode,message,null,flag);
            }
        });
    }

    private void onGroupGagResult(int errorCode, String message, String result, int flag){
        if(errorCode == 0) {
            if(mListener != null) mListener.onGroupGagCallback(flag);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 推流静音
     参数说明：
     userid：用户id
     token：用户token
     liveid：流id
     flag：0取消静音，1静音
     */
    public void setPushMute(UserData userData,int liveid, final boolean isMute){
        // Unlike most requests here, userData is supplied by the caller rather than read from the
        // App.
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      liveid);
            json.put("flag",        (isMute ? 1 : 0));
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=liveVoice", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onPushMuteResult(errorCode,message,result,isMute);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onPushMuteResult(errorCode,message,null,isMute);
            }
        });
    }

    /**
     * The listener learns of a mute change only after the server accepts it. On failure the
     * caller's local mute state is left as it was and the user sees the server message.
     */
    private void onPushMuteResult(int errorCode, String message, String result, boolean isMute){
        if(errorCode == 0) {
            if(mListener != null) mListener.onPushMuteCallback(isMute);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 主播推流关闭录制
     * 请求结束后（无论成功失败）拉取 type=5 的提示文案
     参数说明：
     userid：用户id
     token：用户token
     liveid：流id
     flag：1
     */
    public void setPublisherCloseData(final int VChatRoomID){
        // VChatRoomID is sent as liveid and reused for the follow-up prompt request, so both calls
        // refer to the same room.
        JSONObject json = new JSONObject();
        UserData userData = appDefault.getUserData();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      VChatRoomID);
            json.put("flag",        1);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        // Whatever happens to the liveShowTape request, getMsgData(5, ...) is chained on both
        // paths, so the closing prompt text is requested anyway. The liveShowTape response itself
        // is ignored.
        HttpRequest.getInstance().executePost(false,"/api.php?c=My&a=liveShowTape", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                getMsgData(5,VChatRoomID);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                getMsgData(5,VChatRoomID);
            }
        });
    }

    /**
     * 获取提示文字
     参数说明：
     type：类型
     liveid：直播id
     返回数据说明：
     text：提示文案
     */
    public void getMsgData(int type, int liveid){
        // Only type and liveid are sent, with no user id or token.
        JSONObject json = new JSONObject();
        try {
            json.put("type",      type);
            json.put("liveid",    liveid);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        // Passes true as executePost's first argument, as the Fubao, link-mic and mix-stream
        // requests do; most other requests in this class pass false.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Charity&a=tishiText", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onMsgResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onMsgResult(errorCode,message,null);
            }
        });
    }

    /**
     * getMsgData is public and accepts any type, but its successful result always goes to
     * onPublisherCloseCallback. Every prompt fetched through it is therefore reported as the
     * publisher-close text.
     */
    private void onMsgResult(int errorCode, String message, String result){
        String msg = "";

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);

                msg = RegHelper.getJSONString(json, "text");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;

                // Reached only when errorCode was 0. A null result selects the network-exception
                // string; otherwise the body was malformed and the JSON-exception string is used.
                // Either one replaces the server message in the Toast.
                if(currentActivity != null)message = currentActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(errorCode == 0) {
            if(mListener != null) mListener.onPublisherCloseCallback(msg);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取福报状态
     参数说明：
     userid：用户id
     token：用户token
     liveid：直播id
     返回数据说明：
     status、type、liveid、rule_url
     */
    public void getFuBaoStatusData(final int anchorIDVChat, final boolean isShare){
        // Returns silently, with no callback and no Toast, when RegHelper reports no network. With
        // a null Activity the check is skipped and the request is sent anyway.
        if(currentActivity != null && !RegHelper.isNetwork(currentActivity))return;

        UserData userData = appDefault.getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      anchorIDVChat);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=Fubao&a=getFubaoOne", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onFBStatusResult(errorCode,message,result,isShare);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onFBStatusResult(errorCode,message,null,isShare);
            }
        });
    }

    private void onFBStatusResult(int errorCode, String message, String result, boolean isShare){
        // status starts at -1, but on success it is read with json.getInt, which throws when the
        // key is missing or not numeric. A body without status is therefore handled as a parse
        // failure and shown as a Toast, not reported to the listener as -1. The other fields go
        // through RegHelper.
        int status          = -1;
        String msg          = "";
        int type            = 0;
        String liveid       = "";
        String rule_url     = "";

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);

                status      = json.getInt("status");
                msg         = RegHelper.getJSONString(json,"msg");
                type        = RegHelper.getJSONInt(json,"type");
                liveid      = RegHelper.getJSONString(json,"liveid");
                rule_url    = RegHelper.getJSONString(json,"rule_url");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;

                if(currentActivity != null)message = currentActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(errorCode == 0) {
            if(mListener != null) mListener.onFuBaoStatusCallback(status,type,liveid,rule_url,isShare);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开启福报
     参数说明：
     userid：用户id
     token：用户token
     liveid：直播id
     返回数据说明：
     status、msg、notice、is_animate
     */
    public void getFuBaoOpenData(int anchorIDVChat){
        if(currentActivity != null && !RegHelper.isNetwork(currentActivity))return;

        UserData userData = appDefault.getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      anchorIDVChat);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        // userData, read before the request is sent, is captured by the callback and passed back
        // to the listener together with the result.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Fubao&a=getFubao", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onFBOpenResult(errorCode,message,result,userData);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onFBOpenResult(errorCode,message,null,userData);
            }
        });
    }

    private void onFBOpenResult(int errorCode, String message, String result, UserData userData){
        int status          = -1;
        String msg          = "";
        String notice       = "";
        int is_animate      = -1;

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);

                // status and is_animate are required: getInt throws when either is missing, and
                // the whole response then becomes a JSON-error Toast. msg and notice are read
                // through RegHelper instead.
                status      = json.getInt("status");
                msg         = RegHelper.getJSONString(json,"msg");
                notice      = RegHelper.getJSONString(json,"notice");
                is_animate  = json.getInt("is_animate");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;

                if(currentActivity != null)message = currentActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(errorCode == 0) {
            if(mListener != null) mListener.onFuBaoOpenCallback(userData,status,msg,notice,is_animate);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null userData and every usertype other than 10 and 11 fall through to 0. The method is
     * static and touches none of the helper's fields, so it can be used without an instance.
     */
    public static int getUserRole(UserData userData){
        //usertype 10 -> 3，usertype 11 -> 1
        if(userData != null && userData.getUsertype() == 10){
            return 3;
        }else if(userData != null && userData.getUsertype() == 11){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * 设置连麦权限
     参数说明：
     userid：用户id
     token：用户token
     linkmic：连麦权限
     psversion：系统版本号
     */
    public void setLiveLinkMicPermission( int isAuthen, final int linkmic){
        // psversion is the device's Android API level from Build.VERSION.SDK_INT, an integer such
        // as 33, not a release name. linkmic is sent as given and returned to the listener on
        // success.
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("linkmic",      linkmic);
            json.put("psversion",      Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=LiveTwo&a=setLinkMicPermission", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onLinkMicPermissionResult(errorCode,message,result,linkmic);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onLinkMicPermissionResult(errorCode,message,null,linkmic);
            }
        });
    }

    /**
     * On success the server's message goes to the listener, not to a Toast, together with the
     * linkmic value that was requested. The caller decides how to show it.
     */
    private void onLinkMicPermissionResult(int errorCode, String message, String result, int linkmic) {
        if(errorCode == 0) {
            if(mListener != null) mListener.onLinkMicPermissionCallback(message, linkmic);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void setLiveMixStreamLinkMic(int userid, int liveid, String suid, int screen_mode, int type) {
        // Delegates with null sliveid and nickname. sliveid is then left out of the request body,
        // and the listener gets both back as null.
        setLiveMixStreamLinkMic(userid, liveid, suid, screen_mode, type,null,null);
    }

    /**
     * userid comes from the parameter, while token is taken from the currently logged-in user.
     */
    public void setLiveMixStreamLinkMic(int userid, int liveid, String suid, int screen_mode, int type, final String sliveid, final String nickname) {
        UserData userData = appDefault.getUserData();

        JSONObject json = new JSONObject();
        try{
            json.put("userid",      userid);
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      liveid);
            json.put("suid",      suid);
            json.put("screen_mode",      screen_mode);
            json.put("mixtype",      type);

            // sliveid is added only when it is non-empty; TextUtils.isEmpty treats null and ""
            // alike, so either one omits the key.
            if(!TextUtils.isEmpty(sliveid)){
                json.put("sliveid",      sliveid);
            }

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=LiveTwo&a=mixStream", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onLinkMicMixStreamResult(errorCode,message,result,sliveid,nickname);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onLinkMicMixStreamResult(errorCode,message,null,sliveid,nickname);
            }
        });
    }

    /**
     * Unlike most handlers, this one parses nothing and never shows a Toast. errorCode and message
     * go straight to the listener on both outcomes, with sliveid and nickname echoed from the
     * request, so the listener has to handle errors itself.
     */
    private void onLinkMicMixStreamResult(int errorCode, String message, String result, final String sliveid, final String nickname) {
        if(mListener != null) mListener.onLinkMicMixStreamCallback(errorCode,message,sliveid,nickname);
    }

    /**
     * userid and liveuserid are Strings here, isad is sent under the key flag, and uid and liveid
     * go along with them. Both callbacks are empty, so the result is discarded.
     */
    public void quitGroup(String userid,String liveuserid, String GroupId,int isad,int uid,int liveid){
        JSONObject json = new JSONObject();
        try {
            json.put("Action",      "QuitGroup");//Action
            json.put("userid",      userid);
            json.put("flag",        isad);
            json.put("liveuserid",  liveuserid);
            json.put("groupid",     GroupId);
            json.put("uid",         uid);
            json.put("liveid",      liveid);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=server&la=QuitGroup", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {

            }

            @Override
            public void onHttpFail(int errorCode, String message) {

            }
        });
    }

    /**
     * The counterpart of quitGroup for joining: it also sends nickname and headpic, isad again
     * goes out as flag, and no uid is sent. Both callbacks are empty, so nothing reaches the
     * listener.
     */
    public void enterGroup(String userid,String liveuserid, String groupId,String nickname,
                           String headpic,int isad, int liveid){
        JSONObject json = new JSONObject();
        try {
            json.put("Action",          "EnterGroup");//Action
            json.put("userid",          userid);
            json.put("liveuserid",      liveuserid);
            json.put("groupid",         groupId);
            json.put("nickname",        nickname);
            json.put("headpic",         headpic);
            json.put("flag",            isad);
            json.put("liveid",          liveid);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=server&la=EnterGroup", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {

            }

            @Override
            public void onHttpFail(int errorCode, String message) {

            }
        });
    }

    /**
     * 更改直播状态
     参数说明：
     * userid：用户id
     * status：更改的直播状态
     */
    public void changeLiveStatus(int userid, int status){
        // status is sent exactly as given; the TCLiveStatus_Online and TCLiveStatus_Offline
        // constants at the top hold 0 and 1. The response is ignored on both paths.
        JSONObject json = new JSONObject();
        try {
            json.put("Action",      "ChangeStatus");//Action
            json.put("userid",      userid);
            json.put("status",      status);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=server&la=ChangeStatus", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {

            }

            @Override
            public void onHttpFail(int errorCode, String message) {

            }
        });
    }

    /**
     * 获取分享的信息
     */
    public void getShareInfo(final SHARE_MEDIA media, int anchorIDVChat, final int vtype, final int liveid, final String vfile_id, final boolean isSuccess){
        // Same offline check as the Fubao requests: with no network and a non-null Activity, the
        // method returns before building anything.
        if(currentActivity != null && !RegHelper.isNetwork(currentActivity))return;

        UserData userData = appDefault.getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("ancthorid",   anchorIDVChat);
            json.put("type",        vtype);
            json.put("liveid",      liveid);
            json.put("file_id",     vfile_id);
            // isSuccess is sent as is_success, 1 or 0, and comes back unchanged to onShareResult,
            // where it decides whether the body is parsed.
            json.put("is_success",  isSuccess ? 1 : 0);
            // shareto holds the channel value that RegHelper.getShareMeidia derives from the
            // SHARE_MEDIA argument. The original media object is also captured and handed back to
            // the listener.
            json.put("shareto",     RegHelper.getShareMeidia(media));
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=Share&a=fenxiang", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onShareResult(errorCode,message,result,vtype,liveid,vfile_id,isSuccess,media);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onShareResult(errorCode,message,null,vtype,liveid,vfile_id,isSuccess,media);
            }
        });
    }

    /**
     * title, description, icon and weburl are parsed only when isSuccess is false. With isSuccess
     * true and errorCode 0, the listener gets all four as empty strings plus the server message. A
     * parse failure replaces the message with a network or JSON resource string, depending on
     * whether result was null, and shows it as a Toast.
     */
    private void onShareResult(int errorCode, String message, String result, int vtype, int liveid, String vfile_id, boolean isSuccess, SHARE_MEDIA media) {
        String title        = "";
        String description  = "";
        String icon         = "";
        String weburl       = "";

        if(errorCode == 0 && !isSuccess) {
            try {
                JSONObject json = new JSONObject(result);

                title       = RegHelper.getJSONString(json,"title");
                description = RegHelper.getJSONString(json,"description");
                icon        = RegHelper.getJSONString(json,"icon");
                weburl      = RegHelper.getJSONString(json,"weburl");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;

                if(currentActivity != null) message = currentActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(errorCode == 0) {
            if(mListener != null) mListener.onShareCallback(vtype,liveid,vfile_id,isSuccess,media,title,description,icon,weburl,message);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 主播设置直播提示
     参数说明：
     userid：用户id
     token：用户token
     liveid：流id
     message：内容
     */
    public void sendLiveNotice(final UserData userData, int liveid, final String notice) {
        // userData is passed in by the caller, so the request is sent with whatever user the
        // caller holds rather than the App's current one.
        JSONObject json = new JSONObject();
        try {
            json.put("Action",      "c=live&a=setLiveNotice");
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("liveid",      liveid);
            json.put("message",     notice);
        } catch (Exception e) {
            e.printStackTrace();
            if(currentActivity != null)Toast.makeText(currentActivity, "请求参数异常", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=setLiveNotice", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onNoticeResult(errorCode,message,result,userData,message);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onNoticeResult(errorCode,message,null,userData,message);
            }
        });
    }

    /**
     * On success the listener gets the userData that was passed in together with the notice
     * argument; failures become a Toast with the server message.
     */
    private void onNoticeResult(int errorCode, String message, String result, UserData userData,String notice) {
        if(errorCode == 0) {
            if(mListener != null) mListener.onNoticeCallback(userData,notice);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }



    //返回top礼物列表
    public void getUserList(final UserData userData, int anchorIDVChat) {
        // Asks for the first page of at most 10 entries with type 0; no other page can be
        // requested through this method.
        JSONObject json = new JSONObject();
        try {
            json.put("Action",      "c=live&a=topGiftLive");
            json.put("userid",      userData == null ? "" : userData.getUserid());
            json.put("token",       userData == null ? "" : userData.getToken());
            json.put("anchorid",    anchorIDVChat);
            json.put("page",        1);
            json.put("pageSize",    10);
            json.put("type",        0);
        } catch (Exception e) {
            // No Toast is shown here, unlike the earlier requests: a put failure is only logged,
            // and the request is still sent.
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=topGiftNew", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onUserListResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onUserListResult(errorCode,message,null);
            }
        });
    }

    /**
     * The listener is called in every case. On success userList comes from the "list" key, read as
     * text and parsed again into a JSONArray. Any exception, including one from a null result,
     * leaves userList null and sets errorCode to -1.
     */
    private void onUserListResult(int errorCode, String message, String result) {
        JSONArray userList = null;

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);

                // RegHelper.getJSONArrayText returns the array as text, which the JSONArray
                // constructor then parses again.
                userList = new JSONArray(RegHelper.getJSONArrayText(json,"list"));
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
            }
        }

        if(mListener != null) mListener.onGetUserList(errorCode,userList);
    }

    //获取直播间右侧Banner列表
    public void getListBannerData(UserData userData){
        JSONObject json = new JSONObject();
        try {
            json.put("Action",   "c=Live&a=liveBanners");
            json.put("userid",   userData == null ? "" : userData.getUserid());
            json.put("token",    userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=liveBanners", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onBannerResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onBannerResult(errorCode,message,null);
            }
        });
    }

    /**
     * listBanner starts empty rather than null, so the listener always gets a list. It is empty on
     * failure or on an empty body, or it holds the entries parsed before an exception, in which
     * case errorCode is -1.
     */
    private void onBannerResult(int errorCode, String message, String result) {
        List<LiveRightMenu> listBanner = new ArrayList<>();

        if(errorCode == 0) {
            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray list = new JSONArray(result);

                    for(int i=0;i<list.length();i++) {
                        JSONObject json = list.getJSONObject(i);
                        int id = RegHelper.getJSONInt(json,"id");
                        int type = RegHelper.getJSONInt(json,"type");
                        String pic = RegHelper.getJSONString(json,"pic");
                        String url = RegHelper.getJSONString(json,"url");
                        String title = RegHelper.getJSONString(json,"title");
                        int isneedlogin = RegHelper.getJSONInt(json,"isneedlogin");
                        int isshare = RegHelper.getJSONInt(json,"isshare");
                        int banner_closed = RegHelper.getJSONInt(json,"banner_closed");

                        // The LiveRightMenu constructor takes its values in this order: id, type,
                        // pic, url, title, isneedlogin, isshare, banner_closed.
                        listBanner.add(new LiveRightMenu(id,type,pic,url,title,isneedlogin,isshare,banner_closed));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
            }
        }

        if(mListener != null) mListener.onLiveBannersList(errorCode,message,listBanner);
    }

    /***
     * 上报回响（c=LiveTwo&a=huixiang），不处理返回结果
     * **/
    public void addHuiXiangData(UserData userData,int anchorIDVChat) {
        // Only userid, token and liveid are sent, and both callbacks are empty.
        JSONObject json = new JSONObject();
        try {
            json.put("userid",     userData == null ? "" : userData.getUserid());
            json.put("token",        userData == null ? "" : userData.getToken());
            json.put("liveid",       anchorIDVChat);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=huixiang", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {

            }

            @Override
            public void onHttpFail(int errorCode, String message) {

            }
        });
    }

    //特殊礼物
    public void getSpecialGift(UserData userData, int specialGiftId) {
        // The gift is identified by specialgift_id; the response is parsed in onSpecialGiftResult.
        JSONObject json = new JSONObject();

        try {
            json.put("userid",     userData == null ? "" : userData.getUserid());
            json.put("token",        userData == null ? "" : userData.getToken());
            json.put("specialgift_id",       specialGiftId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=Share&a=specialGiftPopup", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onSpecialGiftResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onSpecialGiftResult(errorCode,message,null);
            }
        });
    }

    private void onSpecialGiftResult(int errorCode, String message, String result) {
        String title    = "";
        String content  = "";
        int isshare     = 0;
        String name     = "";

        if(errorCode == 0) {
            try {
                JSONObject json = new JSONObject(result);
                isshare = RegHelper.getJSONInt(json,"isshare");
                title = RegHelper.getJSONString(json,"title");
                content = RegHelper.getJSONString(json,"content");
                name = RegHelper.getJSONString(json,"name");
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;

                // These fallback messages are literal strings chosen by whether result is null,
                // rather than the resource strings the other handlers use.
                message = result == null ? "网络连接异常" : "数据解析异常";
            }
        }

        if(errorCode == 0) {
            if(mListener != null) mListener.onSpecialGift(title,name,content,isshare);
        } else {
            if(currentActivity != null)Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取机器人配置
     */
    public void getRobotConfig() {
        // A plain GET with no body: it sends no user id or token, and the configuration does not
        // depend on the logged-in user.
        HttpRequest.getInstance().executeGet("/api.php?c=LiveTwo&a=liveRobotSet", new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorCode, String message, String result) {
                onRobotConfigResult(errorCode,message,result);
            }

            @Override
            public void onHttpFail(int errorCode, String message) {
                onRobotConfigResult(errorCode,message,null);
            }
        });
    }

    /**
     * Never shows a Toast and never reports an error code. On failure, an empty body or a parse
     * exception, the listener still gets a list, either empty or holding the rows parsed before
     * the exception. Each row's minMember, maxMember, addMember, virtualMember and exitMember go,
     * in that order, into a LiveRobot.
     */
    private void onRobotConfigResult(int errorCode, String message, String result) {
        List<LiveRobot> listRobot = new ArrayList<>();

        if(errorCode == 0){
            try {
                if(!TextUtils.isEmpty(result)){
                    JSONArray list = new JSONArray(result);
                    for(int i=0;i<list.length();i++) {
                        JSONObject json = list.getJSONObject(i);
                        int minMember = RegHelper.getJSONInt(json,"minMember");
                        int maxMember = RegHelper.getJSONInt(json,"maxMember");
                        int addMember = RegHelper.getJSONInt(json,"addMember");
                        int virtualMember = RegHelper.getJSONInt(json,"virtualMember");
                        int exitMember = RegHelper.getJSONInt(json,"exitMember");

                        listRobot.add(new LiveRobot(minMember,maxMember,addMember,virtualMember,exitMember));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(mListener != null) mListener.onRobotConfig(listRobot);
    }

    /**
     * Passing null clears both the listener and the Activity. Later responses then neither call
     * back nor show the null-checked Toasts, and the Fubao and share methods skip their network
     * check. appDefault is kept, so requests can still be sent.
     */
    public void setOnLivePushListener(OnLivePushListener listener){
        if(listener == null){
            currentActivity = null;
        }

        this.mListener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it. onRoomCreatedListener,
     * onGetPusherUrlListener, onLiveInfoCallback, onLinkMicMixStreamCallback, onGetUserList and
     * onLiveBannersList also receive failures with their error code, and onRobotConfig fires in
     * every case. The other callbacks fire only on success, and their errors become Toasts.
     */
    interface OnLivePushListener {
        void onRoomCreatedListener(int errorCode, String message, String result,int otherDevice);
        void onGetPusherUrlListener(int errorCode, String message, String groupid, String pushurl, String timestamp);
        void onLiveInfoCallback(int errorCode, String message, String result);
        void onDailyCallback(int nums, String text);
        void onLiveTypeCallback(int errorCode,boolean isDefault, int typeId, String typeName, List<WheelView.Item> listItem);
        void onMemberGagCallback(TCChatEntity tcChatEntity,int mIsShutup, int liveid);

        void onGroupGagCallback(int flag);
        void onPushMuteCallback(boolean isMute);
        void onPublisherCloseCallback(String text);
        void onFuBaoStatusCallback(int status, int type, String liveid, String rule_url, boolean isShare);
        void onFuBaoOpenCallback(UserData userData,int status, String msg, String notice, int is_animate);
        void onLinkMicPermissionCallback(String message, int linkmic);
        void onLinkMicMixStreamCallback(int errorCode, String message, final String sliveid, final String nickname);
        void onShareCallback(int vtype, int liveid, String vfile_id, boolean isSuccess, SHARE_MEDIA media, String title, String description, String icon, String weburl,String message);
        void onNoticeCallback(UserData userData,String notice);
        void onGetUserList(int errorCode,JSONArray list);
        void onLiveBannersList(int errorCode,String message,List<LiveRightMenu> list);
        void onSpecialGift(String title,String name,String content,int isshare);
        void onRobotConfig(List<LiveRobot> listConfig);
    }
}
