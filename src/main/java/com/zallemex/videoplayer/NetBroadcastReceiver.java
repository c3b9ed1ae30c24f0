/*
 * Watches connectivity changes and sends App.MESSAGE_NET_BROADCAST with netWorkState false only
 * when Wi-Fi goes from connected to not connected. Repeats are suppressed until Wi-Fi returns.
 */
package com.zallemex.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tellaro.buddhas.App;

public class NetBroadcastReceiver extends BroadcastReceiver {
    /**
     * Last Wi-Fi state seen by this receiver instance; it starts true, so the first non-Wi-Fi
     * event also triggers the broadcast.
     */
    private boolean isWifi = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean b = JCUtils.isWifiConnected(context);
            if(b==false && isWifi==true){
                isWifi = b;
                Intent myIntent = new Intent();
                myIntent.putExtra("netWorkState", b);
                myIntent.setAction(App.MESSAGE_NET_BROADCAST);
                context.sendBroadcast(myIntent);
            }else if(b == true){
                isWifi = b;
            }
        }
    }
}
