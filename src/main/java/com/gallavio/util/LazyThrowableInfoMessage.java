package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Raw ValueSupplier that returns the info message unchanged when the logger asks for it.
 */
public final class LazyThrowableInfoMessage implements ValueSupplier {
    private final String message;

    public LazyThrowableInfoMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.verbatim(this.message);
    }
}
