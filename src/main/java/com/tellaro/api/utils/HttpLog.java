package com.tellaro.api.utils;

import com.tellaro.common.LogUtils;

/**
 * The network layer's log, written through the app's LogUtils.
 */
public class HttpLog {

    private static final String TAG = "EasyHttp";

    public static void e(String msg) {
        LogUtils.e(TAG, msg);
    }

    public static void i(String msg) {
        LogUtils.i(TAG, msg);
    }
}
