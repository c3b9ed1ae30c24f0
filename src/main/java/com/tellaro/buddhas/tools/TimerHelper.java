package com.tellaro.buddhas.tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs TimerProcessor.process on a background timer thread, first after delay ms and then every
 * period ms, until stopTimer. process must post view changes to the main thread itself.
 */
public class TimerHelper {

    public interface TimerProcessor {
        void process();
    }

    private final int delay;
    private final int period;
    private final TimerProcessor processor;
    private Timer timer;

    public TimerHelper(int delay, int period, TimerProcessor processor) {
        this.delay = delay;
        this.period = period;
        this.processor = processor;
    }

    /**
     * A second start while running does nothing.
     */
    public synchronized void startTimer() {
        if (timer != null) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                processor.process();
            }
        }, delay, period);
    }

    /**
     * Safe to call before startTimer or twice; a later startTimer starts afresh.
     */
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
