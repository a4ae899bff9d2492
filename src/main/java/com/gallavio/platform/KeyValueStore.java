/*
 * Declares device and storage queries: device name and version, storage writability and sameness,
 * used and available space, and file timestamps.
 */
package com.gallavio.platform;

public interface KeyValueStore {
    String getDeviceName();

    String getVersion();

    boolean isOnSameStorage(String path, String otherPath);

    boolean isExternalStorageWritable();
    long getUsedSpace(String userId);
    long getLastModified(String pathOnServer);

    long getCreationTime(String pathOnServer);

    long getAvailableBytes(String pathOnServer);
}
