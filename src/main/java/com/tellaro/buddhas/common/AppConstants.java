package com.tellaro.buddhas.common;

public class AppConstants {

    public static final String SDCARD_ROOT_PATH = "Conjoin";
    public static final String APP_ROOT_PATH = "ConjoinChan";

    /**
     * Returns one fixed host; no build or environment setting changes it.
     */
    public static String getHttpBaseUrl() {
        return "https://api.buddhas-service.example";
    }

    public static String getHttpYouzanUrl(){
        return "https://j.youzan.com/MI6mHY";
    }

}
