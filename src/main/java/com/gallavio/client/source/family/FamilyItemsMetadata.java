/*
 * Stores metadata of family media items in one local table shared by all instances through a
 * static field. The first constructor call builds the table and a guid index, and later instances
 * reuse it. Lookups go through MediaMetadataUtils by id or guid, writes open and close the table
 * per call and log failures instead of throwing, while the two column-adding methods are schema
 * upgrades that rethrow their errors.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;

public class FamilyItemsMetadata {

    private static final int TABLE_VERSION = 0;
    private static final String[] COLUMNS = {
            "id", "parent_folder_id", "name",
            "item_path", "item_remote_url",
            "item_etag", "item_remote_dirty",
            "thumbnail_path",
            "thumbnail_remote_url", "thumbnail_etag",
            "thumbnail_remote_dirty", "preview_path",
            "preview_remote_url", "preview_etag",
            "preview_remote_dirty", "creation_date",
            "modification_date", "last_modified",
            "remote_last_update", "synchronized",
            "deleted", "dirty",
            "dirty_content", "size",
            "guid", "mime",
            "upload_content_status", "ignore_preview",
            "upload_permanent_errors", "sync_status",
            "exported", "exif_width",
            "exif_height", "exif_device_model",
            "exif_device_maker", "duration",
            "media_type", "owner",
            "posting_date",
            "exif_orientation", "origin",
            "native_folder_name", "uploaded",
            "client_properties",
            "item_uri"
    };

    // A '1' marks a long column, a '0' a text column, in the order of the names above.
    private static final int COLUMN_TYPES[] = {
            1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1,
            1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0
    };

    /**
     * Static, so every instance and subclass reads and writes the same table object.
     */
    protected static MetadataTable table;

    public FamilyItemsMetadata(){
        initTable();
    }

    /**
     * Synchronized on the instance; the table and its index are created only while the static
     * field is still null.
     */
    private synchronized void initTable(){
        if(table == null){
            table = (MetadataTable) PlatformLocator.createTableSorted("family_metadata", COLUMNS, COLUMN_TYPES,
                    TABLE_VERSION, true);
            createGuidIndex();
        }
    }

    /**
     * Returns the first row whose guid matches; the index from createGuidIndex covers this column.
     */
    public StorageRecord getByGuid(String guid) {
        return  MediaMetadataUtils.findFirstItem("guid", guid, table);
    }

    public StorageRecord getById(Long id) {
        return MediaMetadataUtils.findItem(id, table);
    }

    /**
     * Null both when no item has this id and when its owner column is null.
     */
    public String getOwner(Long itemId) {
        StorageRecord r = MediaMetadataUtils.findItem(itemId, table);
        if (r != null) {
            return r.getNullableString(r.columnIndex("owner"));
        }
        return null;
    }

    protected void createGuidIndex(){
        try {
            table.open();
            try {
                // For a table named T this runs CREATE INDEX IF NOT EXISTS T_guid_index ON
                // T(guid), so running it again is a no-op.
                table.execSql("CREATE INDEX IF NOT EXISTS " +
                        table.getTableName() + "_guid_index ON " +
                        table.getTableName() + "(" +
                        "guid" + ");");
            } finally {
                table.close();
            }
        } catch (Exception ex) {
            // The failure is logged without the exception, and construction carries on without the
            // index.
            AppLogger.error(FamilyItemsMetadata.class.getSimpleName(), "Failed to create guid index on table: " + table.getTableName());
        }
    }

    public MetadataTable getTable() {
        return table;
    }

    public void resetTable() {
        try {
            table.open();
            table.clear();
        }
        catch (Exception ex) {
            AppLogger.error("FamilyItemsMetadata", "Failed to reset family table", ex);
        }
        finally {
            try {
                table.close();
            }
            catch (Exception ex) {
                // Nothing to do
            }
        }
    }

    /**
     * Static and not tied to this class's table: reads media_type from whichever table is passed
     * in, for the item found by id.
     */
    public static String getMediaType(Long itemId, Table table) {
        StorageRecord r = MediaMetadataUtils.findItem(itemId, table);
        return r.getNullableString(r.columnIndex("media_type"));
    }

    /**
     * Same as updateItem with canUpdateUrl set to true.
     */
    public void saveItem(StorageRecord r) {
        updateItem(r, true);
    }

    /**
     * Upgrade step that adds uploaded as a long column defaulting to 0 inside a transaction, and
     * only when the column is missing. Errors from addColumn are logged and rethrown;
     * endTransaction runs either way and its own IOException is ignored.
     */
    public void addUploadedColumn() throws Exception {
        table.open();
        if (!table.hasColumn("uploaded")) {
            table.beginTransaction();
            try {
                table.addColumn("uploaded", "long", "0");
                table.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(FamilyItemsMetadata.class.getSimpleName(), () ->"Error adding '" +
                        "uploaded" + "' column to database.", e);
                throw e;
            } finally {
                try {
                    table.endTransaction();
                } catch (IOException iex) {
                    // nothing
                }
            }
        } else {
            AppLogger.info(FamilyItemsMetadata.class.getSimpleName(), () ->"not updating the table since the " +
                    "colum: " + "uploaded" + " already exists");
        }
    }

    public StorageRecord newRow() {
        return table.newRow();
    }

    /**
     * False when the item is missing or has no owner; otherwise an exact, case-sensitive match
     * against userId.
     */
    public boolean isOwnedBy(Long id, String userId) {
        String owner = getOwner(id);
        return owner != null && owner.equals(userId);
    }

    /**
     * Insert, update and delete each open and close the table themselves and only log failures, so
     * callers cannot tell whether the write happened.
     */
    public void insertItem(StorageRecord r) {
        try {
            table.open();
            table.insert(r);
        }
        catch (Exception ex) {
            AppLogger.error("FamilyItemsMetadata", "Failed to add item to family table", ex);
        }
        finally {
            try {
                table.close();
            }
            catch (Exception ex) {
                // Nothing to do
            }
        }
    }

    /**
     * canUpdateUrl is forwarded unchanged to the table's update.
     */
    public void updateItem(StorageRecord r, boolean canUpdateUrl) {
        try {
            table.open();
            table.update(r, canUpdateUrl);
        }
        catch (Exception ex) {
            AppLogger.error("FamilyItemsMetadata", "Failed to update item to family table", ex);
        }
        finally {
            try {
                table.close();
            }
            catch (Exception ex) {
                // Nothing to do
            }
        }
    }

    public void deleteItem(Long id) {
        try {
            table.open();
            table.delete(id);
        } catch (Exception ex) {
            AppLogger.error("FamilyItemsMetadata", "Failed to update item to family table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
                // Nothing to do
            }
        }
    }

    /**
     * Adds client_properties as a text column with the same transaction handling as
     * addUploadedColumn, but without checking hasColumn first; whatever addColumn throws is logged
     * and rethrown.
     */
    public void addClientPropertiesColumn() throws Exception {
        table.open();
        table.beginTransaction();
        try {
            table.addColumn("client_properties", "text");
            table.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error(FamilyItemsMetadata.class.getSimpleName(), () ->"Error adding '" +
                    "client_properties" + "' column to database.", e);
            throw e;
        } finally {
            try {
                table.endTransaction();
            } catch (IOException iex) {
                // nothing
            }
        }
    }
}
