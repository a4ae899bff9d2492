package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Supplier that logs its text through {@link AppLogger#debug(String)} and returns it
 *
 */
public final class DebugLogSupplier implements ValueSupplier {

    private final String text;

    public DebugLogSupplier(String text) {
        this.text = text;
    }

    /**
     * Logs on every call, so a lazily evaluated supplier logs only when its value is requested.
     */
    @Override
    public final Object get() {
        AppLogger.debug(text);
        return text;
    }
}
