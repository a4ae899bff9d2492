package com.gallavio.client.controller;

import com.gallavio.client.source.StorageRecord;

/**
 * Screen controller for opening videos: a local video plays at once, a remote one is played from
 * its remote version once the user agrees.
 */
public class OpenVideoScreenController extends OpenItemWithRemoteVersionScreenController {

    @Override
    protected boolean supportsPreview() {
        return true;
    }

    /**
     * The video is shown by its preview and played by the player, so there is nothing else to
     * show here.
     */
    @Override
    protected void showItem(StorageRecord item) {
    }

    /**
     * The player follows the playback itself; the screen only shows the play control.
     */
    @Override
    protected void onPlaybackStateChanged(Playback.Position position) {
    }
}
