/*
 * Keeps a single validation key in a KeyValueStore named "sapistore", reached through a lazily
 * created singleton. Reads, writes and clears all synchronize on the store object.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.storage.KeyValueStore;

public class SapiValidationStore {

    private static SapiValidationStore instance;
    private final KeyValueStore store;

    private SapiValidationStore() {
        store = new KeyValueStore("sapistore", true);
    }

    /**
     * Synchronized so that concurrent first calls create at most one instance.
     */
    public synchronized static SapiValidationStore getInstance() {
        if (instance == null) {
            instance = new SapiValidationStore();
        }
        return instance;
    }

    public void storeValidationKey(String key) {
        synchronized (store) {
            store.put("VALIDATION_KEY", key);
        }
    }

    /**
     * Clears the whole store, not only the VALIDATION_KEY entry.
     */
    public void clearValidationKey() {
        synchronized (store) {
            store.clear();
        }
    }

    public String getValidationKey() {
        synchronized (store) {
            return store.get("VALIDATION_KEY");
        }
    }
}
