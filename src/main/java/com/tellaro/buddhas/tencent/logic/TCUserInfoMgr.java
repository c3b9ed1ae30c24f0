package com.tellaro.buddhas.tencent.logic;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.UserData;

/**
 * The logged-in user as the live module sees it. Id, nickname and head picture are the app's own
 * UserData, read from App each time, so they follow login, logout and edits.
 */
public class TCUserInfoMgr {

    private static TCUserInfoMgr instance;

    public static synchronized TCUserInfoMgr getInstance() {
        if (instance == null) {
            instance = new TCUserInfoMgr();
        }
        return instance;
    }

    private UserData getUserData() {
        App app = App.getApplication();
        return app == null ? null : app.getUserData();
    }

    /** The user id as text, "" when logged out. */
    public String getUserId() {
        UserData userData = getUserData();
        return userData == null ? "" : String.valueOf(userData.getUserid());
    }

    public String getNickname() {
        UserData userData = getUserData();
        return userData == null || userData.getNickname() == null ? "" : userData.getNickname();
    }

    public String getHeadPic() {
        UserData userData = getUserData();
        return userData == null || userData.getUserphoto() == null ? "" : userData.getUserphoto();
    }

    public void setUserNickName(String nickname, ITCUserInfoMgrListener listener) {
        UserData userData = getUserData();
        if (userData != null) userData.setNickname(nickname);
        report(userData, listener);
    }

    public void setUserHeadPic(String headPic, ITCUserInfoMgrListener listener) {
        UserData userData = getUserData();
        if (userData != null) userData.setUserphoto(headPic);
        report(userData, listener);
    }

    /**
     * Hands the coordinates to App, where the pages read them.
     */
    public void setLocation(String location, double latitude, double longitude, ITCUserInfoMgrListener listener) {
        App app = App.getApplication();
        if (app != null) app.setLocationData(latitude, longitude);
        if (listener != null) listener.OnSetUserInfo(0, "");
    }

    private void report(UserData userData, ITCUserInfoMgrListener listener) {
        if (listener == null) return;
        if (userData == null) {
            listener.OnSetUserInfo(-1, "用户未登录");
        } else {
            listener.OnSetUserInfo(0, "");
        }
    }
}
