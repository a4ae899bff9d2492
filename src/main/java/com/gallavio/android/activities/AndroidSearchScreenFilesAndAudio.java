package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * The search of the files and of the music.
 */
public class AndroidSearchScreenFilesAndAudio extends AndroidSearchScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
    }
}
