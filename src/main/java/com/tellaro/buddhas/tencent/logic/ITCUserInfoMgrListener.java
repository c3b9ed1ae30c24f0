/*
 * Callback pair reporting results of querying and setting user info.
 */
package com.tellaro.buddhas.tencent.logic;

public interface ITCUserInfoMgrListener {
    void OnQueryUserInfo(int ret, String descr);
    void OnSetUserInfo(int ret, String descr);
}
