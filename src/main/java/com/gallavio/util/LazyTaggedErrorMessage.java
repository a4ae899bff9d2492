package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Raw ValueSupplier that returns the error message unchanged when the logger asks for it.
 */
public final class LazyTaggedErrorMessage implements ValueSupplier {
    private final String message;

    public LazyTaggedErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.identity(this.message);
    }
}
