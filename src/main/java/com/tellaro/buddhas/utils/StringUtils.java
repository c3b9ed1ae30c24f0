/*
 * Small static helpers that read a whole stream or file as UTF-8 text, look up a string resource
 * through the app's global context, and parse an int with a fallback. Most failures turn into
 * null, an empty string or the default value rather than an exception.
 */
package com.tellaro.buddhas.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.App;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class StringUtils {

    public StringUtils() {
    }

    /**
     * Reads 20 KB chunks until read returns -1, then decodes all the bytes at once as UTF-8; any
     * error gives null, and the stream is left open for the caller.
     */
    public static String stringFromStream(InputStream in) {
        try {
            byte[] buf = new byte[20 * 1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            }
            byte[] data = bos.toByteArray();
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a missing or unreadable file; the stream is closed here after it has been
     * read.
     */
    public static String stringFromFile(String fname) {
        try {
            FileInputStream in = new FileInputStream(fname);
            String s = stringFromStream(in);
            in.close();
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getResString(int resId) {
        Context ctx = App.getGlobalContext();
        // Gives an empty string before the app's global context exists.
        if (ctx == null) {
            return "";
        }
        return ctx.getResources().getString(resId);
    }

    /**
     * Null, empty, non-numeric or out-of-range text gives defValue: "12" gives 12, while "abc" or
     * " 12" gives defValue.
     */
    public static int str2Int(String value, int defValue) {
        try {
            if (TextUtils.isEmpty(value)) {
                return defValue;
            }

            return Integer.valueOf(value);
        } catch (NumberFormatException nfe) {
            return defValue;
        }
    }
}
