package com.gallavio.sapisync.sapi;

import android.os.StatFs;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.client.CacheInfo;
import com.gallavio.sapi.client.DeviceInfo;

import java.io.File;

public class SapiBaseFactory {

    /**
     * Null when no cache directory is configured, which disables the HTTP cache.
     */
    protected static CacheInfo createCacheStorage(Configuration configuration) {
        File cacheDirectory = configuration.getCacheDirectory();
        if (cacheDirectory != null) {
            return new CacheInfo(cacheDirectory, computeCacheSize(cacheDirectory));
        }

        return null;
    }

    protected static DeviceInfo createRateLimiter(Configuration configuration) {
        String deviceId = configuration.getOrCreateDeviceId();
        return new DeviceInfo(deviceId, configuration.getPlatformInfo().getPlatformName());
    }

    private static long computeCacheSize(File dir) {
        // Kept as the fallback when StatFs rejects the path.
        long size = 5 * 1024 * 1024;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());

            long total = (long) statFs.getBlockCount() * statFs.getBlockSize();


            // Target size is defined as 2% of total device space reserved to the cache
            size = total / 50;

        } catch (IllegalArgumentException ignored) {
        }
        // We use a min size of 5MB and a max of 50MB
        return Math.max(Math.min(size, 50 * 1024 * 1024), 5 * 1024 * 1024);
    }
}
