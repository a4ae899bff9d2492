/*
 * Raw ValueSupplier holding error text fixed at construction. get returns it unchanged through
 * AppLogger.echoErrorMessage.
 */
package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

public final class LazyErrorMessage implements ValueSupplier {
    private final String message;

    public LazyErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public final Object get() {
        return AppLogger.echoErrorMessage(this.message);
    }
}
