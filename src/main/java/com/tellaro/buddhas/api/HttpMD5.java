package com.tellaro.buddhas.api;

import com.tellaro.api.encrypt.MD5;

/**
 * The MD5 hex that request signs are made of.
 */
public class HttpMD5 {

    public static String encode(String text) {
        return MD5.GetMD5Code(text);
    }
}
