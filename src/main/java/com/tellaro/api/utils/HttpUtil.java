package com.tellaro.api.utils;

import com.tellaro.api.encrypt.GatewayUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpUtil {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * A reply body {"safejson": text} gives the JSON it carries; any other body is returned as it
     * is.
     */
    public static String openSafeJson(String body) {
        if (body == null || !body.contains("\"safejson\"")) {
            return body;
        }
        try {
            JSONObject json = new JSONObject(body);
            Object safeJson = json.opt("safejson");
            if (json.length() == 1 && safeJson instanceof String) {
                return GatewayUtils.jsonDecrypt((String) safeJson);
            }
        } catch (Exception e) {
            HttpLog.e("safejson reply not readable: " + e);
        }
        return body;
    }
}
