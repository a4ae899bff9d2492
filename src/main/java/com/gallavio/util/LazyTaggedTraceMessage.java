package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

/**
 * Raw ValueSupplier that returns the trace message unchanged when the logger asks for it.
 */
public final class LazyTaggedTraceMessage implements ValueSupplier {
    private final String message;

    public LazyTaggedTraceMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.echo(this.message);
    }
}
