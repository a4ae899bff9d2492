/*
 * Family variant of the default media adapter: thumbnails are always enabled, and item records
 * come from its own family metadata lookup rather than the browsed table. That lookup feeds both
 * section creation and thumbnail binding, and rows use the second thumbnail slot.
 */
package com.gallavio.android.activities.browse;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;
import com.gallavio.client.ui.view.ThumbnailView;

public class FamilyMediaAdapter extends DefaultMediaAdapter {

    private final FamilyItemsMetadata metadataLookup = new FamilyItemsMetadata();

    public FamilyMediaAdapter(ThumbnailSlotsFactory viewFactory,
                              ThumbnailLoader thumbnailBinder,
                              SectionProvider sectionProvider) {
        super(viewFactory, thumbnailBinder, sectionProvider, true);
    }

    /**
     * Any table set on the adapter is ignored here; a null result makes the parent skip the
     * section header or the thumbnail load for that id.
     */
    @Override
    public StorageRecord findItemTuple(Long id) {
        return metadataLookup.getById(id);
    }

    @Override
    protected ThumbnailView pickThumbnail(ThumbnailSlots row) {
        return row.getSecondThumbnail();
    }
}
