package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Raw ValueSupplier that returns the error message unchanged when the logger asks for it.
 */
public final class LazyThrowableErrorMessage implements ValueSupplier {
    private final String message;

    public LazyThrowableErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.unchanged(this.message);
    }
}
