/*
 * Supplies a fixed string, and each get call first asks AndroidDebugToolController.storagesOption
 * to select that value.
 */
package com.gallavio.android.controller;

import com.gallavio.functional.ValueSupplier;

/**
 * Deferred String {@link ValueSupplier}.
 */
public final class DeferredStringSupplier implements ValueSupplier {
    
    private final String value;
    
    public DeferredStringSupplier(String value) {
        this.value = value;
    }
    
    @Override
    public final Object get() {
        AndroidDebugToolController.storagesOption.selectStorage(value);
        return value;
    }
}
