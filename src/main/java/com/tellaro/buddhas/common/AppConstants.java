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

    public static String getHttpYouzanUrl(){
        return "https://j.youzan.com/MI6mHY";
    }

}
