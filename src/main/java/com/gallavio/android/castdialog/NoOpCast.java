package com.gallavio.android.castdialog;

import app.db.SourceContext;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.source.StorageRecord;

public class NoOpCast extends Cast {

    @Override
    public boolean canCastItem(final StorageRecord sr, final SourceContext sourceContext) {
        return false;
    }

    @Override
    public boolean canCastItemWithId(final Long id, final SourceContext sourceContext) {
        return false;
    }


    @Override
    public String getType() {
        // An empty type never matches "chromecast", so MenuCastHelper hides the cast menu item.
        return "";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public int getCurrentPosition() {
        // -1 is returned for both position and state when nothing is casting.
        return -1;
    }

    @Override
    public void enqueueItem(SourceContext sourceContext, StorageRecord sr) {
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
    public boolean isCasting() {
        return false;
    }

    @Override
    public void pause() {
    }


    @Override
    public void startMediaDiscovery() {
    }

    @Override
    public void previous() {
    }

    @Override
    public void stop() {
    }


    @Override
    public void stopMediaDiscovery() {
    }

    @Override
    public int getState() {
        return -1;
    }

    @Override
    public void play() {
    }


    @Override
    public void resume() {
    }

    @Override
    public void next() {
    }
}
