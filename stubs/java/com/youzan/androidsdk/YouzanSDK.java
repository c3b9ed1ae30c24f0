// Stand-in for the Youzan shop SDK (com.youzan.androidsdk.YouzanSDK): the shop service is not
// rebuilt; init records the client ID.
package com.youzan.androidsdk;

import android.content.Context;

import com.youzan.androidsdkx5.YouZanSDKX5Adapter;

public class YouzanSDK {
    static String sClientId;

    public static void init(Context context, String clientId, String appKey, YouZanSDKX5Adapter adapter) {
        sClientId = clientId;
    }
}
