package com.tellaro.buddhas.utils;

import android.os.SystemClock;

/**
 * Tells a repeated tap on the same view from a new one, so a page is not opened twice.
 */
public class DoubleClickUtils {
    /**
     * Taps on the same id closer together than this count as one.
     */
    private static final long INTERVAL = 1000;
    private static long lastClickTime = 0;
    private static int lastClickId = -1;

    /**
     * True when the view with this id was already tapped less than INTERVAL ms ago. A tap on
     * another id, or after the interval, is a new click and starts a new interval.
     */
    public static boolean isDoubleClick(int viewId) {
        long time = SystemClock.elapsedRealtime();
        if (viewId == lastClickId && time - lastClickTime < INTERVAL) {
            return true;
        }
        lastClickTime = time;
        lastClickId = viewId;
        return false;
    }
}
