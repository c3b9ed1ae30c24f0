package com.tellaro.buddhas.tencent.logic;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Rate limiter for likes and flares: after init(count, seconds), canTrigger() allows at most count
 * triggers within any span of that many seconds.
 */
public class TCFrequeControl {

    private int mCounts = 1;
    private long mPeriodMillis = 1000;
    private final ArrayDeque<Long> mTriggers = new ArrayDeque<>();

    public void init(int counts, int seconds) {
        mCounts = counts;
        mPeriodMillis = seconds * 1000L;
        mTriggers.clear();
    }

    /**
     * True, and counted, when fewer than count triggers fell within the last period.
     */
    public synchronized boolean canTrigger() {
        long now = SystemClock.elapsedRealtime();
        while (!mTriggers.isEmpty() && now - mTriggers.peekFirst() >= mPeriodMillis) {
            mTriggers.pollFirst();
        }
        if (mTriggers.size() >= mCounts) {
            return false;
        }
        mTriggers.addLast(now);
        return true;
    }
}
