package com.tellaro.api.model;

import java.util.LinkedHashMap;

/**
 * Form fields of a request, in the order they were put.
 */
public class HttpParams {

    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParamsMap.put(key, value);
    }
}
