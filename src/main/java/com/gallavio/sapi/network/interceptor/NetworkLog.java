package com.gallavio.sapi.network.interceptor;

import android.util.Log;

/**
 * Static log of the network layer, written to the platform log.
 */
class NetworkLog {

    static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
