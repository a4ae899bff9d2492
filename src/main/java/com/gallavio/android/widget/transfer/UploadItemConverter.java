/*
 * Builds an UploadTransfer from a pending upload without any lookup, so it never returns null. It
 * passes the item id, the source id, the manual flag and the controller. It adds an interrupt gate
 * from TransferComponentFactory based on the upload's flags. The curation source comes from the
 * constructor, and a content validator, upload client and media API come from ServiceFactory on
 * each call.
 */
package com.gallavio.android.widget.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.transfer.TransferFactory;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.UploadTransfer;

import app.di.ServiceFactory;

public class UploadItemConverter implements TransferFactory<UploadTransfer, PendingUpload> {
    private final Controller controller;
    private final CurationInfoSource curationInfoSource;

    public UploadItemConverter(Controller controller, CurationInfoSource curationInfoSource) {
        this.controller = controller;
        this.curationInfoSource = curationInfoSource;
    }

    @Override
    public UploadTransfer create(PendingUpload upload) {
        return new UploadTransfer(
                upload.getItemId(),
                upload.getRefreshableId(),
                upload.isManual(),
                controller,
                TransferComponentFactory.createUploadInterrupt(upload),
                curationInfoSource,
                ServiceFactory.createContentValidator(upload.getRefreshableId()),
                ServiceFactory.createUploadClient(),
                ServiceFactory.createMediaSapi()
        );
    }
}
