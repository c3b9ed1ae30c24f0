/*
 * Drives a live-room player screen: each public request method builds a JSON body, sends it
 * through the HttpRequest singleton, and routes both the success and failure callbacks into one
 * handler, with a null response on failure. Handlers parse the reply only when the code is 0. A
 * parse exception rewrites the code to -1 and picks one of two fixed messages, depending on
 * whether the response was null. The result then goes to the attached LivePlayView or becomes a
 * toast. The only shared state is the livePlayView field: it is set by attachView, cleared by
 * detachView and null-checked before every callback, so replies that arrive after detaching are
 * dropped.
 */
package com.tellaro.buddhas.tencent;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * 直播播放器
 *
 */
public class LivePlayerPresent {

    /**
     * Receiver for every result. It is read inside asynchronous HTTP callbacks, so it can become
     * null between sending a request and getting the reply; every use checks it first. Several
     * request methods also return early without sending anything when it is null.
     */
    private LivePlayView livePlayView;

    private static final String TAG = "LivePlayerPresent";

    /**
     * Callback contract the screen implements. Methods are called from the HTTP listeners and get
     * already-parsed values. On failure the view usually gets doToast instead of the typed
     * callback, though several callbacks also receive a nonzero code.
     */
    interface LivePlayView{

        /**
         * Gets the raw, unparsed response body from getPlayerInfo. On HTTP failure, response is
         * null and code/msg carry the transport error, so implementations must handle a null
         * response.
         */
        void onPlayerResult(int code, String msg, String response, UserData userData);

        /**
         * Serves as the Context for RegHelper.isNetwork, Toast and resource lookups. Several error
         * paths check it for null before toasting, so returning null suppresses those toasts.
         */
        Activity getThisActivity();

        /**
         * Called only when the room-info request returned code 0 and every field parsed. Each
         * argument comes from the JSON key read in onLiveRoomResult, for example phonePlayNum from
         * viewer_count and fengCaiGiftNums from amount_count.
         */
        void onLiveRoomResult(UserData userData, int isAttention, int isManager, int isShutup, int isBlack,
                              int balance, int userLevel, int grade, int gradeIcon, int isFubao, int attentionNum, int phonePlayNum,
                              int fengCaiGiftNums, int isLinkMic, int yuanLiZhi, int renqizhi, int yuanligiftNums, int yuanligiftId);

        /**
         * Used for most error paths in this class. A few paths use Toast.makeText directly
         * instead, so overriding this does not capture every message.
         */
        void doToast(CharSequence text);

        void onMsgResult(String text);

        /**
         * Receives the server code and msg unchanged. No body fields are parsed. mixType is the
         * value the caller passed to checkLinkMicPerMission, echoed back.
         */
        void checkLinMicResult(int code, String msg, int mixType);

        /**
         * Called for success and failure alike. On failure the four URL/id strings are empty
         * strings and code is nonzero, so the implementation must branch on code.
         */
        void getLinMicResult(int code, String msg, String playUrl, String pushUrl, String tmpUrl, String sliveId);

        /**
         * streamUrl is the signed URL after the http-to-rtmp and .flv rewrite in
         * onPlayUrlLinkMicResult. The two origin strings are not sent to the server; they are only
         * carried through from requestPlayUrlLinkMic.
         */
        void onPlayUrlLinkMicResult(int code, String msg, String streamUrl, String playurlOrigin, String slivdOrigin);

        /**
         * isShutup falls back to 0 whenever the request failed, the body was empty or parsing
         * threw, so 0 can also mean "unknown".
         */
        void onMemberLiveStatus(String targetUserid, int isShutup);

        /**
         * Only called when enterGroup was invoked with isMember true. On transport failure, code
         * is -1 with a fixed message.
         */
        void onJoinGroupResult(int code, String msg);

        /**
         * The list may be null when the server returned code 0 but parsing failed. When the server
         * version matches the cached one, the list comes from the App cache instead.
         */
        void onHotMessageResult(List<String> msgList);

        /**
         * isShutup here is the new state after the toggle, computed from the drop value passed to
         * setMemberGagData, not read from the response.
         */
        void onMemberGagCallback(String username, String usernick, int isShutup, int liveId);

        /**
         * jsonArray is null on any failure. The code is -1 after a parse error, otherwise it is
         * the server or transport code.
         */
        void onGetUserList(int code, JSONArray jsonArray);

        /**
         * attentionFlag is the inverse of the flag that was sent; see onAttentinResult for the
         * mapping.
         */
        void onAttentinCallBack(UserData userData, int attentionFlag);

        /**
         * Most arguments echo the getShareInfo call. title, desc, icon, backUrl, giftNum and
         * giftId come from the reply, and message is the server msg.
         */
        void onShareCallback(int type, int liveid, String fileId, boolean isSuccess, SHARE_MEDIA media,
                             String title, String desc, String icon, String backUrl, String message, int giftNum, int giftId);

        /**
         * status comes from a strict getInt, so a reply missing status never reaches this
         * callback; it becomes a parse-error toast instead.
         */
        void onFBStatusResult(int status, int type, String liveId, String rulurl, boolean isShare);

        /**
         * anim is the server's is_animate value. Like status, it is read strictly, so a missing
         * key routes to the toast path.
         */
        void onFBOpenResult(UserData userData, int status, String message, String notice, int anim);

        void onDailyResult(int dailyNums, String notice);

        /**
         * Always called, even on failure. liveInfo is null unless code is 0 and parsing succeeded,
         * and message then carries the error text.
         */
        void onRecommend(int status, LiveInfo liveInfo, String message);

        /**
         * message is the server's msg string from the notice request, not the text the caller
         * submitted.
         */
        void onNoticeCallback(UserData userData, String message);

        void onSpecialGift(String title, String name, String content, int isShare);

        /**
         * The list is never null. It is empty on failure and may hold the entries parsed before an
         * exception.
         */
        void onLiveBannersList(int status, String message, List<LiveRightMenu> liveRightMenuList);

        /**
         * Receives only the list, with no code, so an empty list is the only failure signal.
         */
        void onRobotConfig(List<LiveRobot> liveRobot);
    }

    /**
     * Call this before the guarded request methods: they check livePlayView first and silently
     * send nothing while it is null.
     */
    public void attachView(LivePlayView livePlayView){
        this.livePlayView = livePlayView;
    }

    /**
     * After this, replies to requests already in flight find a null view and are discarded without
     * any callback or toast.
     */
    public void detachView(){
        this.livePlayView = null;
    }

    /**
     * 获取播放地址
     *
     * @param userData
     * @param liveId
     */
    public void getPlayerInfo(final UserData userData, int liveId){

        // There is no view or network guard here, so the request is always sent. A null userData
        // sends an empty userid.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("liveid", liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches forward the raw response without parsing it. The failure branch
        // substitutes null for the response and passes the transport error code and text.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                if (livePlayView != null)
                    livePlayView.onPlayerResult(code, msg, response, userData);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                if (livePlayView != null)
                    livePlayView.onPlayerResult(errCode, errStr, null, userData);
            }
        });
    }

    /**
     * 进入直播，获取热门留言
     */
    public void getLiveHotMessage(){

        JSONObject json = new JSONObject();
        try {
            // Sends the locally cached list version so the handler can compare it with the version
            // the server returns.
            json.put("msgversion", App.getApplication().getLiveMessageListVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=TimRestTwo&a=sysMsgList", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // Stays null unless code is 0 and parsing reaches the loop. A JSONException after
                // the cache write still leaves it null, or partly filled, when it reaches the
                // view.
                List<String> msgList = null;
                try {
                    App application = App.getApplication();
                    if (code == 0){
                        JSONObject json = new JSONObject(response);
                        // Read before the list so the version comparison can decide whether the
                        // list needs parsing at all.
                        String msgversion = RegHelper.getJSONString(json, "msgversion");
                        // 版本未变时使用本地缓存的留言列表
                        if (application.getLiveMessageListVersion().equals(msgversion))
                        {
                            // The cached list is delivered from App instead of parsing the
                            // response's list.
                            if (livePlayView != null)
                                livePlayView.onHotMessageResult(application.getLiveMessageList());
                            // This return skips the second onHotMessageResult call below. Without
                            // it, the view would also receive the still-null msgList and overwrite
                            // the cached result.
                            return;
                        }
                        JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(json, "list"));
                        // The cache and version are updated before the list is built, so the next
                        // call sends this version and can take the cached branch when nothing
                        // changed.
                        application.setLiveMessageList(jsonArray.toString(), msgversion);
                        msgList = new ArrayList<String>();
                        // Collects the content field of each array element in server order; a
                        // three-element list yields three strings.
                        for (int index = 0; index < jsonArray.length(); index++  )
                            msgList.add(RegHelper.getJSONString(jsonArray.optJSONObject(index), "content"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only code 0 notifies the view. Nonzero codes and transport failures (the empty
                // onHttpFail below) produce no callback at all.
                if (code == 0){
                    if (livePlayView != null)
                        livePlayView.onHotMessageResult(msgList);
                }
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {

            }
        });

    }

    /**
     * 获取直播间信息
     *
     * @param userData
     * @param liveId
     */
    public void getLiveRoomInfo(final UserData userData, int liveId){

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            // Unlike getPlayerInfo, this request includes the session token, with an empty string
            // when userData is null.
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("liveid", liveId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=liveRoomInfo", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // Both branches go through the public onLiveRoomResult, so parsing and error
                // handling live in one place.
                onLiveRoomResult(code, msg, response, userData);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onLiveRoomResult(errCode, errStr, null, userData);
            }
        });
    }

    /**
     * Public, so a caller can feed it a response obtained elsewhere. Every field defaults to 0 but
     * is forwarded only on success, so those defaults never reach the view.
     */
    public void onLiveRoomResult(int code, String msg, String response, UserData userData) {

        int isAttention = 0;            //关注
        int isManager = 0;              //管理员
        int isShutup = 0;               //禁言
        int isBlack = 0;                //黑名单
        int balance = 0;
        int userLevel = 0;              //用户等级
        int grade = 0;                  //主播等级
        int gradeicon = 0;              //等级图标
        int is_fubao = 0;               //福包状态
        int attentionNum = 0;           //关注总数
        int phonePlayNum = 0;
        int fengCaiGiftNums = 0;
        int isLinkMic = 0;              //1开启连麦
        int yuanLiZhi = 0;
        int renQiZhi = 0;
        int yuanLiGiftNums = 0;
        int yuanLiGiftId = 0;

        try {
            if (code == 0){
                // Parsed only when the code is 0. A non-JSON body throws here, and the catch below
                // converts that into code -1.
                JSONObject json = new JSONObject(response);
                isAttention = RegHelper.getJSONInt(json, "isAttention");
                isManager = RegHelper.getJSONInt(json, "isManager");
                isShutup = RegHelper.getJSONInt(json, "isShutup");
                isBlack = RegHelper.getJSONInt(json, "isBlack");
                balance = RegHelper.getJSONInt(json, "balance");
                userLevel = RegHelper.getJSONInt(json, "userlevel");
                grade = RegHelper.getJSONInt(json, "grade");
                gradeicon = RegHelper.getJSONInt(json, "gradeicon");
                is_fubao = RegHelper.getJSONInt(json, "is_fubao");
                attentionNum = RegHelper.getJSONInt(json, "attentionNum");
                phonePlayNum = RegHelper.getJSONInt(json, "viewer_count");
                fengCaiGiftNums = RegHelper.getJSONInt(json, "amount_count");
                isLinkMic = RegHelper.getJSONInt(json, "isLinkmic");
                renQiZhi = RegHelper.getJSONInt(json, "renqizhi");
                yuanLiZhi = RegHelper.getJSONInt(json, "yuanlizhi");
                yuanLiGiftNums = RegHelper.getJSONInt(json, "yuanligift_nums");
                yuanLiGiftId = RegHelper.getJSONInt(json, "yuanligift_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Chooses between two fixed messages: the first when no response exists (transport
            // failure), the second when a body arrived but could not be parsed.
            msg = response == null ?  "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            // Forcing -1 routes this case into the toast branch below instead of delivering zeros
            // as room data.
            code = -1;
        }
        if (code == 0) {
            if (livePlayView != null) {
                livePlayView.onLiveRoomResult(userData, isAttention, isManager, isShutup, isBlack, balance,
                        userLevel, grade, gradeicon, is_fubao, attentionNum, phonePlayNum, fengCaiGiftNums, isLinkMic,
                        yuanLiZhi, renQiZhi, yuanLiGiftNums, yuanLiGiftId);
            }
        }
        else {
            // Errors are toasted only when the view still has an Activity; otherwise they are
            // dropped.
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 判断主播是否开启则连麦
     *
     * @param userData
     * @param mixtype   直播类型，0
     */
    public void checkLinkMicPerMission(UserData userData, int anchorid, int liveid, final int mixtype){


        // If the view is detached or RegHelper.isNetwork reports no connection, this returns
        // without sending and the view gets no checkLinMicResult at all.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("anchorid", anchorid);
            json.put("liveid", liveid);
            json.put("mixtype", mixtype);
            // Sends the device's platform API level, for example 29 on a device running API level
            // 29.
            json.put("psversion", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=checkLinkMicPermission", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // mixtype is captured as final so the reply handler can hand the same value back
                // to the view.
                onLinkMicPerMissionResult(code, msg, response, mixtype);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onLinkMicPerMissionResult(errCode, errStr, null, mixtype);
            }
        });
    }

    /**
     * Only the code and msg are forwarded; response is ignored, so nothing from the body reaches
     * the view.
     */
    private void onLinkMicPerMissionResult(int code, String msg, String response, int mixType) {

        if (livePlayView != null)
            livePlayView.checkLinMicResult(code, msg, mixType);
    }

    /**
     * 从连麦库删掉记录
     * @param userData
     * @param sliveid
     */
    public void delLinkMicPerMission(UserData userData, String sliveid){

        // Same guard as the other link-mic calls: with no view or no network, nothing is sent.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // The string sliveid is sent under the liveid key, unlike the integer liveid used by
            // other requests.
            json.put("liveid", sliveid);
            json.put("suid", userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=delLinkMic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onDelLinkMicPerMissionResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onDelLinkMicPerMissionResult(errCode, errStr, null);
            }
        });
    }

    /**
     * 按钮请求连麦
     *
     * @param userData
     * @param anchorid
     */
    public void pleaseLinkMic(UserData userData, int anchorid){

        // Returns before building the request when there is no view or no network, so
        // getLinMicResult is never called in that case.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("anchorid", anchorid);
            // The title is a fixed escaped string constant, not a caller-supplied value.
            json.put("title", "\u8fde\u9ea6");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The la parameter in the query selects the server action; the request body carries only
        // userid, anchorid and title.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=RequestLVBAddrForLinkMic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onLinkMicResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onLinkMicResult(errCode, errStr, null);
            }
        });
    }

    private void onLinkMicResult(int code, String msg, String response) {

        // All four strings start empty. A failed or unparsable reply therefore reaches the view
        // with empty strings and a nonzero code.
        String sliveid = "";
        String pushurl = "";                  //请求推流地址url
        String playurl = "";                  //请求拉流地址url
        String tmpplayurl = "";

        try {
            if (code == 0){
                JSONObject json = new JSONObject(response);
                pushurl = RegHelper.getJSONString(json, "pushurl");
                playurl = RegHelper.getJSONString(json, "playurl");
                sliveid = RegHelper.getJSONString(json, "sliveid");
                // Read from the key ancthor_tmp_play_url exactly as spelled and passed to the view
                // as tmpUrl.
                tmpplayurl = RegHelper.getJSONString(json, "ancthor_tmp_play_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = response == null ?  "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            code = -1;
        }

        // Unlike the room-info handler, this notifies the view on every outcome and never toasts,
        // leaving error display to the view.
        if (livePlayView != null)
            livePlayView.getLinMicResult(code, msg, playurl, pushurl, tmpplayurl, sliveid);
    }

    /**
     * 连麦请求拉流地址
     *
     * @param userData
     * @param pushurl
     */
    public void requestPlayUrlLinkMic(UserData userData, String pushurl, final String playurlOrigin,
                                      final String slivdOrigin){

        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            // The caller's pushurl is sent as originStreamUrl. The server returns a signed version
            // of it.
            json.put("originStreamUrl", pushurl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=RequestPlayUrlWithSignForLinkMic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // playurlOrigin and slivdOrigin are never sent; they are captured and echoed to
                // the view with the signed URL.
                onPlayUrlLinkMicResult(code, msg, response, playurlOrigin, slivdOrigin);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onPlayUrlLinkMicResult(errCode, errStr, null, playurlOrigin, slivdOrigin);
            }
        });

    }

    private void onPlayUrlLinkMicResult(int code, String msg, String response, String playurlOrigin,
                                        String slivdOrigin) {

        // Stays empty unless the reply parses, so the view receives an empty streamUrl with any
        // nonzero code.
        String streamUrlWithSignature = "";   //最终播放地址
        try {
            if (code == 0){
                JSONObject json = new JSONObject(response);
                streamUrlWithSignature = RegHelper.getJSONString(json, "streamUrlWithSignature");
                streamUrlWithSignature = streamUrlWithSignature.replace("http","rtmp");
                streamUrlWithSignature = streamUrlWithSignature.replace(".flv", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = response == null ?  "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            code = -1;
        }

        if (livePlayView != null)
            livePlayView.onPlayUrlLinkMicResult(code, msg, streamUrlWithSignature, playurlOrigin, slivdOrigin);
    }

    /**
     * 获取福包数据
     *
     * @param userData
     * @param liveid
     */
    public void getFuBaoStatusData(UserData userData, boolean isShare, int liveid){

        // Skipped entirely when there is no view or no connection, so onFBStatusResult is never
        // reached in that case.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("liveid", liveid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes true as the first argument, where most calls in this class pass false.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=getFubaoOne", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // isShare is not sent to the server; it is effectively final, captured and handed
                // back through the view callback.
                onFBStatusResult(code, msg, response, isShare);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onFBStatusResult(errCode, errStr, null, isShare);
            }
        });
    }

    /**
     * status starts at -1 but is only forwarded on success, where it has been overwritten by the
     * parsed value.
     */
    public void onFBStatusResult(int code, String msg, String response, boolean isShare) {

        int status = -1;                    //福包状态
        String liveId = "";
        String ruleUrl = "";                //规则地址
        int type = 0;

        try {
            if (code == 0){
                JSONObject json = new JSONObject(response);
                // json.getInt throws JSONException when status is absent or not numeric. That
                // sends a body lacking status to the parse-error toast rather than delivering a
                // default.
                status = json.getInt("status");
                // Overwrites msg with the body's msg field. It is not passed on the success path,
                // and the catch below replaces it on failure.
                msg = RegHelper.getJSONString(json, "msg");
                type = RegHelper.getJSONInt(json, "type");
                liveId = RegHelper.getJSONString(json, "liveid");
                ruleUrl = RegHelper.getJSONString(json, "rule_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = response == null ?  "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            code = -1;
        }

        if (code == 0) {
            if (livePlayView != null)
                livePlayView.onFBStatusResult(status, type, liveId, ruleUrl, isShare);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    public void getFuBaoOpenData(final UserData userData, int liveid){

        // Same guard as getFuBaoStatusData: detached or offline means no request and no callback.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("liveid", liveid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=getFubao", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // userData is captured as final and returned to the view with the result.
                onFBOpenResult(code, msg, response, userData);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onFBOpenResult(errCode, errStr, null, userData);
            }
        });
    }

    public void onFBOpenResult(int code, String msg, String response, UserData userData) {

        int status = -1;
        String notice = "";
        String message = "";
        int isAnimate = -1;

        try {
            if (code == 0){
                JSONObject json = new JSONObject(response);
                // Both status and is_animate use strict getInt, so a missing value for either
                // turns the whole reply into the parse-error toast.
                status = json.getInt("status");
                message = RegHelper.getJSONString(json, "msg");
                notice = RegHelper.getJSONString(json, "notice");
                isAnimate = json.getInt("is_animate");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = response == null ?  "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            code = -1;
        }

        if (code == 0) {
            if (livePlayView != null)
                livePlayView.onFBOpenResult(userData, status, message, notice, isAnimate);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 获取分享信息
     */
    public void getShareInfo(SHARE_MEDIA share_media, int anchorid, int type, int liveid, String fileId, boolean isSuccess){

        // Returns without a callback when detached, when the view has no activity, or when offline.
        if (livePlayView == null || livePlayView.getThisActivity() == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }
        // The user is taken from the Application of the view's Activity, cast to App, rather than
        // from a parameter.
        UserData userData = ((App) livePlayView.getThisActivity().getApplication()).getUserData();

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            // The anchor id goes under the key ancthorid as spelled. It is not echoed back to the
            // view.
            json.put("ancthorid", anchorid);
            json.put("type", type);
            json.put("liveid", liveid);
            json.put("file_id", fileId);
            // The boolean is sent as 1 or 0.
            json.put("is_success", isSuccess ? 1 : 0);
            // RegHelper.getShareMeidia maps the share platform enum to the value the server
            // expects under shareto.
            json.put("shareto", RegHelper.getShareMeidia(share_media));
        } catch (Exception e) {
            e.printStackTrace();
            // This path shows a Toast directly instead of using doToast, so the view's doToast
            // override does not see it.
            if (livePlayView.getThisActivity() != null)
                Toast.makeText(livePlayView.getThisActivity(), "\u8bf7\u6c42\u53c2\u6570\u5f02\u5e38", Toast.LENGTH_SHORT).show();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Share&a=fenxiang", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // type, liveid, fileId, isSuccess and share_media are captured and passed through
                // unchanged so the view can match the reply to its share action.
                onShareResult(code, msg, response, type, liveid, fileId, isSuccess, share_media);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onShareResult(errCode, errStr, null, type, liveid, fileId, isSuccess, share_media);
            }
        });
    }

    /**
     * Public handler. On success the server msg is forwarded as the message argument; on failure
     * it is toasted via Toast.makeText rather than doToast.
     */
    public void onShareResult(int code, String msg, String response, int type, int liveid, String fileId,
                              boolean isSuccess, SHARE_MEDIA share_media) {

        String title = "";
        String desc = "";
        String icon = "";
        String backUrl = "";
        // -1 marks gift values that were never parsed. The view only sees these defaults if
        // parsing never ran, which the code-0 check prevents.
        int giftNum = -1;
        int giftId = -1;

        try {
            if (code == 0) {
                JSONObject json = new JSONObject(response);
                title = RegHelper.getJSONString(json, "title");
                desc = RegHelper.getJSONString(json, "description");
                icon = RegHelper.getJSONString(json, "icon");
                backUrl = RegHelper.getJSONString(json, "weburl");
                giftNum = RegHelper.getJSONInt(json, "yuanligift_nums");
                giftId = RegHelper.getJSONInt(json, "yuanligift_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = response == null ? "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
            code = -1;
        }
        if (code == 0){
            if (livePlayView != null)
                livePlayView.onShareCallback(type, liveid, fileId, isSuccess, share_media, title, desc, icon, backUrl, msg, giftNum, giftId);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                Toast.makeText(livePlayView.getThisActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /*
        获取日常数据
     */
    public void getDailyData(UserData userData){

        // No view or network guard, so the request is sent even while detached; the reply is then
        // dropped by the handler's null check.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=dailyTaskNums", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onDailyResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onDailyResult(errCode, errStr, null);
            }
        });
    }

    private void onDailyResult(int code, String msg, String response) {

        // Defaults only matter before parsing; on failure the toast branch runs and they are
        // discarded.
        int dailyNums = 0;
        String notice = "";

        try {
            if (code == 0) {
                JSONObject json = new JSONObject(response);
                // The count comes from nums and the notice from text.
                dailyNums = RegHelper.getJSONInt(json, "nums");
                notice = RegHelper.getJSONString(json, "text");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            msg = response == null ? "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
        }
        if (code == 0) {
            if (livePlayView != null)
                livePlayView.onDailyResult(dailyNums, notice);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 获取提示语
     *
     * @param type
     * @param roomId
     */
    public void getMsgData(App app, int type, int roomId){

        // Without a view or network, this returns silently and onMsgResult is never called.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("liveid",roomId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Uses the HttpRequest overload that takes the App instance and an extra numeric argument,
        // 60, unlike the other calls here.
        HttpRequest.getInstance().executePost(app, false, "/api.php?c=Charity&a=tishiText", json, 60, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {

                // Stays empty if parsing fails. In that case code becomes -1 and the view only
                // gets the json_exception toast.
                String text = "";

                if (code == 0){
                    try {
                        JSONObject json = new JSONObject(response);
                        text = RegHelper.getJSONString(json, "text");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Setting -1 makes the check below skip onMsgResult, so a parse error
                        // produces a toast but no result callback.
                        code = -1;
                        if (livePlayView != null && livePlayView.getThisActivity() != null)
                            livePlayView.doToast(livePlayView.getThisActivity().getResources().getString(R.string.json_exception));
                    }
                }
                // A nonzero server code reaches neither onMsgResult nor a toast; only transport
                // and parse failures are shown.
                if (code == 0){
                    if (livePlayView != null)
                        livePlayView.onMsgResult(text);
                }
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                // Shows the app's network_exception string resource instead of errStr, so the
                // transport error detail is not displayed.
                if (livePlayView != null && livePlayView.getThisActivity() != null)
                    livePlayView.doToast(livePlayView.getThisActivity().getResources().getString(R.string.network_exception));
            }
        });

    }

    /**
     * 直播推荐
     *
     * @param userData
     * @param anchorid
     */
    public void getRecommend(UserData userData, int anchorid){

        // Detached or offline means no request and no onRecommend callback.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            // The anchor id is sent under the key ancthorid as spelled.
            json.put("ancthorid", anchorid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Homepage&a=recommendUserLive", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onRecommendResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onRecommendResult(errCode, errStr, null);
            }
        });
    }

    private void onRecommendResult(int code, String msg, String response) {

        // Built only after every field is read. If any read throws, it stays null and the view
        // gets code -1.
        LiveInfo liveInfo = null;

        try {
            if (code == 0) {
                JSONObject json = new JSONObject(response);

                int uid = RegHelper.getJSONInt(json, "uid");
                int liveid = RegHelper.getJSONInt(json, "liveid");
                String file_id = RegHelper.getJSONString(json, "file_id");
                String title = RegHelper.getJSONString(json, "title");
                String headpic = RegHelper.getJSONString(json, "headpic");
                String frontcover = RegHelper.getJSONString(json, "frontcover");
                String play_url = RegHelper.getJSONString(json, "play_url");
                int viewer_count = RegHelper.getJSONInt(json, "viewer_count");
                String create_time = RegHelper.getJSONString(json, "create_time");
                int screen_mode = RegHelper.getJSONInt(json, "screen_mode");
                String username = RegHelper.getJSONString(json, "username");
                int type = RegHelper.getJSONInt(json, "type");
                String groupid = RegHelper.getJSONString(json, "groupid");
                String nickname = RegHelper.getJSONString(json, "nickname");
                String location = RegHelper.getJSONString(json, "location");
                String guanchan_number = RegHelper.getJSONString(json, "guanchan_number");

                // The constructor argument order differs from the order the fields are read. It
                // must follow LiveInfo's parameter list, where liveid comes first and screen_mode
                // last.
                liveInfo = new LiveInfo(liveid, title, uid, username, nickname, headpic, file_id, frontcover,
                        viewer_count, groupid, type, location, play_url, create_time, guanchan_number, screen_mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            msg = response == null ? "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
        }
        if (livePlayView != null)
            livePlayView.onRecommend(code, liveInfo, msg);
    }

    /**
     * 进入群组
     */
    public void enterGroup(final boolean isMember, String userid, String liveuserid, final String groupid,
                           String nickname, String headpic, int flag, int liveid) {

        // Building the body and sending both sit inside this try, so an exception while filling
        // the JSON skips the request entirely.
        try {
            JSONObject json = new JSONObject();
            // An Action field is sent in the body alongside the la value in the query string.
            json.put("Action", "EnterGroup");
            json.put("userid", userid);
            json.put("liveuserid", liveuserid);
            json.put("groupid", groupid);
            json.put("nickname", nickname);
            json.put("headpic", headpic);
            json.put("flag", flag);
            json.put("liveid", liveid);

            HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=EnterGroup", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String response) {
                    // Only callers that pass isMember true get onJoinGroupResult. Other callers
                    // get no notification on success or failure.
                    if (isMember)
                        if (livePlayView != null)
                            livePlayView.onJoinGroupResult(code, msg);
                }

                @Override
                public void onHttpFail(int errCode, String errStr) {
                    if (isMember)
                        if (livePlayView != null)
                            livePlayView.onJoinGroupResult(-1, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * c=LiveTwo&a=server&la=QuitGroup
     */
    public void quitGroup(String userid, int liveuserid, String groupid, int flag, UserData userData, int liveid)
    {
        // The reply is ignored, because both listener methods below are empty, so the caller
        // learns nothing about success.
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "QuitGroup");
            json.put("userid", userid);
            json.put("flag", flag);
            json.put("liveuserid", liveuserid);
            json.put("groupid", groupid);
            // The room user's id comes from the userid parameter, while uid comes from userData
            // and is empty when userData is null.
            json.put("uid", userData == null ? "" : userData.getUserid());
            json.put("liveid", liveid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=QuitGroup", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {

            }
        });
    }

    /**
     * 判断是否被禁言
     * @param targetUserid
     * @param userData
     * @param anchorid
     * @param uid
     */
    public void checkUserLiveStatus(final String targetUserid, UserData userData, int anchorid, String uid){

        // No view or network guard, so the request always goes out. The handler drops the result
        // if the view has detached.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("anchorid", anchorid);
            json.put("uid", uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=checkUserLiveStatus", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // targetUserid is not sent; it is captured so the view knows which member the
                // status belongs to.
                onUserLiveStatus(targetUserid, code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onUserLiveStatus(targetUserid, errCode, errStr, null);
            }
        });
    }

    /**
     * Yields isShutup or 0. Failure, an empty body and parse errors all produce 0, and the view is
     * called in every case.
     */
    private void onUserLiveStatus(String targetUserid, int code, String msg, String response) {

        int drop = 0;
        try {
            if (code == 0 && !TextUtils.isEmpty(response))
                drop = RegHelper.getJSONInt(new JSONObject(response), "isShutup");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (livePlayView != null)
            livePlayView.onMemberLiveStatus(targetUserid, drop);

    }

    /**
     * 设置或取消禁言
     *
     * @param userData    //操作者
     * @param anchorid    //主播ID
     * @param member      //被操作者 用户ID
     * @param membernicke //被操作者昵称
     * @param roomId      //直播间ID
     * @param drop        //当前禁言状态
     */
    public void setMemberGagData(UserData userData, int anchorid, final String member, final String membernicke,
                                 final int roomId, final int drop){

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("anchorid", anchorid);
            json.put("uid", member);
            json.put("liveid", roomId);
            // Asks for the opposite of the current state: drop 0 sends second 1, while drop 1, or
            // any other nonzero value, sends second 0.
            json.put("second", drop == 0 ? 1 : 0);
            // tag is always sent as 1.
            json.put("tag",1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupModify", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // member, membernicke, drop and roomId are captured so the handler can report the
                // new state without parsing the response.
                onMemberGagResult(code,msg,response,member, membernicke,drop, roomId);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onMemberGagResult(errCode,errStr,null,member, membernicke,drop, roomId);
            }
        });
    }

    private void onMemberGagResult(int code, String msg, String response, final String member, final String membernicke, final int drop, final int roomId) {
        if (code == 0) {
            if (livePlayView != null)
                livePlayView.onMemberGagCallback(member, membernicke, drop == 0 ? 1 : 0, roomId);
        }
        else {
            // On failure the error is toasted only if an Activity is available, and the view's gag
            // state is left untouched.
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 观众列表，送礼排行
     *
     * @param userData
     * @param anchorid
     */
    public void getUserList(UserData userData, int anchorid){

        // Returns without sending, and without calling onGetUserList, when detached or offline.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("anchorid", anchorid);
            // page 1, pageSize 10 and type 0 are fixed, so only the first ten entries of this list
            // are ever requested.
            json.put("page", 1);
            json.put("pageSize", 10);
            json.put("type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=topGiftNew", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onUserListResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onUserListResult(errCode, errStr, null);
            }
        });
    }

    private void onUserListResult(int code, String msg, String response) {

        // Null unless a code-0 reply parses, so the view must handle a null array together with
        // the code.
        JSONArray jsonArray = null;

        try {
            if (code == 0) {
                JSONObject json = new JSONObject(response);
                // The list comes from the body's list key through RegHelper.getJSONArrayText and
                // is re-parsed into a JSONArray.
                jsonArray = new JSONArray(RegHelper.getJSONArrayText(json, "list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // msg is not passed to onGetUserList, so after a parse error the view gets only -1 and
            // a null array.
            code = -1;
        }
        if (livePlayView != null)
            livePlayView.onGetUserList(code, jsonArray);
    }

    /**
     *
     * @param userid        //用户ID
     * @param isattention   //关注状态 1：关注；0：取消关注
     */
    public void attentionSendRequest(UserData userData, int userid, int isattention){

        // As in enterGroup, the send is inside the try, so an exception while building the body
        // means no request is made.
        try {
            JSONObject json = new JSONObject();
            json.put("Action", "ChangeCount");
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            // The method's userid parameter is sent as anchorid.
            json.put("anchorid", userid);
            json.put("flag", isattention);

            HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attention", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String response) {
                    // userData and isattention are captured and passed to the handler along with
                    // the reply.
                    onAttentinResult(code, msg, response, userData, isattention);
                }

                @Override
                public void onHttpFail(int errCode, String errStr) {
                    onAttentinResult(errCode, errStr, null, userData, isattention);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAttentinResult(int code, String msg, String response, UserData userData, int flag) {
        if (code == 0) {
            if (livePlayView != null)
                livePlayView.onAttentinCallBack(userData, flag == 1 ? 0 : 1);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 上报分享结果
     *
     * @param isSuccess
     * @param type
     * @param liveid
     * @param dynamic_id
     */
    public void uploadShareSuccess(int isSuccess, int type, int liveid, String dynamic_id)
    {
        JSONObject json = new JSONObject();
        // Unlike most methods, the user comes from the App singleton rather than a parameter, and
        // the result is ignored because both listeners are empty.
        UserData userData = App.getApplication().getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("type", type);
            json.put("liveid", liveid);
            // The int isSuccess is sent as is, whereas getShareInfo converts its boolean to 1 or 0
            // before sending.
            json.put("is_success", isSuccess);
            json.put("dynamic_id", dynamic_id);
            // shareto is fixed at 6 here instead of being derived from a share platform.
            json.put("shareto", 6);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Share&a=fenxiang",json,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {

            }

            @Override
            public void onHttpFail(int errCode, String errStr) {

            }
        });
    }

    /**
     * 群发设置公告
     *
     * @param userData
     * @param liveid
     * @param message
     */
    public void sendLiveNotice(UserData userData, int liveid, String message){

        JSONObject json = new JSONObject();
        try {
            // The Action field holds a query-like string, while the request itself posts to the
            // LiveTwo setLiveNotice path.
            json.put("Action", "c=live&a=setLiveNotice");
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("liveid", liveid);
            json.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=setLiveNotice", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                // The server's msg is passed both as the msg and as the message argument, so
                // onNoticeCallback receives the reply text, not the notice the caller submitted.
                onNoticeResult(code, msg, response, userData, msg);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                // On transport failure, errStr fills both the msg and message slots, and the
                // non-zero code routes it to the toast.
                onNoticeResult(errCode, errStr, null, userData, errStr);
            }
        });
    }

    /**
     * Public handler. It does no parsing, so success depends only on code being 0.
     */
    public void onNoticeResult(int code, String msg, String response, UserData userData, String message) {

        if (code == 0){
            if (livePlayView != null)
                livePlayView.onNoticeCallback(userData, message);
        } else {
            if (livePlayView != null && livePlayView.getThisActivity() != null)
                livePlayView.doToast(msg);
        }
    }

    /**
     * 获取特殊礼物弹窗信息
     *
     * @param userData
     * @param specialGiftId
     */
    public void getSpecialGift(UserData userData, int specialGiftId){

        // Returns with no request and no onSpecialGift callback when detached or offline.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("specialgift_id", specialGiftId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Share&a=specialGiftPopup", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onSpecialGiftResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onSpecialGiftResult(errCode, errStr, null);
            }
        });
    }

    private void onSpecialGiftResult(int code, String msg, String response) {

        String name = "";
        String title = "";
        String content = "";
        // Defaults are only forwarded if code is 0 without parsing, which cannot happen here,
        // since code 0 always parses.
        int isShare = 0;

        try {
            if (code == 0) {
                JSONObject json = new JSONObject(response);
                isShare = RegHelper.getJSONInt(json, "isshare");
                title = RegHelper.getJSONString(json, "title");
                content = RegHelper.getJSONString(json, "content");
                name = RegHelper.getJSONString(json, "name");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            msg = response == null ? "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38" : "\u6570\u636e\u89e3\u6790\u5f02\u5e38";
        }
        // Unlike most handlers, the failure toast here does not check getThisActivity, so doToast
        // may be called while the view has no Activity.
        if (livePlayView != null) {
            if (code == 0)
                livePlayView.onSpecialGift(title, name, content, isShare);
            else
                livePlayView.doToast(msg);
        }
    }

    private void onDelLinkMicPerMissionResult(int code, String msg, String response) {

    }

    /**
     * 获取直播间广告列表
     *
     * @param userData
     *
     */
    public void getLiveBannerData(UserData userData){

        // Skips the request when there is no view or no network; onLiveBannersList is not called
        // then.
        if (livePlayView == null || !RegHelper.isNetwork(livePlayView.getThisActivity())) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=liveBanners", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onBannerResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onBannerResult(errCode, errStr, null);
            }
        });
    }

    private void onBannerResult(int code, String msg, String response) {

        // Created before parsing, so the view always receives a non-null list, empty when the code
        // is nonzero or the body is empty.
        List<LiveRightMenu> liveRightMenuList = new ArrayList();
        LiveRightMenu liveRightMenu;

        try {
            if (code == 0) {
                if (!TextUtils.isEmpty(response)) {
                    // The body is parsed as a top-level JSON array, unlike getUserList, which
                    // reads a list key from an object.
                    JSONArray jsonArray = new JSONArray(response);

                    for (int index = 0; index < jsonArray.length(); index++) {
                        // getJSONObject throws if an element is not an object. The catch then sets
                        // code -1, but items already added stay in the list, so a failure at index
                        // 2 still delivers two banners.
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        int type = RegHelper.getJSONInt(jsonObject, "type");
                        String pic = RegHelper.getJSONString(jsonObject, "pic");
                        String url = RegHelper.getJSONString(jsonObject, "url");
                        String title = RegHelper.getJSONString(jsonObject, "title");

                        int isneedlogin = RegHelper.getJSONInt(jsonObject, "isneedlogin");
                        int isshare = RegHelper.getJSONInt(jsonObject, "isshare");
                        int banner_closed = RegHelper.getJSONInt(jsonObject, "banner_closed");
                        // The constructor takes id, type, pic, url, title, isneedlogin, isshare
                        // and banner_closed in that order.
                        liveRightMenu = new LiveRightMenu(id, type, pic, url, title, isneedlogin, isshare, banner_closed);
                        liveRightMenuList.add(liveRightMenu);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // msg is left unchanged here, so after a parse error the view gets -1 with the
            // original server or transport message.
            code = -1;
        }
        if (livePlayView != null)
            livePlayView.onLiveBannersList(code, msg, liveRightMenuList);
    }

    /**
     * 获取机器人设置信息
     */
    public void getRobotConfig(){

        // A GET request with no body and no view or network guard; the handler null-checks the
        // view.
        HttpRequest.getInstance().executeGet("/api.php?c=LiveTwo&a=liveRobotSet", new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String response) {
                onRobotConfigResult(code, msg, response);
            }

            @Override
            public void onHttpFail(int errCode, String errStr) {
                onRobotConfigResult(errCode, errStr, null);
            }
        });
    }

    private void onRobotConfigResult(int code, String msg, String response) {

        // Never null. It ends up empty on failure or an empty body, and partial if an element
        // throws mid-loop.
        List<LiveRobot> liveRobotList = new ArrayList();
        LiveRobot liveRobot;

        try {
            if (code == 0) {
                if (!TextUtils.isEmpty(response)) {
                    JSONArray jsonArray = new JSONArray(response);
                    // Each array element becomes one LiveRobot, in server order.
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        int minMember = RegHelper.getJSONInt(jsonObject, "minMember");
                        int maxMember = RegHelper.getJSONInt(jsonObject, "maxMember");
                        int addMember = RegHelper.getJSONInt(jsonObject, "addMember");
                        int virtualMember = RegHelper.getJSONInt(jsonObject, "virtualMember");
                        int exitMember = RegHelper.getJSONInt(jsonObject, "exitMember");

                        liveRobot = new LiveRobot(minMember, maxMember, addMember, virtualMember, exitMember);
                        liveRobotList.add(liveRobot);
                    }
                }
            }
        } catch (Exception e) {
            // The code is not changed or forwarded, so the only failure signal the view gets is an
            // empty or short list.
            e.printStackTrace();
        }

        if (livePlayView != null)
            livePlayView.onRobotConfig(liveRobotList);
    }
}
