/*
 * Logging wrappers gated by the compile-time constant log_enable; while it is false, every method
 * returns without output. The Android Log calls prefix the caller's tag with TAG_BASE. The logD,
 * logE, logI and w forms append "/" plus the calling thread's id to the message. outPrintln writes
 * to standard output or standard error instead, framed by Log_Tag.
 */
package com.tellaro.common;

import android.util.Log;

/**
 * 日志输出类
 *
 */

public class LogUtils {
    public static final String Log_Tag = "!!! ### ";

    /**
     * Because this is a static final false, the body of every if (log_enable) block below never
     * runs.
     */
    public static final boolean log_enable = false;
    public static final String  TAG_BASE   = "ConjoinChanApp ";


    public static void outPrintln(String log_info) {
        outPrintln(true, "", log_info);
    }

    public static void outPrintln(String tag, String log_info) {
        outPrintln(true, tag, log_info);
    }

    /**
     * log_type true selects System.out and false selects System.err; tag "Net" and message "msg"
     * print "!!! ### Net ### msg".
     */
    public static void outPrintln(boolean log_type, String tag, String log_info) {
        if (log_enable) {
            if (log_type) {
                System.out.println(Log_Tag + tag + " ### " + log_info);
            } else {
                System.err.println(Log_Tag + tag + " ### " + log_info);
            }
        }
    }


    public static void d(String tag, String msg) {
        if (log_enable) {
            Log.d(TAG_BASE + tag, msg);
        }
    }


    public static void e(String tag, String msg) {
        if (log_enable) {
            Log.e(TAG_BASE + tag, msg);
        }
    }

    /**
     * Passes the throwable on so that Log.e adds its stack trace to the entry.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (log_enable) {
            Log.e(TAG_BASE + tag, msg, tr);
        }
    }


    public static void i(String tag, String msg) {
        if (log_enable) {
            Log.i(TAG_BASE + tag, msg);
        }
    }

    public static void logD(String tag, String msg) {
        if (log_enable) {
            // Thread id suffix: message "start" sent from thread 12 is logged as "start/12" under
            // tag TAG_BASE + tag.
            Log.d(TAG_BASE + tag, msg + "/" + Thread.currentThread().getId());
        }
    }


    public static void logE(String tag, String msg) {
        if (log_enable) {
            Log.e(TAG_BASE + tag, msg + "/" + Thread.currentThread().getId());
        }
    }


    public static void logI(String tag, String msg) {
        if (log_enable) {
            Log.i(TAG_BASE + tag, msg + "/" + Thread.currentThread().getId());
        }
    }


    public static void w(String tag, String msg) {
        if (log_enable) {
            Log.w(TAG_BASE + tag, msg + "/" + Thread.currentThread().getId());
        }
    }
}
