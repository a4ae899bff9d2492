package com.gallavio.platform;

/**
 * Only the method set is visible here; no behavior is given.
 */
public interface KeyValueStore {
    String getDeviceName();

    String getVersion();

    boolean setEnabled(String path, String name);

    boolean isOnline();
    long getUsedSpace(String userId);
    long getLastModified(String pathOnServer);

    long getCreationTime(String pathOnServer);

    long getFileSize(String pathOnServer);
}
