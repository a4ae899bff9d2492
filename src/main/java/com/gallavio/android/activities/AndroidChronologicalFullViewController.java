package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.MediaGridView;

/**
 * Full source view controller that always lists the items by their modification date.
 */
public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {

    public AndroidChronologicalFullViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
    }

    @Override
    public ViewOrder getViewOrder() {
        return ViewOrder.BY_MODIFICATION_DATE;
    }
}
