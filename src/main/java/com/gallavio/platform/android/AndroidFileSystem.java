/*
 * Maps each FileSystem query onto a method inherited from AndroidFileSystemInfo: the three mount
 * and card checks share one writable-storage check, the two same-storage queries share one
 * comparison, and the default path is whatever getDeviceName returns.
 */
package com.gallavio.platform.android;

import android.content.Context;

import com.gallavio.platform.FileSystem;

/**
 * The Android file system: the storage information of {@link AndroidFileSystemInfo} under the
 * names of {@link FileSystem}.
 */
public class AndroidFileSystem extends AndroidFileSystemInfo implements FileSystem {

    public AndroidFileSystem(Context context) {
        super(context);
    }

    @Override
    public boolean isMounted() {
        // isMemoryCardPresent and isSdCardAvailable return this same check, so the three answers
        // can never differ.
        return isExternalStorageWritable();
    }

    @Override
    public boolean isMemoryCardPresent() {
        return isExternalStorageWritable();
    }

    @Override
    public boolean isSdCardAvailable() {
        return isExternalStorageWritable();
    }

    @Override
    public boolean isSameStorage(String path, String otherPath) {
        return isOnSameStorage(path, otherPath);
    }

    @Override
    public boolean areOnSameStorage(String path, String otherPath) {
        return isOnSameStorage(path, otherPath);
    }

    @Override
    public String getDefaultPath() {
        return getDeviceName();
    }
}
