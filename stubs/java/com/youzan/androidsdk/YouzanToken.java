// Stand-in for the Youzan login token (com.youzan.androidsdk.YouzanToken): read from the JSON the
// app's server returns.
package com.youzan.androidsdk;

import org.json.JSONObject;

public class YouzanToken {
    private final String cookieKey;
    private final String cookieValue;

    public YouzanToken(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        JSONObject src = data != null ? data : json;
        cookieKey = src.optString("cookie_key");
        cookieValue = src.optString("cookie_value");
    }

    public String getCookieKey() {
        return cookieKey;
    }

    public String getCookieValue() {
        return cookieValue;
    }
}
