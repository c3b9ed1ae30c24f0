package com.tellaro.buddhas.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down on the main thread that can be paused and resumed. onTick reports the time left
 * every interval; onFinish runs once the time left reaches 0. Time spent paused does not count.
 */
public abstract class CustomCountDownTimer {

    private final long millisInFuture;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Time left when the timer was last paused or started.
     */
    private long millisLeft;
    /**
     * Uptime at which the time left runs out, while running.
     */
    private long stopTimeInFuture;
    private boolean running = false;
    private boolean finished = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long left = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                finished = true;
                millisLeft = 0;
                onFinish();
            } else {
                onTick(left);
                handler.postDelayed(this, Math.min(left, interval));
            }
        }
    };

    public CustomCountDownTimer(long millisInFuture, int interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
        this.millisLeft = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts again from the full time.
     */
    public synchronized void start() {
        handler.removeCallbacks(tick);
        finished = false;
        millisLeft = millisInFuture;
        run();
    }

    /**
     * Keeps the time left; resume goes on from there.
     */
    public synchronized void pause() {
        if (!running) return;
        handler.removeCallbacks(tick);
        running = false;
        millisLeft = Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
    }

    /**
     * Does nothing while running, after the end or after cancel.
     */
    public synchronized void resume() {
        if (running || finished) return;
        run();
    }

    public synchronized void cancel() {
        handler.removeCallbacks(tick);
        running = false;
        finished = true;
    }

    private void run() {
        running = true;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
        handler.post(tick);
    }
}
