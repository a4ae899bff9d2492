/*
 * Picture variant of the open-item screen controller: it reports preview support, while item
 * display, play controls and playback-state changes do nothing, and the play action only logs an
 * error.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;

/**
 * Screen controller for opening pictures; playing is not available here.
 *
 */
public class OpenPictureScreenController extends OpenItemScreenController {

    @Override
    protected boolean supportsPreview() {
        return true;
    }

    @Override
    protected void showPlayControl(int messageId) {

    }

    @Override
    protected void showItem(StorageRecord item ) {

    }

    private void handlePlay(Playback.Position position, boolean forceStart) {

    }

    @Override
    protected void onPlaybackStateChanged(Playback.Position position) {
        // Both arguments are passed on, but handlePlay does nothing with them.
        handlePlay(position, true);
    }

    @Override
    public void onAction() {
        AppLogger.error("OpenPictureScreenController", "PLAY should not be available for this controller");
    }
}
