/*
 * Single-method callback that receives an integer result code and a message string.
 */
package com.tellaro.buddhas.tencent.im.callback;

public interface CommonCallback {
    void onCallback(int code, String msg);
}
