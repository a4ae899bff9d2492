package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Raw ValueSupplier that returns the debug message unchanged when the logger asks for it.
 */
public final class LazyTaggedDebugMessage implements ValueSupplier {
    private final String message;

    public LazyTaggedDebugMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.asIs(this.message);
    }
}
