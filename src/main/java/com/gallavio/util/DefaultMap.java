/*
 * A HashMap whose get falls back to a supplied default for absent keys.
 */
package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

import java.util.HashMap;

public class DefaultMap<U, V> extends HashMap<U, V> {
    private ValueSupplier<V> defaultSupplier;

    public DefaultMap(ValueSupplier<V> defaultSupplier) {
        this.defaultSupplier = defaultSupplier;
    }

    @Override
    public V get(Object k) {
        // A missing key gets a fresh supplier value that is not stored in the map, while a key
        // mapped to null still returns null.
        return this.containsKey(k) ? super.get(k) : this.defaultSupplier.get();
    }

    @Override
    public V put(U key, V value) {
        return super.put(key, value);
    }
}
