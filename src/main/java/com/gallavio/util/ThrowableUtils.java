package com.gallavio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for logging throwables.
 */
public class ThrowableUtils {

    /**
     * @return the stack trace of the throwable, as printStackTrace writes it
     */
    public static String toStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
