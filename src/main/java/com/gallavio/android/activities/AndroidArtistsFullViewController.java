package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.MediaGridView;

/**
 * Full source view controller of the music artists: the artist rows count their tracks in its
 * table and read them from its cursor.
 */
public class AndroidArtistsFullViewController extends AndroidFullSourceViewController {

    public AndroidArtistsFullViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
    }
}
