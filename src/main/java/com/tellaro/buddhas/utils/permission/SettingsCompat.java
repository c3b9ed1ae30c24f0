package com.tellaro.buddhas.utils.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay (floating window) permission that the desktop music player needs.
 */
public class SettingsCompat {
    /**
     * The request code the pages check in onActivityResult after the settings screen returns.
     */
    public static final int REQUEST_OVERLAY = 1010;

    /**
     * Before Android 6.0 the permission is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system screen where the user allows this app to draw over others; the result
     * comes back to the activity with request code 1010. False when no such screen can be
     * opened.
     */
    public static boolean manageDrawOverlays(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_OVERLAY);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
