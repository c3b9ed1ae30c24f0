/*
 * Static logging helpers where only the info level reaches Android's Log. The one-argument forms
 * use the fixed tag "CJT". The verbose, debug and error forms with a tag have empty bodies, so
 * their messages are dropped.
 */
package com.tellaro.common;

import android.util.Log;

public class LogUtil {

    private static final String DEFAULT_TAG = "CJT";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }
}
