package com.tellaro.api.body;

import android.os.Handler;
import android.os.Looper;

/**
 * Progress of a request body being sent, handed on to the UI thread.
 */
public abstract class UIProgressResponseCallBack {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called on the thread that writes the body.
     */
    public void onResponseProgress(final long bytesWritten, final long contentLength, final boolean done) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUIResponseProgress(bytesWritten, contentLength, done);
            }
        });
    }

    public abstract void onUIResponseProgress(long bytesWritten, long contentLength, boolean done);
}
