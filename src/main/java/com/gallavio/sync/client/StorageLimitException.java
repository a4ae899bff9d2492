package com.gallavio.sync.client;

/**
 * A file cannot be written because the storage limit would be passed.
 */
public class StorageLimitException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageLimitException(long itemSize, StorageLimit limit) {
        super("Cannot store " + itemSize + " bytes: " + limit);
    }
}
