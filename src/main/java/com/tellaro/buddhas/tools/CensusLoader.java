/*
 * Sends addUserlog records and live-room messages to the server as JSON POST requests through the
 * shared HttpRequest, ignoring the replies. Every setAppCensusData overload and the other census
 * setters fill in defaults and end in the four-argument setAppCensusData. setAppCensusData(type,
 * times) and setLiveCensusData first drop calls whose duration is below MIN_TIMES. User id and
 * token come from the application's current UserData and are sent empty when there is none.
 */
package com.tellaro.buddhas.tools;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.common.LogUtils;

import org.json.JSONObject;

public class CensusLoader {

    private CensusLoader() {
        appDefault = App.getApplication();
    }

    static CensusLoader instance = null;

    /**
     * Created lazily on the first call with no locking; the constructor caches the App instance.
     */
    public static CensusLoader getInstance() {
        if (instance == null) {
            instance = new CensusLoader();
        }
        return instance;
    }

    App appDefault = null;
    /**
     * Threshold for the duration checks: setAppCensusData(type, 3) sends nothing, while
     * setAppCensusData(type, 5) sends a record with duration 5.
     */
    int    MIN_TIMES = 5;

    public void setAppCensusData(int type) {
        setAppCensusData(type, "");
    }

    public void setAppCensusData(int type, String xiangguanid) {
        setAppCensusData(type, xiangguanid, 0);
    }

    public void setAppCensusData(int type, String xiangguanid, int liveid) {
        this.setAppCensusData(type, xiangguanid, liveid, 0);
    }

    /**
     * Unlike the overload below, this sends any duration, including values under MIN_TIMES.
     */
    public void setAppStartCensusData(int type, int times) {
        this.setAppCensusData(type, "", 0, times);
    }

    public void setAppCensusData(int type, int times) {
        if (times < MIN_TIMES) {
            return;
        }

        this.setAppCensusData(type, "", 0, times);
    }

    public void setLiveCensusData(int type, String xiangguanid, int liveid, int times) {
        if (times < MIN_TIMES) {
            return;
        }

        this.setAppCensusData(type, xiangguanid, liveid, times);
    }

    /**
     * Builds the body with type, user id, xiangguanid, liveid and duration; a JSON error is logged
     * and the request is still sent with whatever fields were set.
     */
    public void setAppCensusData(int type, String xiangguanid, int liveid, int times) {
        final UserData userData = appDefault.getUserData();
        String url = "/api.php?c=Appset&a=addUserlog";
        JSONObject senddata = new JSONObject();
        try {
            senddata.put("Action", "addUserlog");
            senddata.put("type", type);
            senddata.put("userid", userData==null?"":userData.getUserid());
            senddata.put("xiangguanid", xiangguanid);
            senddata.put("liveid", liveid);
            senddata.put("duration", times);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("--" , url + "  :  请求参数异常\n" + senddata);
        }
        // Both callbacks are empty, so success and failure look the same to callers.
        HttpRequest.getInstance().executePost(true, url, senddata, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorcode, String message, String data) {

            }

            @Override
            public void onHttpFail(int errorcode, String message) {

            }
        });
    }

    /**
     * Follows the same fire-and-forget pattern, posting a live message together with the user's id
     * and token.
     */
    public void setMsgLiveData(int liveid, String group_id, int anchorid, String imuser_id, String message) {
        final UserData userData = appDefault.getUserData();
        String url = "/api.php?c=TimRestTwo&a=liveMsg";
        JSONObject senddata = new JSONObject();
        try {
            senddata.put("Action", "liveMsg");
            senddata.put("userid", userData==null?"":userData.getUserid());
            senddata.put("token", userData == null ? "":userData.getToken());
            senddata.put("liveid", liveid);
            senddata.put("groupid", group_id);
            senddata.put("anchorid", anchorid);
            senddata.put("imuserid", imuser_id);
            senddata.put("msg", message);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("--" , "/api.php?c=Appset&a=addUserlog" + "  :  请求参数异常\n" + senddata);
        }
        HttpRequest.getInstance().executePost(false, url, senddata, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errorcode, String message, String data) {

            }

            @Override
            public void onHttpFail(int errorcode, String message) {

            }
        });
    }
}
