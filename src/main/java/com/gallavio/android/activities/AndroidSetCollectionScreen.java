package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * The items of a shared label that is not a photo album, such as shared files or music, as a list.
 */
public class AndroidSetCollectionScreen extends ThumbnailsGridActivity {

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
    }
}
