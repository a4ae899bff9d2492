package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * The search of the gallery: photos and videos.
 */
public class AndroidSearchScreenGallery extends AndroidSearchScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
    }
}
