package com.gallavio.platform;

/**
 * The file system of the device: its storages and their space, under the names the callers use
 * besides those of {@link KeyValueStore}.
 */
public interface FileSystem extends KeyValueStore {

    /** Whether the external storage is mounted and can be read and written. */
    boolean isMounted();

    boolean isMemoryCardPresent();

    boolean isSdCardAvailable();

    /** Whether both paths are on the same storage, so a file moves between them by renaming. */
    boolean isSameStorage(String path, String otherPath);

    boolean areOnSameStorage(String path, String otherPath);

    /** The root of the external storage. */
    String getDefaultPath();
}
