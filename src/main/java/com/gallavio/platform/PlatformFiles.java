package com.gallavio.platform;

import com.gallavio.util.AppLogger;

import java.io.File;

/**
 * File operations on the platform storage.
 */
public class PlatformFiles {

    /**
     * Removes files left by an earlier installation.
     */
    public static class Cleanup {

        /**
         * Deletes the file or the directory, with its content, at the given path. A file that
         * cannot be deleted is logged and skipped.
         */
        public static void run(String path) {
            delete(new File(path));
        }

        private static void delete(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            if (file.exists() && !file.delete()) {
                AppLogger.info("PlatformFiles", "Cannot delete " + file.getPath());
            }
        }
    }
}
