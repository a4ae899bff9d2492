package com.gallavio.client.controller;

import com.gallavio.android.controller.ItemPlayer2;
import com.gallavio.client.source.StorageRecord;

import app.db.SourceContext;

/**
 * Screen controller for opening videos: a local video plays at once, a remote one once it is
 * downloaded.
 */
public class OpenVideoScreenController extends OpenItemWithRemoteVersionScreenController {

    /**
     * The video is played by the user's video player, whatever player its source has.
     */
    @Override
    public void setSource(SourceContext source) {
        super.setSource(source);
        player = new ItemPlayer2(Controller.getInstance(), source, -2);
    }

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
