package com.tellaro.buddhas;

import android.content.Context;

import com.tellaro.api.EasyHttp;
import com.tellaro.buddhas.api.HttpSignInterceptor;
import com.tellaro.buddhas.api.HttpTokenInterceptor;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.tencent.logic.TCIMInitMgr;
import com.tellaro.buddhas.tools.DeviceUuidFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import cn.jpush.android.api.JPushInterface;

/**
 * Sets up the network layer and the outside SDKs (Umeng, JPush, Tencent IM). These start only
 * after the user has agreed to the privacy terms: App.onCreate calls initSDKConfig on every start
 * but the first, and the first start's agreement calls setPrivacy.
 */
public class SDKInitConfig {

    private static final SDKInitConfig instance = new SDKInitConfig();

    private boolean initialized = false;
    private String deviceUuid;

    public static SDKInitConfig getInstance() {
        return instance;
    }

    /**
     * Runs once per process; later calls do nothing.
     */
    public synchronized void initSDKConfig() {
        if (initialized) {
            return;
        }
        initialized = true;
        Context context = App.getApplication();

        // 网络请求: 签名和时间戳, 令牌过期时重发
        EasyHttp.getInstance()
                .setBaseUrl(AppConstants.getHttpBaseUrl())
                .setConnectTimeout(30000)
                .setReadTimeout(40000)
                .addInterceptor(new HttpSignInterceptor().timeStamp(true).sign(App.isSign).accessToken(false))
                .addInterceptor(new HttpTokenInterceptor());

        // 友盟统计与第三方登录分享
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", App.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        // 极光推送
        JPushInterface.init(context);

        // 腾讯云通信
        TCIMInitMgr.getInstance().initSDK(context);
    }

    /**
     * Tells Umeng the user's answer to the privacy terms; agreeing starts the SDKs.
     */
    public void setPrivacy(Context context, boolean agreed) {
        UMConfigure.submitPolicyGrantResult(context, agreed);
        if (agreed) {
            initSDKConfig();
        }
    }

    /**
     * This installation's id, sent with every request as "uuid".
     */
    public synchronized String getDeviceUuid() {
        if (deviceUuid == null) {
            deviceUuid = new DeviceUuidFactory(App.getApplication()).getDeviceUuid();
        }
        return deviceUuid;
    }
}
