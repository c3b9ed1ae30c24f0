// Stand-in for JPush (cn.jpush.android.api.JPushInterface). The push service is not rebuilt: this
// device is never registered, so the registration ID is empty, and nothing is sent from here. A
// push reaches the app as the service delivers it: a broadcast to the app's receiver with the
// actions and extras named below.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return "";
    }
}
