/*
 * A player that never plays: start and release apply status -2, and start returns false. A seek
 * runs the superclass seek and then sets status -2. Handling a screen logs an error and applies
 * status 0.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.Log;

import app.db.SourceContext;

/**
 * Player that does nothing and cannot play any item.
 */
public class NoItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = "NoItemPlayer";

    public NoItemPlayer(SourceContext source, Configuration configuration) {
        // The superclass is built with the same -2 status that the overrides apply.
        super(source, -2, configuration);
    }

    @Override
    public void seek(Playback.Position position, int mediaStatus) {
       super.seek(position, mediaStatus);

       setStatus(-2, mediaStatus);
    }

    @Override
    public boolean start() {
        applyStatus(-2);
        return false;
    }

    @Override
    public void release() {
        applyStatus(-2);
    }

    @Override
    public boolean handleScreen(ScreenContext screenContext) {
        Log.error(TAG_LOG, "This dummy player cannot play");
        applyStatus(0);
        return true;
    }
}
