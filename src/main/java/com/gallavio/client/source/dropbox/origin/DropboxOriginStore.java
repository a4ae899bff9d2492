/*
 * Keeps the Dropbox path and link of metadata items in a sorted platform table named after the
 * source, with one row per item linked through metadata_item_id. populate fills a record from an
 * origin, getOriginItem finds a row by metadata id, and findMetadataIdsByPath searches paths by
 * substring. Queries open the table, read it, then close both the table and its cursor. They
 * swallow I/O errors, so callers get false or an empty list.
 */
package com.gallavio.client.source.dropbox.origin;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.photo.MediaItem2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxOriginStore implements OriginStore {
    private static final String[] COLUMNS = {
            "_id",
            "metadata_item_id",
            "dropbox_path",
            "dropbox_link"
    };

    /**
     * One entry per column in COLUMNS, in the same order: _id and metadata_item_id get 1, the path
     * and link get 0.
     */
    private static final int[] INDEXED = {
            1,
            1,
            0,
            0
    };

    /**
     * hasItems and findMetadataIdsByPath treat a null table as empty.
     */
    private MetadataTable table;

    public DropboxOriginStore(BaseSyncSource source) {
        this(source.getName());
    }


    @Override
    public MetadataTable getTable() {
        return table;
    }

    public boolean hasItems() {
        if (table == null) {
            return false;
        }

        boolean hasmore = false;
        RecordCursor cursor = null;

        try {
            table.open();
            RecordFilter filter = table.createQueryFilter();
            cursor = table.query(filter);
            // Reports whether the default query filter yields at least one row; an IOException
            // leaves hasmore false.
            hasmore = cursor.hasMoreElements();
        } catch (IOException e) {
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                //ignore
            }

            try {
                cursor.close();
            } catch (Exception e) {
                //ignore
            }
        }
        return hasmore;
    }


    public DropboxOriginStore(String key) {
        // The table name comes from the source name, so source "pics" gives
        // "pics_dropbox_metadata".
        String tableName = key + "_dropbox_metadata";
        table = (MetadataTable) PlatformLocator.createTableSorted(tableName, COLUMNS, INDEXED, 0, true);
    }

    @Override
    public void populate(StorageRecord destMetadataItem, MediaItem2.Origin2 origin, Long itemId) {
        // A null origin leaves the record unchanged; otherwise the metadata id, link and path are
        // written into their columns.
        if (origin != null) {
            destMetadataItem.setField(destMetadataItem.getColumnIndex("metadata_item_id"), (Object) itemId);
            destMetadataItem.setField(destMetadataItem.getColumnIndex("dropbox_link"), origin.getLink());
            destMetadataItem.setField(destMetadataItem.getColumnIndex("dropbox_path"), origin.getPath());
        }
    }

    @Override
    public StorageRecord getOriginItem(Long metadataItemId) {
        return MediaMetadataUtils.findFirstItem("metadata_item_id", metadataItemId, getTable());
    }


    /**
     * Returns the ids of the metadata items whose dropbox path contains the given text.
     */
    public List<Long> findMetadataIdsByPath(String path) {
        List<Long> result = new ArrayList<Long>();

        if (table == null) {
            return result;
        }

        // An empty table gives an empty list without running the LIKE query. hasItems opens and
        // closes the table itself, so it runs before the open below.
        if (!hasItems()) {
            return result;
        }

        // Wraps the text for a substring match: "Camera" becomes "%Camera%" and matches
        // "/Photos/Camera/a.jpg". An empty string gives "%%", which matches every non-null path.
        String val = "%" + path + "%";
        RecordCursor cursor = null;

        try {
            table.open();

            String[] columns = {"metadata_item_id"};
            // With this ESCAPE clause, a backslash in the pattern makes the following % or _
            // literal; the given text is inserted unchanged.
            String filter = "dropbox_path" + " LIKE ? ESCAPE '\\' ";
            String[] filterParams = {val};

            cursor = table.queryColumns(columns, null, filter, filterParams,
                    null, null, null, null, null, true);

            // Only metadata_item_id is selected. If an IOException occurs mid-read, the ids
            // collected so far are returned.
            while (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();

                int idx = item.getColumnIndex("metadata_item_id");
                Long id = item.getLongField(idx);
                result.add(id);
            }
        } catch (IOException e) {

        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }

            try {
                cursor.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }
}
