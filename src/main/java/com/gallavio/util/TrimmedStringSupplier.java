package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Supplies the given string after passing it to the logger.
 */
public final class TrimmedStringSupplier implements ValueSupplier<String> {

    private final String value;

    /**
     * Constructor
     * 
     * @param value - the string
     */
    public TrimmedStringSupplier(String value) {
        this.value = value;
    }

    /**
     * The value of the string.
     * @return the string value
     */
    @Override
    public final String get() {
        // Logged on every call, then returned unchanged.
        AppLogger.trace(value);
        return value;
    }
}
