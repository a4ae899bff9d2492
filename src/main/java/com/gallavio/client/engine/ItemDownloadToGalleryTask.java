/*
 * Downloads an item into the device gallery, reusing the base download and changing how the
 * finished temp file is placed. On Android Q and later the temp file is inserted into MediaStore
 * under a unique display name, and the returned content URI is saved in metadata. On older
 * versions the target path gets a numeric suffix until no file there exists, then the base rename
 * and metadata update run. The constructor takes its sync source from the SourceContext, and
 * createMessage supplies messages for the base send methods.
 */
package com.gallavio.client.engine;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;

import java.io.File;
import java.io.IOException;

public class ItemDownloadToGalleryTask extends ItemDownloadTask {

    public ItemDownloadToGalleryTask(String remoteUrl, String fileName,
            Long itemId, String basePath, String tempBasePath, Table metadataTable, SourceContext sourceContext) {
        super(remoteUrl, fileName, itemId, basePath, tempBasePath, metadataTable);
        setSyncSource(sourceContext.getSyncConfig());
    }
    
    /**
     * targetPath is rewritten to the unique display name before insertion, so metadata and later
     * messages use the new name. On success the URI is stored and the temp file deleted. A null
     * URI returns false and leaves the temp file in place.
     */
    private boolean saveToMediaStore(StorageRecord storageRecord, final String initialName){
        final String mediaType = MediaMetadataUtils.getRawMediaType(storageRecord);
        final String originalFileName = new File(targetPath).getName();

        MediaStoreFileSaver mediaStore = new MediaStoreFileSaver(mediaType, 
                Controller.getInstance().getConfiguration().getContext());
        
        String displayName = mediaStore.uniqueDisplayName(originalFileName);
        targetPath = targetPath.replace(originalFileName, displayName);

        File tempFile = new File(initialName);

        Uri gui = mediaStore.insertFile(tempFile, new File(targetPath).getName());
        if(gui!=null){
            updateMetadata(storageRecord, targetPath, gui.toString());
            tempFile.delete();
            return true;
        }

        return false;
    }

    /**
     * Each candidate is built from the original path: "/p/a.jpg" tries "/p/a-0.jpg", then
     * "/p/a-1.jpg". A path without a dot, "/p/a", becomes "/p/a-0". On SecurityException the last
     * path tried is kept.
     */
    private String ensureUniqueName() {
        try {
            LocalFile f = new LocalFile(targetPath);
            final String oldName = targetPath;
            int i = 0;
            while (f.exists()) {
                AppLogger.info("ItemDownloadToGalleryTask", () -> "A file with the same name already exists in the gallery, rename it" );

                int pos = StringUtils.lastIndexOfChar(oldName, '.');
                if (pos != -1) {
                    String name = oldName.substring(0, pos);
                    name += "-" + i;
                    name += oldName.substring(pos);
                    targetPath = name;
                } else {
                    targetPath = oldName + "-" + i;
                }
                f = new LocalFile(targetPath);
                i++;
            }
            final String finalTargetPath = targetPath;
            AppLogger.debug("ItemDownloadToGalleryTask", () -> "Item full name " + finalTargetPath);
        } catch (SecurityException ioe) {
            // If anything goes wrong just try the current target path
            AppLogger.error("ItemDownloadToGalleryTask", () -> "Cannot check target file existence, proceed anyway", ioe);
        }
        return targetPath;
    }

    /**
     * Rename temp file to the real one, checking if exists a file with the same 
     * name and changing if but keeping the same extension.
     * 
     * @param tempPath
     */
    private boolean renameTempFile(String tempPath){
        try {
            StorageRecord storageRecord = MediaMetadataUtils.findItem(getItemId(), getTable());
            // Items already marked as local files keep their path; only the others are renamed
            // around name clashes.
            if(!MediaMetadataUtils.isLocalFile(storageRecord)) {
                targetPath = ensureUniqueName();
            }

            // The base finish uses the possibly renamed targetPath. Any exception is turned into a
            // false return.
            return super.finishDownload(storageRecord, tempPath);
        } catch (Exception e) {
            AppLogger.error("ItemDownloadToGalleryTask", () -> "Exception in renaming temp file", e);
            return false;
        }
    }

    @Override
    protected DownloadTaskMessage createMessage(int messageType) {
        return new DownloadToGalleryTaskMessage(messageType, this);
    }

    @Override
    protected void onDownloadCompleted() {
        super.onDownloadCompleted();
        // Runs after finishDownload succeeded. After the base trace, it asks the platform helper
        // to delete the file at the current targetPath.
        Controller.getInstance().getPlatformHelper().deleteFile(targetPath);
    }
    
    @Override
    protected boolean finishDownload(StorageRecord storageRecord, String tempPath){
        // The MediaStore path is chosen on Q and later; earlier versions move the file directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(storageRecord, tempPath);

        } else {
            return renameTempFile(tempPath);
        }
    }

    @Override
    protected boolean shouldStopOnStorageLimit() {
        // Same as the base default: a storage limit does not stop a gallery download.
        return false;
    }
}
