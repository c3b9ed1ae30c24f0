// Stand-in for JPush (cn.jpush.android.api.JPushInterface). The push service is not rebuilt: this
// device is never registered, so the registration ID is empty.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
