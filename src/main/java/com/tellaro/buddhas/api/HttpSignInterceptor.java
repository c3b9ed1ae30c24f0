/*
 * Adds a timestamp, the current access token and a request signature to the outgoing parameters,
 * each only when its flag from BaseDynamicInterceptor is on.
 */
package com.tellaro.buddhas.api;

import com.tellaro.api.TokenManager;
import com.tellaro.api.interceptor.BaseDynamicInterceptor;
import com.tellaro.api.utils.HttpLog;
import com.tellaro.api.utils.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HttpSignInterceptor extends BaseDynamicInterceptor<HttpSignInterceptor> {
    @Override
    public TreeMap<String, String> dynamic(TreeMap<String, String> treeMap) {

        if (isTimeStamp()) {
            treeMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        }

        if (isAccessToken()) {
            treeMap.put("accessToken", TokenManager.getInstance().getAuthModel().getAccessToken());
        }

        // Signed last, so the timestamp and token are covered by the signature and the sign key
        // itself is not.
        if (isSign()) {
            treeMap.put("sign", sign(treeMap));
        }

        return treeMap;
    }

    /**
     * Builds "POST" + the request URL + each key=value& in the TreeMap's sorted key order. For
     * example, params b=2 and a=1 give POST<url>a=1&b=2&. The string is then URL-decoded and
     * passed to HttpMD5.encode, whose result is returned.
     */
    private String sign(TreeMap<String, String> paramsMaps) {
        String params = getHttpUrl().url().toString();

        StringBuilder paramsBuilder = new StringBuilder("POST");
        paramsBuilder.append(params);

        Set<Map.Entry<String, String>> sets = paramsMaps.entrySet();
        for (Map.Entry<String, String> entry : sets) {
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        params = paramsBuilder.toString();
        // If UTF-8 decoding throws, the undecoded string is signed instead.
        try {
            params = URLDecoder.decode(params, HttpUtil.UTF8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpLog.i(params);
        return HttpMD5.encode(params);
    }
}
