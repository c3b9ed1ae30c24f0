/*
 * Reads typed values from a JSONObject with fallbacks, and strips a leading byte order mark from
 * text. Each getter first checks has(key), and most read the value through getString, so a JSON
 * null, whose string form is "null", is handled like an empty string and replaced by the default.
 * Numbers default to 0, strings to "", booleans to false and array text to "[]".
 */
package com.tellaro.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegHelper {
    /**
     * Null or empty input comes back unchanged, and only a single leading U+FEFF is removed.
     */
    public static final String removeBOM(String SourceValue) {
        if (TextUtils.isEmpty(SourceValue))
            return SourceValue;
        String ptnStr = "\ufeff";
        // The startsWith check makes replaceFirst remove only a leading mark; a mark later in the
        // text is left alone.
        if (SourceValue.startsWith(ptnStr))
            return SourceValue.replaceFirst(ptnStr, "");
        return SourceValue;
    }

    /**
     * A missing key gives false, and a value that is neither a boolean nor the text true or false
     * makes getBoolean throw JSONException.
     */
    public static boolean getJSONBoolean(JSONObject jSON, String index)
            throws JSONException {
        boolean nowBool;
        if (jSON.has(index)) {
            nowBool = jSON.getBoolean(index);
        } else {
            nowBool = false;
        }
        return nowBool;
    }


    /**
     * The string form is parsed with Double.valueOf, so non-numeric text throws
     * NumberFormatException instead of JSONException.
     */
    public static double getJSONDouble(JSONObject jSON, String index)
            throws JSONException {
        double nowDou;
        if (jSON.has(index)) {
            if (jSON.getString(index).equals("")) {
                nowDou = 0;
            } else if (jSON.getString(index).equals("null")) {
                nowDou = 0;
            } else {
                nowDou = Double.valueOf(jSON.getString(index));
            }
        } else {
            nowDou = 0;
        }
        return nowDou;
    }

    public static float getJSONFloat(JSONObject jSON, String index)
            throws JSONException {
        float nowFloat;
        if (jSON.has(index)) {
            if (jSON.getString(index).equals("")) {
                nowFloat = 0f;
            } else if (jSON.getString(index).equals("null")) {
                nowFloat = 0f;
            } else {
                nowFloat = Float.valueOf(jSON.getString(index));
            }
        } else {
            nowFloat = 0f;
        }
        return nowFloat;
    }

    /**
     * Same lookup as the three-argument form, with 0 as the fallback.
     */
    public static int getJSONInt(JSONObject jSON, String index)
            throws JSONException {
        return getJSONInt(jSON, index, 0);
    }

    /**
     * Example: "" or a null value gives the fallback, "12" gives 12 by string coercion, and 3.7
     * gives 3 because getInt truncates.
     */
    public static int getJSONInt(JSONObject jSON, String index, int value)
            throws JSONException {
        int nowInt;
        if (jSON.has(index)) {
            if (jSON.getString(index).equals("")) {
                nowInt = value;
            } else if (jSON.getString(index).equals("null")) {
                nowInt = value;
            } else {
                nowInt = jSON.getInt(index);
            }
        } else {
            nowInt = value;
        }
        return nowInt;
    }

    public static long getJSONLong(JSONObject jSON, String index)
            throws JSONException {
        long nowLong;
        if (jSON.has(index)) {
            if (jSON.getString(index).equals("")) {
                nowLong = 0;
            } else if (jSON.getString(index).equals("null")) {
                nowLong = 0;
            } else {
                nowLong = jSON.getLong(index);
            }
        } else {
            nowLong = 0;
        }
        return nowLong;
    }

    /**
     * A literal "null" string and a JSON null both come back as "".
     */
    public static String getJSONString(JSONObject jSON, String index)
            throws JSONException {
        String nowStr;
        if (jSON.has(index)) {
            nowStr = jSON.getString(index);
            if (nowStr.equals("null")) {
                nowStr = "";
            }
        } else {
            nowStr = "";
        }
        return nowStr;
    }

    /**
     * Only the string form is tested, so {"a":[]} gives false and {"a":[1]} gives true.
     */
    public static boolean getJSONObjectText(JSONObject jSON, String index)
            throws JSONException {
        boolean nowStr;
        if (jSON.has(index)) {
            String test = jSON.getString(index);
            if (test.equals("null")) {
                nowStr = false;
            } else if (test.equals("")) {
                nowStr = false;
            } else if (test.equals("[]")) {
                nowStr = false;
            } else if (test.equals("{}")) {
                nowStr = false;
            } else {
                nowStr = true;
            }
        } else {
            nowStr = false;
        }
        return nowStr;
    }

    /**
     * Returns array text for later parsing; any other text, even one that is not an array, comes
     * back unchanged.
     */
    public static String getJSONArrayText(JSONObject jSON, String index)
            throws JSONException {
        String nowStr;
        if (jSON.has(index)) {
            String test = jSON.getString(index);
            if (test.equals("")) {
                nowStr = "[]";
            } else if (test.equals("null")) {
                nowStr = "[]";
            } else if (test.equals("{}")) {
                nowStr = "[]";
            } else {
                nowStr = test;
            }
        } else {
            nowStr = "[]";
        }
        return nowStr;
    }
}
