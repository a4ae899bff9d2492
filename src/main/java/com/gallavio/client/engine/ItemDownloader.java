/*
 * Downloads one stored item's remote content into a temp file, then moves it into a target
 * directory and hands the final path to the subclass. download creates the target directory and
 * calls downloadToTempFile, which appends to an existing temp file when the subclass allows
 * resuming. A missing URL or a 400 or 403 response triggers retryAfterRefresh, which refreshes the
 * item's metadata once per download call, tracked by metadataRefreshed, and tries again. The temp
 * file is then renamed into place. It falls back to a copy through a hidden name when the paths
 * are on different storage or the rename fails.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ItemDownloader {
    /**
     * Not final because refreshItemMetadata replaces it with the refreshed record, which later URL
     * and name lookups then read.
     */
    protected StorageRecord item;
    protected final Table table;
    protected final String tempDirectory;
    protected final String targetDirectory;
    protected final ItemMetadataRefresher itemMetadataRefresher;
    /**
     * Limits metadata refreshes to one per download call; download resets it before each run.
     */
    protected boolean metadataRefreshed = false;

    public ItemDownloader(StorageRecord item, Table table, String tempDirectory, String targetDirectory, ItemMetadataRefresher itemMetadataRefresher) {
        this.item = item;
        this.table = table;
        this.tempDirectory = tempDirectory;
        this.targetDirectory = targetDirectory;
        this.itemMetadataRefresher = itemMetadataRefresher;
    }

    /**
     * Only a SecurityException makes this return false; the result of mkdirs itself is not
     * checked.
     */
    protected boolean createDirectory(String path) {
        try {
            LocalFile directory = new LocalFile(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } catch (SecurityException e) {
            AppLogger.error("ItemDownloader", () -> "Failed to create directory: " + path, e);
            return false;
        }
        return true;
    }

    protected abstract String getDownloadUrl();

    /**
     * An item named "a.jpg" with id 42 gives "a.jpg.42.part__".
     */
    protected String getPartFileName() {
        return getItemName() + "." + getItemId() + ".part__";
    }

    /**
     * Item id 42 gives "thumb_preview_42_v12.jpg".
     */
    protected String getPreviewFileName() {
        return "thumb_preview_" + getItemId() + "_v12.jpg";
    }

    protected abstract String getTargetFileName();

    /**
     * Overridable so a subclass can supply a different HttpDownloader.
     */
    protected HttpDownloader newDownloader() {
        return new HttpDownloader();
    }

    /**
     * Returns the final file's full name, or null when a directory cannot be created, the temp
     * download fails, or the move into place fails.
     */
    public String download() {
        AppLogger.info("ItemDownloader", () -> "Downloading item");
        if (!createDirectory(targetDirectory)) {
            AppLogger.error("ItemDownloader", () -> "Target directory doesn't exist, giving up");
            return null;
        }
        // Resetting here gives each download call its own single refresh for a missing URL or a
        // 400/403 response.
        metadataRefreshed = false;
        LocalFile dstFile = downloadToTempFile();
        if (dstFile == null) {
            return null;
        }
        // The file name comes first and the target directory second, so the result is the
        // target directory, a slash, then the name.
        String path = joinPath(getTargetFileName(), targetDirectory);
        LocalFile finalFile = new LocalFile(path);
        // onDownloaded runs only after a successful rename and receives the final path.
        boolean renamed = renameFile(dstFile, finalFile);
        if (renamed) {
            onDownloaded(finalFile.getFullName());
        } else {
            return null;
        }
        return finalFile.getFullName();
    }

    protected abstract String getTempFileName();

    /**
     * Returns the completed temp file or null. A null URL or a 400/403 response goes through
     * retryAfterRefresh, which calls back into this method once; a second failure of that kind
     * returns null.
     */
    protected LocalFile downloadToTempFile() {
        //make sure the temp directory exists
        AppLogger.info("ItemDownloader", () -> "Downloading item to temp directory: " + tempDirectory);
        if (!createDirectory(tempDirectory)) {
            AppLogger.error("ItemDownloader", () -> "Temp directory doesn't exist, giving up");
            return null;
        }
        if (item == null) {
            AppLogger.error("ItemDownloader", () -> "Item is null, returning null file adapter");
            return null;
        }

        String url = getDownloadUrl();
        // A missing URL is handled like a rejected one: refresh the metadata once and retry.
        if (url == null) {
            AppLogger.info("ItemDownloader", () -> "Item preview url is missing, refreshing metadata");
            return retryAfterRefresh();
        }

        OutputStream outs = null;
        try {
            // The temp path is tempDirectory joined with getTempFileName(), so a partial file left
            // by an earlier attempt is found again under the same name.
            LocalFile dstFile = createTempFile(getTempFileName(), getItemId(), tempDirectory);
            HttpDownloader downloader = newDownloader();
            long resumedSize = 0;
            // If a temp file exists and resuming is allowed, it is opened for appending and its
            // size becomes the resume offset; for example, 3000 bytes on disk resumes from byte
            // 3000. Otherwise it is opened without append.
            if (dstFile.exists() && isResumable()) {
                resumedSize = dstFile.getSize();
                outs = dstFile.openOutputStream(true);
            } else {
                outs = dstFile.openOutputStream(false);
            }
            // An existing but empty temp file also gets a full download, since resumedSize stays
            // 0.
            if (resumedSize == 0) {
                downloader.download(url, outs);
            } else {
                AppLogger.info("ItemDownloader", "Temporary file already exist, resuming download from byte " + resumedSize);
                try {
                    downloader.resume(url, outs, resumedSize);
                } catch (ResumeException rex) {
                    try {
                        // Closed before the file is reopened or a retry starts. The finally block
                        // closes outs again, which is why close errors are ignored here.
                        outs.close();
                    } catch (IOException ioe) {
                    }
                    if (rex.getHttpError() == 403 || rex.getHttpError() == 400) {
                        AppLogger.error("ItemDownloader", () -> "Failed to resume download due to "  + rex.getHttpError() +" error");
                        return retryAfterRefresh();
                    } else {
                        // For resume errors other than 400 and 403, the file is reopened with the
                        // no-argument openOutputStream and the item is fetched from the start.
                        outs = dstFile.openOutputStream();
                        downloader.download(url, outs);
                    }
                }
            }
            return dstFile;
        } catch (DownloadException ex) {
            // A 400 or 403 leads to a metadata refresh and a retry; other codes are logged and the
            // method returns null.
            if (ex.getCode() == 403 || ex.getCode() == 400) {
                AppLogger.error("ItemDownloader", () -> "Failed to download item to temp directory due to "  + ex.getCode() + " error. Refreshing metadata and the request will be retried", ex);
                return retryAfterRefresh();
            } else {
                AppLogger.error("ItemDownloader", () -> "Failed to download item to temp directory", ex);
            }
        } catch (IOException e) {
            AppLogger.error("ItemDownloader", () -> "Failed to download item to temp directory", e);
        } finally {
            // Runs after any nested retry returns, so this attempt's stream stays open until the
            // retry has finished.
            if (outs != null) {
                try {
                    outs.close();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * Assumes the record key is a Long; any other key type throws ClassCastException.
     */
    protected Long getItemId() {
        return (Long) item.getKey();
    }

    protected String getItemName() {
        return item.getString(item.getColumnIndex("name"));
    }

    //abstract method to be implemented by subclass
    protected abstract void onDownloaded(String path);

    /**
     * Calls the refresher with changeSelection false and replaces item with the result, so the
     * retry reads the refreshed URL. Without a refresher, item is unchanged and the retry uses the
     * same URL.
     */
    protected void refreshItemMetadata() {
        AppLogger.info("ItemDownloader", () -> "Refreshing item metadata");
        if (itemMetadataRefresher != null) {
            item = itemMetadataRefresher.refreshMetadata(item, false);
        } else {
            AppLogger.error("ItemDownloader", () -> "Cannot refresh metadata, itemMetadataRefresher is null");
        }
    }

    /**
     * Once metadata has been refreshed in this download, returns null without another attempt,
     * which ends the recursion after one retry.
     */
    protected LocalFile retryAfterRefresh() {
        if (!metadataRefreshed) {
            refreshItemMetadata();
            metadataRefreshed = true;
            return downloadToTempFile();
        }
        return null;
    }

    /**
     * Subclasses return false to make every download start from byte zero.
     */
    protected boolean isResumable() {
        return true;
    }

    /**
     * Writes the copy under a hidden name in the target directory and renames it to dstPath, so
     * the final name appears only once the copy is complete. Any exception, including a failed
     * rename, is logged and gives false.
     */
    private boolean copyFile(String srcPath, String dstPath) {
        try {
            AppLogger.debug("ItemDownloader", () -> "Copying " + srcPath + " to " + dstPath);
            String tempPath = buildTempPath(dstPath);

            LocalFile srcFile = new LocalFile(srcPath);
            LocalFile dstFile = new LocalFile(tempPath);

            InputStream in = srcFile.openInputStream();
            OutputStream out = dstFile.openOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();

            // Now rename the temp file
            if (!dstFile.rename(dstPath)) {
                AppLogger.error("ItemDownloader", () -> "Failed to rename copied file to " + dstPath);
                return false;
            }
            // The source is deleted only after the renamed copy is in place.
            srcFile.delete();

            return true;
        } catch (Exception e) {
            AppLogger.error("ItemDownloader", () -> "Failed to rename file through copy", e);
            return false;
        }
    }

    /**
     * "/data/files/a.jpg" becomes "/data/files/.a.jpg". A path without a separator makes substring
     * throw, which copyFile catches and reports as a failure.
     */
    protected String buildTempPath(String dstPath) {
        int lastIndex = dstPath.lastIndexOf(LocalFile.getSeparator());
        String dstPathPart1 = dstPath.substring(0, lastIndex);
        String tmp = "." + dstPath.substring(lastIndex + 1);
        return dstPathPart1 + LocalFile.getSeparator() + tmp;
    }

    /**
     * Item id 42 gives "thumb_preview_42_v12.part__", the temp name matching getPreviewFileName.
     */
    protected String getPreviewPartFileName() {
        return "thumb_preview_" + getItemId() + "_v12.part__";
    }

    /**
     * Directory "/tmp" and name "a.jpg" give "/tmp/a.jpg"; a directory already ending in "/" gets
     * no second slash.
     */
    protected String joinPath(String fileName, String directory) {
        StringBuilder builder = new StringBuilder(directory);
        if (directory != null && !directory.endsWith("/")) {
            builder.append("/");
        }
        builder.append(fileName);
        return builder.toString();
    }

    /**
     * Joins the path the same way joinPath does and only builds the LocalFile; the caller checks
     * whether it exists.
     */
    protected LocalFile createTempFile(String fileName, Long itemId, String directory) {
        StringBuilder builder = new StringBuilder(directory);
        if (!directory.endsWith("/")) {
            builder.append("/");
        }
        builder.append(fileName);

        return new LocalFile(builder.toString());
    }

    /**
     * Paths on the same storage are renamed directly, falling back to copyFile if the rename
     * fails. Paths on different storage always go through copyFile. A missing source or a
     * SecurityException gives false.
     */
    protected boolean renameFile(LocalFile srcFile, LocalFile dstFile) {

        AppLogger.debug("ItemDownloader", () -> "Renaming " + srcFile.getFullName() + " to " + dstFile.getFullName()+ " check if them belong to the same storage: "+
                PlatformLocator.getFileSystem().isSameStorage(srcFile.getFullName(), dstFile.getFullName()));
        try {
            if (!PlatformLocator.getFileSystem().isSameStorage(srcFile.getFullName(), dstFile.getFullName())) { // cross storage
                return copyFile(srcFile.getFullName(), dstFile.getFullName());
            } else {
                if (!srcFile.exists()) {
                    AppLogger.error("ItemDownloader", () -> "Cannot rename missing file");
                    return false;
                }
                if (dstFile.exists()) {
                    // An existing target is only logged; rename and, if needed, the copy fallback
                    // decide the outcome.
                    AppLogger.info("ItemDownloader", () -> "Rename may fail as target file already exists " + dstFile.getName());
                }

                boolean ok = srcFile.rename(dstFile.getFullName());
                if (ok) {
                    return true;
                } else {
                    AppLogger.info("ItemDownloader", () -> "failed rename, we try to rename trough a copy");
                    return copyFile(srcFile.getFullName(), dstFile.getFullName());
                }

            }
        } catch (SecurityException e) {
            AppLogger.error("ItemDownloader", () -> "Failed to rename temp file", e);
            return false;
        }
    }
}
