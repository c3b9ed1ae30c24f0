package com.tellaro.api.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "safejson" encoding of the gateway: a request or reply body {"safejson": text} carries its
 * JSON as text = Base64(AES-128-CBC/PKCS5Padding(UTF-8 JSON)) under the gateway's shared key.
 */
public class GatewayUtils {

    private static final byte[] KEY = "tellaroGwSafeKey".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "tellaroGwSafeIv0".getBytes(StandardCharsets.UTF_8);

    public static String jsonEncryption(String json) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException for text that is not an encoding made by jsonEncryption.
     */
    public static String jsonDecrypt(String safeJson) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(safeJson, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not a safejson text", e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
