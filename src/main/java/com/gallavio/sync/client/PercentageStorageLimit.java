package com.gallavio.sync.client;

/**
 * Keeps a share of the storage free: a file may be written only if, after it, at least the given
 * percentage of the total space stays available.
 */
public class PercentageStorageLimit implements StorageLimit {

    private final int percentage;

    public PercentageStorageLimit(int percentage) {
        this.percentage = percentage;
    }

    @Override
    public void checkSpace(long size, String path, long totalSpace, long availableSpace, long usedSpace)
            throws StorageLimitException {
        long leftAfterWrite = availableSpace - size;
        if (leftAfterWrite < 0 || leftAfterWrite * 100 < totalSpace * percentage) {
            throw new StorageLimitException(size, this);
        }
    }

    @Override
    public String toString() {
        return "keep " + percentage + "% of the storage free";
    }
}
