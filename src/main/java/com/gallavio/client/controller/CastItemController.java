/*
 * Forwards an item to the cast service each time face detection starts, after the parent class has
 * run its own handling. The holder item's id is checked first, then the storage record for the
 * controller's item id is looked up in the holder's table. A connected cast receives the item and
 * record at once; otherwise they are kept as the pending cast.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ResumableView;
import com.gallavio.platform.PlatformLocator;

import app.db.SourceContext;

public class CastItemController extends SourceHolderFragmentController {

    public CastItemController(Activity activity, ResumableView view, SourceContext sourceHolder, Long itemId) {
        super(activity, view, sourceHolder, itemId);
    }

    private void sendToCast() {
        // Items of source 1024 are not sent to the cast device
        if (getHolderItem().getId() == 1024) {
            return;
        }
        Cast cast = PlatformLocator.getCast();
        StorageRecord selectedFile = MediaMetadataUtils.findItem(getItemId(), getHolderItem().getTable());

        if (cast.isConnected()) {
            cast.castItem(getHolderItem(), selectedFile);
        } else {
            cast.setPendingCast(getHolderItem(), selectedFile);
        }
    }

    @Override
    public void startFaceDetection() {
        super.startFaceDetection();
        sendToCast();
    }
}
