/*
 * Mosaic grid section that looks up its records in FamilyItemsMetadata by item id and always
 * reports skipsTupleRatio, so MosaicAdapter sizes each cell from decoded thumbnail bounds rather
 * than a stored ratio.
 */
package com.gallavio.android.activities.browse;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailLoader;
import com.gallavio.client.ui.view.ThumbnailSlotsFactory;

public class FamilyMosaicAdapter extends MosaicAdapter {

    private final FamilyItemsMetadata familySource = new FamilyItemsMetadata();

    public FamilyMosaicAdapter(ThumbnailSlotsFactory thumbnailsFactory, ThumbnailLoader thumbnailLoader,
                               MediaMetadataAdapter.SectionProvider sectionSource, int columnCount) {
        // Always built with thumbnail info enabled.
        super(thumbnailsFactory, thumbnailLoader, sectionSource, true, columnCount);
    }

    @Override
    public StorageRecord findItemTuple(Long id) {
        return familySource.getById(id);
    }

    @Override
    protected boolean skipsTupleRatio() {
        return true;
    }
}
