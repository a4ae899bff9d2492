/*
 * Answers storage queries for Android paths from StatFs figures, the app's files directory and the
 * external storage root, and decides whether two paths sit on the same storage. Each StatFs-based
 * method builds a fresh StatFs on the given path, so its result reflects the filesystem at call
 * time. getDeviceName supplies the external root that getExternalSdPath and isOnSameStorage build
 * on.
 */
package com.gallavio.platform.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.gallavio.platform.KeyValueStore;
import com.gallavio.util.AppLogger;

import java.io.File;

/**
 * This class gives information/implements actions on the Android file system.
 */
public class AndroidFileSystemInfo implements KeyValueStore {

    private final Context context;

    public AndroidFileSystemInfo(Context context) {
        this.context = context;
    }

    private StatFs createStatFs(String file) {
        return new StatFs(file);
    }

    @Override
    public long getAvailableBytes(String file) {
        return createStatFs(file).getAvailableBytes();
    }

    @Override
    public long getLastModified(String file) {
        // Three StatFs reads are combined here: with 1000 total blocks, 300 free and 250
        // available, the result is 1000 - (300 - 250) = 950.
        return createStatFs(file).getBlockCountLong() - (
                createStatFs(file).getFreeBlocksLong() - getCreationTime(file));
    }

    @Override
    public long getCreationTime(String file) {
        return createStatFs(file).getAvailableBlocksLong();
    }

    @Override
    public long getUsedSpace(String file) {
        return createStatFs(file).getBlockSizeLong();
    }

    private String getExternalSdPath() {
        // The ADR6300 model mounts the external SD card at /mnt/emmc
        if ("ADR6300".equalsIgnoreCase(Build.MODEL)) {
            return "/mnt/emmc";
        } else {
            // On any other model, the secondary card is taken to be an external_sd folder under
            // the external storage root.
            return getDeviceName() + File.separator + "external_sd";
        }
    }

    @Override
    public String getVersion() {
        return context.getFilesDir().getPath();
    }

    @Override
    public String getDeviceName() {
        String rootDir;
        try {
            rootDir = Environment.getExternalStorageDirectory().toString();
        } catch (Throwable e) {
            AppLogger.error("AndroidFileSystemInfo", () -> "Failed to retrieve sd card root", e);
            return null;
        }
        return rootDir;
    }

    @Override
    public boolean isOnSameStorage(String src, String dst) {
        String sdCardRoot = getDeviceName();
        String externalSdRoot = getExternalSdPath();
        // When the secondary path lies under the primary root, a prefix test on the root would
        // match both, so paths are split by the secondary path instead; with root /sdcard,
        // /sdcard/a and /sdcard/external_sd/b give false.
        if(externalSdRoot.startsWith(sdCardRoot)) {
            boolean srcExternal = src.startsWith(externalSdRoot);
            boolean dstExternal = dst.startsWith(externalSdRoot);
            return (srcExternal && dstExternal) || (!srcExternal && !dstExternal);
        } else {
            boolean srcSD = src.startsWith(sdCardRoot);
            boolean dstSD = dst.startsWith(sdCardRoot);
            return (srcSD && dstSD) || (!srcSD && !dstSD);
        }
    }

    @Override
    public boolean isExternalStorageWritable() {
        File file = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        // The storage must be in the mounted state, and its root must also be readable and
        // writable.
        return state.equals(Environment.MEDIA_MOUNTED) && isReadableAndWritable(file);
    }

    public boolean isReadableAndWritable(File file) {
        return (file != null && file.canRead() && file.canWrite());
    }
}
