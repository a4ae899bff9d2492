/*
 * Sets up SourcePagerActivity for music: the plugin id it reads, the search hints to offer and the
 * screen id.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.search.MusicSearchHintsRepository;
import com.gallavio.search.SearchHintsProvider;

/**
 * The music: the tracks, the playlists and the artists under tabs.
 */
public class MusicScreen extends SourcePagerActivity {

    @Override
    protected int getPluginId() {
        return 512;
    }

    @Override
    protected SearchHintsProvider getSearchHintHandler() {
        // A new hints repository is built on each call.
        return new MusicSearchHintsRepository();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MUSIC_SCREEN;
    }
}
