/*
 * Item screen controller variant whose play, preview and display hooks do nothing; a play attempt
 * shows the unplayable message, and the play control only registers this controller as the
 * screen's action listener, ignoring the requested icon.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.OpenItemScreen;

public class OpenItemScreenController2 extends OpenItemWithRemoteVersionScreenController{

    @Override
    public void onAction() {
    }

    @Override
    protected void showItem(StorageRecord currentItem) {}

    @Override
    protected void startRemotePlay() {}

    @Override
    protected void onPlaybackStateChanged(Playback.Position pane) {
    }

    @Override
    protected void showPlayControl(int icon) {
        OpenItemScreen screen = this.screen;
        if (screen != null) {
            screen.setActionListener(this, 1);
        }
    }

    @Override
    protected  void saveAndPlay() {
        showUnplayableMessage();
    }

    @Override
    protected boolean supportsPreview() {
        return false;
    }
}
