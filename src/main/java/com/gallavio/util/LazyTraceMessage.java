/*
 * Raw ValueSupplier holding trace text fixed at construction. get returns it unchanged through
 * AppLogger.echoTraceMessage.
 */
package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

public final class LazyTraceMessage implements ValueSupplier {
    private final String message;

    public LazyTraceMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.echoTraceMessage(this.message);
    }
}
