package com.tellaro.buddhas.common;

public class AppConstants {

    public static final String SDCARD_ROOT_PATH = "Conjoin";
    public static final String APP_ROOT_PATH = "ConjoinChan";

    /**
     * The system property buddhas.http.baseUrl, when set, points the app at another server (the
     * tests and the start set it to the local stand-in server); else the fixed host.
     */
    public static String getHttpBaseUrl() {
        return System.getProperty("buddhas.http.baseUrl", "https://api.buddhas-service.example");
    }

    /**
     * Youzan's sign-in for the shop. The system property buddhas.youzan.loginUrl, when set, points
     * it at another server (the tests and the start set it to the local stand-in server).
     */
    public static String getYouzanLoginUrl() {
        return System.getProperty("buddhas.youzan.loginUrl", "https://uic.youzan.com/sso/open/login");
    }

    public static String getHttpYouzanUrl(){
        return "https://j.youzan.com/MI6mHY";
    }

}
