/*
 * MediaMetadataAdapter variant that passes its constructor arguments straight to the base. From
 * each slot row, it shows the third thumbnail.
 */
package com.gallavio.android.activities.browse;

import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;

public class ThumbnailGridAdapter extends MediaMetadataAdapter {
    public ThumbnailGridAdapter(ThumbnailSlotsFactory thumbnailSlotsFactory, ThumbnailLoader loader, MediaMetadataAdapter.SectionProvider sectionProvider, boolean enableSections) {
        super(thumbnailSlotsFactory, loader, sectionProvider, enableSections);
    }

    @Override
    protected ThumbnailView pickThumbnail(ThumbnailSlots slots) {
        return slots.getThirdThumbnail();
    }
}
