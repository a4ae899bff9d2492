/*
 * Contract for building a ThumbnailRecyclerAdapter from a screen, a LabelsViewController and a
 * sync source, with the caller choosing multicolumn; ListViewFactoryMapper picks the
 * implementation.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.browse.ThumbnailRecyclerAdapter;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.ScreenContext;

public interface ListViewFactory {
    public ThumbnailRecyclerAdapter createView(ScreenContext screen,
                                        LabelsViewController controller,
                                        BaseSyncSource syncSource,
                                        boolean multicolumn);
}
