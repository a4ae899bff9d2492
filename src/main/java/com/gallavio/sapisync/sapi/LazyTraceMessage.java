/*
 * Holds a message string and returns it, passed through SapiLogger.traceMessage, whenever get is
 * called as a deferred log message supplier.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.functional.ValueSupplier;

public final class LazyTraceMessage implements ValueSupplier {

    private final String message;

    public LazyTraceMessage(String aMessage) {
        this.message = aMessage;
    }

    @Override
    public final Object get() {
        String local = message;
        SapiLogger.traceMessage(local);
        return local;
    }

}
