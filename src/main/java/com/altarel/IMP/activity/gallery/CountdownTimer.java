/*
 * Counts down on a Handler by posting a runnable every tick interval, calling onTick with the
 * whole intervals remaining and then onCountdown once time runs out. start posts the first tick
 * immediately, pause drops pending ticks, and resume schedules the next tick after a full
 * interval. doCleanup, which also runs after onCountdown, releases everything, after which pause
 * and resume do nothing.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Handler;

public class CountdownTimer {
    private Handler mHandler;
    private TickHandler mTickHandler;
    private TickRunnable mTickRunnable;

    public CountdownTimer(long timeout, long tickInterval, TickHandler tickHandler) {
        mTickHandler = tickHandler;
        // Handler() binds to the constructing thread's Looper, so ticks run on that thread.
        mHandler = new Handler();
        mTickRunnable = new TickRunnable(timeout, tickInterval);
    }

    public void doCleanup() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mTickHandler = null;
            mTickRunnable = null;
        }
    }

    public void pause() {
        if (mTickRunnable != null) {
            mTickRunnable.pause();
        }
    }

    public void resume() {
        if (mTickRunnable != null) {
            mTickRunnable.resume();
        }
    }

    public void start() {
        mHandler.post(mTickRunnable);
    }

    private class TickRunnable implements Runnable {
        private long mTickInterval;
        private long mTimeOut;

        public TickRunnable(long timeout, long tickInterval) {
            mTimeOut = timeout;
            mTickInterval = tickInterval;
        }

        public void pause() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        public void resume() {
            if (mHandler != null) {
                mHandler.postDelayed(this, mTickInterval);
            }
        }

        @Override
        public void run() {
            // Integer division, so tickInterval must be non-zero. E.g. timeout 3000 and interval
            // 1000 give onTick(3), (2) and (1) an interval apart, then onCountdown on the fourth
            // run.
            long ticks = mTimeOut / mTickInterval;
            mTimeOut = Math.max(0L, mTimeOut - mTickInterval);
            if (ticks != 0L) {
                mTickHandler.onTick(ticks);
                mHandler.postDelayed(this, mTickInterval);
            } else {
                mTickHandler.onCountdown();
                doCleanup();
            }
        }
    }

    interface TickHandler {
        void onCountdown();

        void onTick(long ticks);
    }
}
