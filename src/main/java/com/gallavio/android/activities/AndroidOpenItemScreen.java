package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Previews files, such as documents, one page each.
 */
public class AndroidOpenItemScreen extends AndroidOpenCollectionScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
    }
}
