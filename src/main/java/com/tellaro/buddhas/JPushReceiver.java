package com.tellaro.buddhas;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * What JPush delivers to the app. The registration ID is kept for login's devicetoken. A custom
 * message goes to MainActivity's push dialog; its extras name the live room as a push to topage 11
 * does (id: the live room, pageurl: its screen mode). An opened notification is handed to a running
 * MainActivity, or else starts the app with JPush's extras, which LoadingPageActivity forwards.
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        App app = (App) context.getApplicationContext();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            SharedPreferences shared = app.getSharedPreferences(App.APP_SHARENAME, Activity.MODE_PRIVATE);
            shared.edit().putString(App.KEY_JPUSH_TOKENID, bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)).commit();
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            int pusherId = 0;
            int screenMode = 0;
            try {
                JSONObject extras = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA, "{}"));
                pusherId = RegHelper.getJSONInt(extras, "id");
                screenMode = RegHelper.getJSONInt(extras, "pageurl");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent message = new Intent(App.MESSAGE_JPUSH_RECEIVE);
            message.putExtra("message", bundle.getString(JPushInterface.EXTRA_MESSAGE));
            message.putExtra("PUSHER_ID", pusherId);
            message.putExtra("screen_mode", screenMode);
            context.sendBroadcast(message);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            if (app.getAppRuningView()) {
                Intent opened = new Intent(App.MESSAGE_JPUSH_NOTIFICATION);
                opened.putExtra("bundle", bundle);
                context.sendBroadcast(opened);
            } else {
                Intent start = new Intent(context, LoadingPageActivity.class);
                start.putExtras(bundle);
                start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(start);
            }
        }
    }
}
