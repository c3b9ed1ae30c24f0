/*
 * Sets up the Tencent IM SDK through one shared instance and reacts to its connection events.
 * initSDK registers the SDK listener, initializes the SDK with the app ID and config, and only on
 * success hands the context to TCLoginMgr. Of the listener's callbacks, only two do work: a
 * kick-offline sends a local "EXIT_APP" broadcast through the saved context, and an expired
 * UserSig passes the app's current user data back to TCLoginMgr. unInitSDK detaches the listener
 * and shuts the SDK down.
 */
package com.tellaro.buddhas.tencent.logic;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.tencent.base.TCConstants;
import com.tencent.imsdk.v2.V2TIMLogListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMUserStatus;

import java.util.List;

public class TCIMInitMgr {

    private static String TAG = TCIMInitMgr.class.getSimpleName() ;

    /**
     * Becomes true only when the SDK's initSDK reports success, and it makes later initSDK calls
     * return at once.
     */
    private boolean isSDKInit= false;
    /**
     * Kept so the kick-offline callback can send its broadcast; while it is null, that broadcast
     * is skipped.
     */
    private Context mContext = null;

    /**
     * 单例模式
     */
    private static class TCIMInitHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance is built then
         * and only once.
         */
        private static final TCIMInitMgr imInstance = new TCIMInitMgr();
    }

    /**
     * 获取单例
     */
    public static TCIMInitMgr getInstance() {
        return TCIMInitHolder.imInstance;
    }

    /**
     * 初始化SDK
     */
    public void initSDK(Context context) {
        // Repeat calls after a successful init do nothing, so the context and listener from that call
        // stay in place.
        if(isSDKInit)
            return ;

        mContext = context;
        V2TIMSDKConfig config = new V2TIMSDKConfig();
        config.setLogLevel(4);
        config.setLogListener(new V2TIMLogListener() {
            @Override
            public void onLog(int logLevel, String logContent) {
                super.onLog(logLevel, logContent);
            }
        });
        // The listener is added before init so it is in place from the start; if init fails it is
        // removed again, so a retry does not add it twice.
        V2TIMManager.getInstance().addIMSDKListener(imSdkListener);
        // mContext stays set even when this init fails.
        isSDKInit = V2TIMManager.getInstance().initSDK(context, TCConstants.IMSDK_APPID, config);
        if(!isSDKInit) {
            V2TIMManager.getInstance().removeIMSDKListener(imSdkListener);
            return ;
        }

        //登录登出SDK
        TCLoginMgr.getInstance().init(context) ;

        isSDKInit = true;
    }


    private final V2TIMSDKListener imSdkListener = new V2TIMSDKListener() {

        /**
         * im连接中
         */
        @Override
        public void onConnecting() {
            super.onConnecting();
        }

        /**
         * im连接成功
         */
        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
        }

        /**
         * im连接失败
         * @param code
         * @param error
         */
        @Override
        public void onConnectFailed(int code, String error) {
            super.onConnectFailed(code, error);
        }

        /**
         * 当前用户账号被踢下线
         */
        @Override
        public void onKickedOffline() {
            super.onKickedOffline();
            if(mContext != null){
                // A local broadcast reaches only receivers registered in this app for the
                // "EXIT_APP" action.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("EXIT_APP"));
            }
        }

        /**
         * 票据过期，请更新 UserSig
         */
        @Override
        public void onUserSigExpired() {
            super.onUserSigExpired();
            // The app's stored user data is passed back to TCLoginMgr after the ticket expires.
            TCLoginMgr.getInstance().setLoginUser(App.getApplication().getUserData());
        }

        /**
         * 当前用户资料更新
         * @param info
         */
        @Override
        public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
            super.onSelfInfoUpdated(info);
        }

        /**
         * 用户状态变更
         * @param statusList
         */
        @Override
        public void onUserStatusChanged(List<V2TIMUserStatus> statusList) {
            super.onUserStatusChanged(statusList);
        }
    };


    public void unInitSDK() {
        // The listener is removed before shutdown, so no callbacks reach it during or after
        // unInitSDK.
        V2TIMManager.getInstance().removeIMSDKListener(imSdkListener);
        V2TIMManager.getInstance().unInitSDK();


    }
}
