// Stand-in for the Umeng common SDK setup (com.umeng.commonsdk.UMConfigure): the Umeng services are
// not rebuilt; init and the privacy grant are accepted.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
    }
}
