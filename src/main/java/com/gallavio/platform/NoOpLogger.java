/*
 * Takes a log message and discards it; calling log has no effect.
 */
package com.gallavio.platform;

public final class NoOpLogger {
    public static void log(String message) {
        // do nothing
    }
}
