package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;

import app.db.SourceContext;

import io.reactivex.Observable;

import java.util.List;

/**
 * Finds app items not yet uploaded and enqueues them for upload.
 */
public class ItemUploadHelper {

    private Controller controller;

    public ItemUploadHelper(Controller controller) {
        this.controller = controller;
    }

    /**
     * Check whether the backup has missing items to be uploaded.
     *
     * @param itemIds items present in the app
     * @param source {@link SourceContext} table to use for backup items lookup
     * @return true if there is at least one item to be uploaded, false otherwise
     */
    public boolean hasMissingItems(List<Long> itemIds, SourceContext source) {
        return !MediaMetadataUtils.allUploaded(itemIds, source.getTable());
    }

    /**
     * Upload missing items to the backup table.
     *
     * @param itemIds items present in the app
     * @param source {@link SourceContext} table to use for backup items lookup
     */
    public void uploadItems(List<Long> itemIds, SourceContext source) {
        // Runs synchronously on the caller's thread with no scheduler; errors go to the shared
        // handler and stop the remaining items.
        Observable
            .fromIterable(itemIds)
            .map(id -> MediaMetadataUtils.findItem(id, source.getTable()))
            .filter(item -> !MediaMetadataUtils.isContentUploaded(item))
            .subscribe(media -> {
                // The false flag is passed to every upload created here.
                PendingUpload pendingUpload = PendingUploadFactory.createForcedUpload(media, source.getId(), false);
                controller.getUploadManager().insertUpload(pendingUpload);
            }, DisposableUtils.LOG_ERROR);
    }
}
