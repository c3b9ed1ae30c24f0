package com.tellaro.buddhas.object;

import com.tellaro.api.encrypt.MD5;

public class Encryptor {

    /**
     * 32 lower-case hex digits, e.g. to name a crash report by its content.
     */
    public static String md5(String text) {
        return MD5.GetMD5Code(text);
    }
}
