/*
 * Media browsing adapter that keeps the parent's type mapping, section lookup and thumbnail
 * binding, and only chooses which slot of a thumbnail row becomes each item's view.
 */
package com.gallavio.android.activities.browse;

import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;

public class DefaultMediaAdapter extends MediaMetadataAdapter {

    public DefaultMediaAdapter(ThumbnailSlotsFactory viewFactory,
                               ThumbnailLoader thumbnailBinder,
                               SectionProvider sectionProvider,
                               boolean thumbnailsEnabled) {
        super(viewFactory, thumbnailBinder, sectionProvider, thumbnailsEnabled);
    }

    /**
     * Called by the parent while creating a holder, after a row has been fetched for the item's
     * media type; this adapter always takes the fourth slot.
     */
    @Override
    protected ThumbnailView pickThumbnail(ThumbnailSlots row) {
        return row.getFourthThumbnail();
    }
}
