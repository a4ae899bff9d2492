/*
 * Supplies fixed title and icon resource ids on top of a HighlightsLabelController built with the
 * given view, screen and callback.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.SelectionView;

public class SourcePagerResources extends HighlightsLabelController {

    public SourcePagerResources(SelectionView view, ScreenContext screen, FamilyHubCallback callback) {
        super(view, screen, callback);
    }

    public int getTitleResId() {
        return 2131231411;
    }

    public int getIconResId() {
        return 2131231413;
    }

}
