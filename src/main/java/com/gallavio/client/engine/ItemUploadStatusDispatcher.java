/*
 * Routes upload statuses to handlers. dispatchStatus builds a handler only for statuses 5 and 7,
 * while handleUploadFailure always runs the fail handler with status 3. A new handler is created
 * on each call, so calls share no state.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncSource;
import com.gallavio.transfer.upload.PendingUploadRepository;

import app.db.SourceRegistry;

public class ItemUploadStatusDispatcher {

    public void dispatchStatus(Long itemId, long status, Table localTable, Table remoteTable, SyncSource syncSource) {
        ItemUploadStatusHandler uploadStatusHandler = createStatusHandler(status, localTable, remoteTable, syncSource);

        // Any status other than 5 or 7 gets no handler and is dropped without logging.
        if (uploadStatusHandler != null) {
            uploadStatusHandler.handleStatus(itemId, status);
        }
    }

    public void handleUploadFailure(Long itemId, Table localTable, Table remoteTable, SyncSource syncSource, PendingUploadRepository uploader, SourceRegistry uploadResultChecker) {

        ItemUploadStatusHandler uploadStatusHandler = new ItemUploadFailStatusHandler(localTable, remoteTable, syncSource, uploader, uploadResultChecker);
        // 3 is the status stored for a failed upload
        uploadStatusHandler.handleStatus(itemId, 3L);
    }

    private ItemUploadStatusHandler createStatusHandler(long status, Table localTable, Table remoteTable, SyncSource syncSource) {
        // 5: illicit content, 7: infected content
        if (status == 5L) {
            return new ItemUploadIllicitStatusHandler(localTable, remoteTable, syncSource);
        } else if (status == 7L) {
            return new ItemUploadInfectedStatusHandler(localTable, remoteTable, syncSource);
        }
        return null;
    }
}
