/*
 * Holds a message string and returns it, passed through SapiLogger.errorMessage, whenever get is
 * called as a deferred log message supplier.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.functional.ValueSupplier;

public final class LazyErrorMessage implements ValueSupplier {

    private final String message;

    public LazyErrorMessage(String aMessage) {
        this.message = aMessage;
    }

    @Override
    public final Object get() {
        String local = message;
        SapiLogger.errorMessage(local);
        return local;
    }

}
