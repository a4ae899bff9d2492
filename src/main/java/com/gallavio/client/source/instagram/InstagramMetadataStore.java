/*
 * Keeps an Instagram publisher and posting date for each metadata item in a sorted table named
 * from the source type. populate fills a record from a sync Origin2, and getOriginItem finds a row
 * by metadata item id. Table names are always prefixed, with no special case for pictures.
 */
package com.gallavio.client.source.instagram;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.photo.MediaItem2;

public class InstagramMetadataStore implements OriginStore {

    private static final String[] COLUMNS = {
            "_id",
            "metadata_item_id", // This is a reference to the metadata item id
            "instagram_publisher",
            "instagram_posting_date",
    };
    /**
     * Flags line up by position with COLUMNS and must stay in the same order and length.
     */
    private static final int[] COLUMN_FLAGS = {
            /* _id */ 1,
            /* metadata_item_id */ 1,
            /* instagram_publisher */ 0,
            /* instagram_posting_date */ 1,
    };

    private MetadataTable table;

    public InstagramMetadataStore(BaseSyncSource source) {
        // The source's path is used as the source type for the table name.
        this(source.getPath());
    }

    @Override
    public MetadataTable getTable() {
        return this.table;
    }

    public InstagramMetadataStore(String sourceType) {
        // E.g. "pictures" becomes "pictures_instagram_metadata".
        String tableName = sourceType + "_instagram_metadata";
        table = (MetadataTable) PlatformLocator.createTableSorted(tableName, COLUMNS, COLUMN_FLAGS, 0, true);
    }

    @Override
    public void populate(StorageRecord record, MediaItem2.Origin2 origin, Long metadataId) {
        // A null origin leaves the record unchanged.
        if (origin != null) {
            int columnIndex;

            columnIndex = record.getColumnIndex("metadata_item_id");
            record.setValue(columnIndex, metadataId);

            columnIndex = record.getColumnIndex("instagram_publisher");
            record.setValue(columnIndex, origin.getPublisherName());

            columnIndex = record.getColumnIndex("instagram_posting_date");
            record.setValue(columnIndex, origin.getPostingDate());
        }
    }

    @Override
    public StorageRecord getOriginItem(Long id) {
        // Returns the first row whose metadata_item_id equals id.
        return MediaMetadataUtils.findFirstItem("metadata_item_id", id, getTable());
    }

}
