package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.tellaro.buddhas.App;

/**
 * Short toasts. Without an activity the application context is used, so a toast can be shown
 * from code that holds no context.
 */
public class ToastUtils {

    public static void showShort(String message) {
        show(App.getGlobalContext(), message);
    }

    public static void showShort(int resId) {
        Context context = App.getGlobalContext();
        if (context != null) {
            show(context, context.getString(resId));
        }
    }

    public static void showShort(Activity activity, String message) {
        show(activity, message);
    }

    private static void show(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
