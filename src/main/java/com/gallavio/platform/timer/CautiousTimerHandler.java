/*
 * Lazily created singleton TimerHandler. Its constructor creates an unreferenced Handler, so the
 * first getInstance call needs a thread with a Looper.
 */
package com.gallavio.platform.timer;

import android.os.Handler;

import com.gallavio.util.AppLogger;

public class CautiousTimerHandler extends TimerHandler {

    private static CautiousTimerHandler instance;

    private CautiousTimerHandler() {
        new Handler();
        AppLogger.trace("CautiousTimerHandler", "Created handler");
    }

    public static synchronized CautiousTimerHandler getInstance() {
        if (instance == null) {
            instance = new CautiousTimerHandler();
        }
        return instance;
    }

}
