/*
 * Cast used when no Chromecast app id is configured. Every query reports not casting, not
 * connected, not enabled and no device selected. Every command and listener call is ignored.
 */
package com.gallavio.android.castdialog;

import app.db.SourceContext;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.source.StorageRecord;

public class NoOpCast extends Cast {

    @Override
    public boolean isCasting(final StorageRecord sr, final SourceContext sourceContext) {
        return false;
    }

    @Override
    public boolean isCasting(final Long id, final SourceContext sourceContext) {
        return false;
    }


    @Override
    public String getType() {
        // Empty type string; since isEnabled is false, MenuCastHelper hides the cast item before
        // checking it.
        return "";
    }

    @Override
    public boolean isEnabled() {
        // false keeps MenuCastHelper from showing the Chromecast button.
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public int getIdleReason() {
        return -1;
    }

    @Override
    public void setPendingCast(SourceContext sourceContext, StorageRecord sr) {
    }

    @Override
    public void castItem(SourceContext sourceContext, StorageRecord sr) {
    }


    @Override
    public void addListener(CastListener listener) {

    }

    @Override
    public void removeListener(CastListener listener) {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void pause() {
    }


    @Override
    public void startDiscovery() {
    }

    @Override
    public void volumeDown() {
    }

    @Override
    public void stopMedia() {
    }


    @Override
    public void stopDiscovery() {
    }

    /**
     * Both the state and the idle reason are reported as -1 here.
     */
    @Override
    public int getState() {
        return -1;
    }

    @Override
    public void play() {
    }


    @Override
    public void refresh() {
    }

    @Override
    public void volumeUp() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void togglePlayPause() {
    }

    @Override
    public boolean isDeviceSelected() {
        return false;
    }
}
