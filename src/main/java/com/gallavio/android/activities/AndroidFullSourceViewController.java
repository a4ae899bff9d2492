package com.gallavio.android.activities;

import com.gallavio.android.controller.FullSourceViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.MediaGridView;

/**
 * The controller of a full source view as the app uses it by default: the items of the view's
 * source in the source's own order, with multi-selection and the full menu of item actions.
 */
public class AndroidFullSourceViewController extends FullSourceViewController {

    public AndroidFullSourceViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
    }

    /**
     * As on family pages: deselecting the last item leaves multi-select mode.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }
}
