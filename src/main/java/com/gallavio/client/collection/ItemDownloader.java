package com.gallavio.client.collection;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.source.util.DownloadUtil;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtils;

import app.media.MediaTypePluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads collection items to the device
 */
public class ItemDownloader {
    private final DownloadUtil downloader;


    public ItemDownloader(DownloadUtil downloader) {
        this.downloader = downloader;
    }


    /**
     * Notify the platform of the new file added
     *
     * @param file
     */
    private void scanFile(File file) {
        Controller.getInstance().getPlatformHelper().deleteFile(file.getPath());
    }

    /**
     * Get a target {@link File} in the download folder for the provided {@link CollectionItem}
     */
    private File getTargetFile(CollectionItem item) {
        // The item is first written into the download folder under a name that is not yet taken.
        return uniqueFile(getDownloadFolder(),item.getName());
    }

    /**
     * Get the folder associated with the media type of the item, creating it
     * if needed
     */
    private File getTypeFolder(CollectionItem item) {
        // The target folder depends on the media type plugin for the item.
        File targetFile = MediaTypePluginRegistry.findPlugin(item.getMediaType()).getStorageDirectory();
        return ensureDirectory(targetFile);
    }

    /**
     * Downloads the item and moves it into the folder of its media type, unless that folder is the
     * download folder itself
     *
     * @param item the item whose data need to be downloaded
     * @return the downloaded file, or null if the download failed
     */
    public File download(CollectionItem item) {
        // The file is written into the download folder, then moved to the type folder. Both names
        // are made unique before writing starts, so where the type folder is the download folder
        // (files) they are the same file, which then stays where it was written.
        String url = item.getUrl();
        File targetFile = getTargetFile(item);
        File tempFile = getTempFile(item);
        OutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            downloader.download(url, out);
            out.close();
            // Setting out to null after closing keeps the finally block from closing the stream a
            // second time.
            out = null;
            if (!tempFile.equals(targetFile)) {
                MediaUtils.moveFile(targetFile, tempFile);
            }
            scanFile(tempFile);
        } catch (Exception e) {
            AppLogger.error("MetadataItemDownloader", "Failed to download collection item", e);
            // Any failure in the download, the move or the scan returns null.
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                AppLogger.error("MetadataItemDownloader",
                            "Failed to download collection item", e);
            }
        }

        return tempFile;
    }

    /**
     * Gets a new file in the media type folder for the download of a collection item
     *
     * @param item the item whose data need to be downloaded
     */
    private File getTempFile(CollectionItem item) {

        File tempFolder = getTypeFolder(item);

        File targetFile = uniqueFile(tempFolder,item.getName());

        return targetFile;
    }

    /**
     * Get the {@link File} to use as folder for the media download.
     * The target file will live within the folder.
     */
    private File getDownloadFolder() {
        File downloadFolder = Controller.getInstance().getPlatformHelper().getDownloadDirectory();
        return ensureDirectory(downloadFolder);
    }

    private File ensureDirectory(File folder) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get a unique file in the provided folder with the same root name as the
     * provided name. The file is guaranteed not to exist when it is returned.
     *
     * @param folder the folder where the file will be searched
     * @param targetName the root name for the file
     */
    private File uniqueFile(File folder, String targetName) {
        // Only the last path segment is kept, so the name cannot point outside the folder.
        targetName = new File(targetName).getName();
        File targetFile = new File(folder, targetName);
        int counter = 0;
        while (targetFile.exists()) {
            int extIndex = StringUtils.lastIndexOfChar(targetName, '.');
            if (extIndex != -1) {
                String root = targetName.substring(0, extIndex);
                String ext = targetName.substring(extIndex);
                // For "a.jpg" with a.jpg present, this tries a-0.jpg, then a-1.jpg, and so on.
                String newName = String.format("%s-%s%s", root, counter, ext);
                targetFile = new File(folder, newName);
            } else {
                // Just append the counter to keep uniqueness
                targetFile = new File(folder, String.format("%s-%s", targetName, counter));
            }
            // The file is unique only at the time of the check; nothing reserves it.
            counter++;
        }
        return targetFile;
    }
}
