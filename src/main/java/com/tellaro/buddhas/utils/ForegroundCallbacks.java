package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tellaro.common.LogUtils;

/**
 * Follows whether any of the app's activities is in the foreground. The app counts as in the
 * background only when no activity resumes within CHECK_DELAY of the last pause, so moving
 * between the app's own pages does not count.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ForegroundCallbacks";
    private static final long CHECK_DELAY = 500;
    private static ForegroundCallbacks instance;

    private boolean foreground = false;
    private boolean paused = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable check;

    /**
     * Registers the callbacks with the application the first time; later calls return the same
     * instance.
     */
    public static ForegroundCallbacks get(Application application) {
        if (instance == null) {
            instance = new ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (wasBackground) {
            LogUtils.i(TAG, "went foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    LogUtils.i(TAG, "went background");
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
