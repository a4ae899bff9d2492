/*
 * Holds one key string. Each apply casts its argument to Integer, passes the key and that number
 * to IndexedKeyHandler, and returns the key unchanged.
 */
package com.gallavio.android.activities;

import com.gallavio.functional.SerializableFunction;

import java.io.Serializable;

public final class PathArgumentFunction implements SerializableFunction, Serializable {
    private final String key;

    public PathArgumentFunction(String key) {
        this.key = key;
    }

    @Override
    public final Object apply(Object o) {
        String key = this.key;
        IndexedKeyHandler.access$6900(key, (Integer) o);
        return key;
    }
}
