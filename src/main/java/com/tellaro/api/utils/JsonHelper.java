/*
 * Static helpers for reading fields from org.json objects, where a missing key, an empty string or
 * a value whose string form is "null" becomes a default such as 0, false, "" or "[]". No state is
 * shared, so the methods can be called in any order. removeBOM strips a leading byte-order mark,
 * and jsonToList turns JSON array text into typed objects with Gson.
 */
package com.tellaro.api.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static final String removeBOM(String data) {

        // A null or empty input is returned unchanged, so callers may receive null back.
        if (TextUtils.isEmpty(data)) {

            return data;
        }

        if (data.startsWith("\ufeff")) {

            // Only one leading U+FEFF is removed; a second mark would remain.
            return data.substring(1);

        } else {

            return data;
        }

    }

    public static boolean getJSONBoolean(JSONObject obj, String key) throws JSONException {

        // A missing key gives false, but a present value that is not a boolean or "true"/"false"
        // text still throws JSONException.
        if (obj.has(key)) {

            return obj.getBoolean(key);

        } else {

            return false;
        }
    }

    public static double getJSONDouble(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            // The value is read as text first, so "" and "null" map to 0 before any parsing is
            // attempted.
            if (obj.getString(key).equals("")) {

                return 0;

            } else if (obj.getString(key).equals("null")) {

                return 0;

            } else {

                // Text that is not numeric, such as "abc", makes Double.valueOf throw
                // NumberFormatException, which is not a JSONException.
                return Double.valueOf(obj.getString(key));
            }

        } else {

            return 0;
        }
    }

    public static float getJSONFloat(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            if (obj.getString(key).equals("")) {

                return 0;

            }else if (obj.getString(key).equals("null")) {

                return 0;

            } else {

                return Float.valueOf(obj.getString(key));
            }

        } else {

            return 0.0f;
        }
    }

    public static int getJSONInt(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            if (obj.getString(key).equals("")) {

                return 0;

            }else if (obj.getString(key).equals("null")) {

                return 0;

            } else {

                // getInt converts numeric text as well, so "12" gives 12.
                return obj.getInt(key);
            }

        } else {

            return 0;
        }
    }

    public static long getJSONLong(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            if (obj.getString(key).equals("")) {

                return 0;

            }else if (obj.getString(key).equals("null")) {

                return 0;

            } else {

                return obj.getLong(key);
            }

        } else {

            return 0;
        }
    }

    public static String getJSONString(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            String value = obj.getString(key);

            return value.equals("null") ? "" : value;

        } else {

            return "";
        }
    }

    /**
     * Tells whether the key holds real content: for example, "{}", "[]", "" or "null" give false,
     * while "{\"a\":1}" gives true.
     */
    public static boolean getJSONObjectText(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            String value = obj.getString(key);

            if (value.equals("null")) {

                return false;

            } else if (value.equals("")) {

                return false;

            } else if (value.equals("[]")) {

                return false;

            } else {

                return !value.equals("{}");
            }

        } else {

            return false;
        }
    }

    public static String getJSONArrayText(JSONObject obj, String key) throws JSONException {

        if (obj.has(key)) {

            String value = obj.getString(key);

            // Empty, null-like and "{}" values all become "[]", so the result can be handed to
            // jsonToList; any other text, such as "[1,2]", passes through as it is.
            value = value.equals("") ? "[]" : value;

            value = value.equals("null") ? "[]" : value;

            value = value.equals("{}") ? "[]" : value;

            return value;

        } else {

            return "[]";
        }
    }

    public static <T> List<T> jsonToList(String json, Class<T> zls) {

        List<T> list = new ArrayList<>();

        // Null or empty text gives an empty list; text that is not a JSON array makes
        // getAsJsonArray throw.
        if (!TextUtils.isEmpty(json)) {

            JsonArray array = new JsonParser().parse(json).getAsJsonArray();

            Gson gson = new Gson();

            for (JsonElement elem : array) {

                // Each element is converted on its own, so an array with two objects gives a list
                // of two instances of zls.
                list.add(gson.fromJson(elem, zls));
            }
        }

        return list;
    }
}
