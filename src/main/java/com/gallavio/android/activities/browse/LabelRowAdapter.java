package com.gallavio.android.activities.browse;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.ui.ScreenContext;

/**
 * Rows of the albums list. Albums are labels of the gallery source, whose id is 2048.
 */
public class LabelRowAdapter extends DefaultThumbnailRecyclerAdapter {

    public LabelRowAdapter(ScreenContext uiController, LabelsViewController controller) {
        super(Controller.getInstance().getContentStore().getSyncSourceById(2048), uiController, controller);
    }
}
