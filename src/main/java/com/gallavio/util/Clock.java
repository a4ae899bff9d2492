/*
 * Gives wall-clock milliseconds; getInstance returns a new Clock every call.
 */
package com.gallavio.util;

public class Clock {
    private Clock() {
    }

    public static Clock getInstance() {
        return new Clock();
    }

    public long getTimeMillis() {
        return System.currentTimeMillis();
    }
}
