/*
 * Logging stub whose i method accepts a message and produces no output.
 */
package com.tellaro.buddhas.widget.twink.utils;

public class LogUtil {

    private static final boolean DEBUG = false;

    public static void i(String string) {
    }
}
