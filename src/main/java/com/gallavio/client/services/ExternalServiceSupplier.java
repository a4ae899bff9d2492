/*
 * A ValueSupplier that, on each get, passes its fixed service name to
 * ExternalServiceHandler.echoName and then returns that same name.
 */
package com.gallavio.client.services;

import com.gallavio.functional.ValueSupplier;

public final class ExternalServiceSupplier implements ValueSupplier {

    private final String serviceName;

    public ExternalServiceSupplier(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public final Object get() {
        ExternalServiceHandler.echoName(serviceName);
        return serviceName;
    }
}
