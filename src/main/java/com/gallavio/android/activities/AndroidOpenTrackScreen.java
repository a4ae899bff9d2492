package com.gallavio.android.activities;

import android.os.Bundle;

import app.db.SourceContext;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;

/**
 * Shows the music tracks one page each, and plays them with the music player.
 */
public class AndroidOpenTrackScreen extends AndroidOpenCollectionScreen {

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        SourceContext music = Controller.getInstance().getContentStore()
                .getSourceById(extras != null ? extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM", 512) : 512);
        ItemPlayer player = music != null ? music.getPlayer() : null;
        if (player != null) {
            player.handleScreen(this);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }
}
