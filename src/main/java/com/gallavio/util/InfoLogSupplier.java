package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Supplier that logs its text through {@link AppLogger#info(String)} and returns it
 *
 */
public final class InfoLogSupplier implements ValueSupplier {

    private final String text;

    public InfoLogSupplier(String text) {
        this.text = text;
    }

    /**
     * Logs on every call, so a lazily evaluated supplier logs only when its value is requested.
     */
    @Override
    public final Object get() {
        AppLogger.info(text);
        return text;
    }
}
