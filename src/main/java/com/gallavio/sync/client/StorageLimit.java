package com.gallavio.sync.client;

/**
 * Decides whether a file of a given size may still be written to a storage.
 */
public interface StorageLimit {

    /**
     * Throws StorageLimitException when writing size more bytes to the storage of the given path
     * would pass the limit.
     *
     * @param totalSpace     the size of that storage in bytes
     * @param availableSpace the bytes still free on it
     * @param usedSpace      the bytes already used on it
     */
    void checkSpace(long size, String path, long totalSpace, long availableSpace, long usedSpace)
            throws StorageLimitException;
}
