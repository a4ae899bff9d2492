/*
 * Keeps per-item Facebook origin details (publisher, album, link, posting date, size and tagged
 * flag) in a sorted table named after the source type. populate copies fields from a sync Origin2
 * onto a record tied to a metadata item id. getOriginItem returns the first row with that id.
 * searchItemIds matches album and publisher with LIKE and returns the matching metadata item ids.
 * The query methods open the table and, in finally, close both table and cursor, swallowing IO
 * errors and returning false or an empty list.
 */
package com.gallavio.client.source.facebook;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.photo.MediaItem2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookMetadataStore implements OriginStore {

    /**
     * Column names line up by position with COLUMN_FLAGS, so both arrays must keep the same length
     * and order.
     */
    private static final String[] COLUMNS = {
            "_id",
            "metadata_item_id", // This is a reference to the metadata item id
            "facebook_publisher",
            "facebook_album",
            "facebook_link",
            "facebook_posting_date",
            "facebook_width",
            "facebook_height",
            "facebook_tagged",
    };
    /**
     * The id and numeric columns carry flag 1 and the text columns carry 0.
     */
    private static final int[] COLUMN_FLAGS = {
            /* _id */ 1,
            /* metadata_item_id */ 1,
            /* facebook_publisher */ 0,
            /* facebook_album */ 0,
            /* facebook_link */ 0,
            /* facebook_posting_date */ 1,
            /* facebook_width */ 1,
            /* facebook_height */ 1,
            /* facebook_tagged */ 1,
    };

    /**
     * Set once by the constructor; hasItems and searchItemIds treat a null table as holding no
     * rows.
     */
    private MetadataTable table;

    public FacebookMetadataStore(BaseSyncSource source) {
        // The source's path is used as the source type when naming the table.
        this(source.getPath());
    }

    private String getTableName(String sourceType) {
        // "pictures" maps to "facebook_metadata"; any other type is prefixed, e.g. "videos" gives
        // "videos_facebook_metadata".
        if ("pictures".equals(sourceType)) {
            return "facebook_metadata";
        }
        return sourceType + "_facebook_metadata";
    }

    @Override
    public MetadataTable getTable() {
        return this.table;
    }

    public FacebookMetadataStore(String sourceType) {
        String tableName = getTableName(sourceType);

        table = (MetadataTable) PlatformLocator.createTableSorted(tableName, COLUMNS, COLUMN_FLAGS, 0, true);
    }

    @Override
    public void populate(StorageRecord record, MediaItem2.Origin2 origin, Long metadataId) {
        // A null origin leaves the record untouched, including metadata_item_id.
        if (origin != null) {
            int columnIndex;

            columnIndex = record.getColumnIndex("metadata_item_id");
            record.setValue(columnIndex, metadataId);

            columnIndex = record.getColumnIndex("facebook_publisher");
            record.setValue(columnIndex, origin.getPublisherName());

            columnIndex = record.getColumnIndex("facebook_album");
            record.setValue(columnIndex, origin.getAlbumName());

            columnIndex = record.getColumnIndex("facebook_link");
            record.setValue(columnIndex, origin.getLink());

            columnIndex = record.getColumnIndex("facebook_posting_date");
            record.setValue(columnIndex, origin.getPostingDate());

            columnIndex = record.getColumnIndex("facebook_width");
            // getWidth and getHeight must be non-null here; each value is narrowed to int before
            // being stored as a Long.
            record.setValue(columnIndex, Long.valueOf(origin.getWidth().intValue()));

            columnIndex = record.getColumnIndex("facebook_height");
            record.setValue(columnIndex, Long.valueOf(origin.getHeight().intValue()));

            // The tagged column is written only when the origin reports a value, stored as 1 or 0;
            // otherwise it keeps whatever the record held.
            if (origin.getTagged() != null) {
                boolean tagged = origin.getTagged();
                columnIndex = record.getColumnIndex("facebook_tagged");
                record.setValue(columnIndex, tagged ? 1L : 0L);
            }
        }
    }

    /**
     * Reports whether the table holds at least one row, using an unfiltered query; an IOException
     * yields false.
     */
    public boolean hasItems() {
        if (table == null) {
            return false;
        }
        RecordCursor originCursor = null;
        boolean result = false;
        try {
            table.open();
            RecordFilter countFB = table.createQueryFilter();
            originCursor = table.query(countFB);
            // The loop body runs at most once, so it acts as a check for a first row.
            while (originCursor.hasMoreElements()) {
                result = true;
                break;
            }
        } catch (IOException e) {
        } finally {
            try {
                this.table.close();
            } catch (IOException e) {
            }
            if (originCursor != null) {
                try {
                    originCursor.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    @Override
    public StorageRecord getOriginItem(Long id) {
        return MediaMetadataUtils.findFirstItem("metadata_item_id", id, getTable());
    }

    public List<Long> searchItemIds(String filter) {
        List<Long> ids = new ArrayList<Long>();
        if (table == null) {
            return ids;
        }
        // hasItems opens and closes the table itself, so the search reopens it below; an empty
        // table skips the query.
        if (hasItems()) {
            RecordCursor originCursor = null;
            // Wraps the filter for a substring match, e.g. "Trip" becomes "%Trip%". Any % or _ in
            // the filter still acts as a wildcard unless the caller escapes it with a backslash.
            String searchPattern = "%" + filter + "%";
            try {
                this.table.open();
                // Selects only metadata_item_id, and both placeholders are bound to the same
                // pattern, so a match on either album or publisher counts.
                originCursor = table.select(
                        new String[] {
                                "metadata_item_id"
                        },
                        null, "facebook_album LIKE ? ESCAPE '\\' OR facebook_publisher LIKE ? ESCAPE '\\' ",
                        new String[] {
                                searchPattern, searchPattern
                        },
                        null, null, null, null, null, true);
                while (originCursor.hasMoreElements()) {
                    StorageRecord originItem = originCursor.nextElement();
                    // Ids are collected in cursor order.
                    ids.add(originItem.getLong(originItem.getColumnIndex("metadata_item_id")));
                }
            } catch (IOException e) {
            } finally {
                try {
                    this.table.close();
                } catch (IOException e) {
                }
                if (originCursor != null) {
                    try {
                        originCursor.close();
                    } catch (Exception e) {
                    }
                }

            }
        }
        // The list is empty when the table is null, holds no rows or fails with an IOException.
        return ids;
    }
}
