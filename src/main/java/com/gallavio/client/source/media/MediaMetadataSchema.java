/*
 * Builds two metadata tables, a main one and an excluded one, from one column layout, and upgrades
 * their stored schema step by step to version 2. The layout is assembled by joining base,
 * subclass-supplied extra, sync and parent column arrays in that order, with parallel flag and
 * index-flag arrays built the same way, so subclasses extend it by overriding the getExtra hooks.
 * upgradeSchema is the entry point. It chains the version 0 to 1 migration, which adds sync
 * columns and moves HTTP URLs out of the local path columns, into the version 1 to 2 migration,
 * which adds the parent folder column. Each step runs on both tables.
 */
package com.gallavio.client.source.media;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MediaMetadataSchema {
    
    private static final String LOG_TAG = "MediaMetadataVersion2";
    
    /**
     * Column names in storage order. BASE_FLAGS and INDEX_FLAGS each hold one entry per name here
     * at the same positions, 22 in all.
     */
    private static final String[] BASE_COLUMNS = {"id",
        "name", 
        "thumbnail_path", 
        "preview_path", 
        "item_path", 
        "order_date",
        "last_modified",
        "synchronized",
        "deleted",
        "dirty",
        "dirty_content",
        "size",
        "guid",
        "mime", 
        "item_remote_url",
        "upload_content_status",
        "ignore_preview",
        "remote_crc",
        "upload_permanent_errors",
        "blacklisted",
        "sync_status",
        "exported"};
    /**
     * Columns added by the version 0 to 1 migration. In the full layout they follow the base and
     * extra columns, and SYNC_FLAGS matches them one to one.
     */
    private static final String[] SYNC_COLUMNS = {"item_etag", "item_remote_dirty", "thumbnail_remote_url",
        "thumbnail_etag", "thumbnail_remote_dirty",
        "preview_remote_url", "preview_etag", "preview_remote_dirty"};
    /**
     * Column added by the version 1 to 2 migration; it is always last in the layout.
     */
    private static final String[] PARENT_COLUMNS = {"parent_folder_id"};

    private static final int[] BASE_FLAGS = { 1, // id
        0, // name
        0, // thumbnail_path
        0, // preview_path
        0, // item_path
        1, // order_date
        1, // last_modified
        1, // synchronized
        1, // deleted
        1, // dirty
        1, // dirty_content
        1, // size
        0, // guid
        0, // mime
        0, // item_remote_url
        1, // upload_content_status
        1, // ignore_preview
        0, // remote_crc
        1, // upload_permanent_errors
        1, // blacklisted
        1, // sync_status
        0, // exported
    };
    
    private static final int[] SYNC_FLAGS = { 0, // item_etag
        1, // item_remote_dirty
        0, // thumbnail_remote_url
        0, // thumbnail_etag
        1, // thumbnail_remote_dirty
        0, // preview_remote_url
        0, // preview_etag
        1, // preview_remote_dirty
    };
    private static final int[] PARENT_FLAGS = { 1}; // parent_folder_id

    /**
     * Index flags for the base columns, with only order_date set. getIndexFlags appends the extra,
     * sync (LEGACY_FLAGS) and parent (LEGACY_INDEX_FLAGS) entries so the result lines up position
     * by position with getColumnNames.
     */
    protected static final int[] INDEX_FLAGS = {0, 0, 0, 0, 0, // id, name, thumbnail_path, preview_path, item_path
        1, // order_date
        0, // last_modified
        0, // synchronized
        0, // deleted
        0, // dirty
        0, // dirty_content
        0, // size
        0, // guid
        0, // mime
        0, // item_remote_url
        0, // upload_content_status
        0, // ignore_preview
        0, // remote_crc
        0, // upload_permanent_errors
        0, // blacklisted
        0, // sync_status
        0, // exported
    };

    private static final int[] LEGACY_FLAGS = {0, 0, 0, 0, 0, 0, 0, 0}; // sync columns
    private static final int[] LEGACY_INDEX_FLAGS = {0}; // parent_folder_id


    /**
     * Creates both tables at once. Because initTables calls the overridable column hooks, subclass
     * overrides run before the subclass constructor body and must not rely on its instance fields.
     */
    public MediaMetadataSchema(String tableName) {
        initTables(tableName);
    }

    
    private static final HashMap<String, Long> CODE_IDS = new HashMap<String, Long>();
    static {
        CODE_IDS.put("MED-1016", 5L);
        CODE_IDS.put("MED-1017", 4L);
        CODE_IDS.put("MED-1021", 7L);
    }
    
    /**
     * Both tables share the same column layout, and every migration step is applied to each of
     * them.
     */
    private MetadataTable metadata;
    private MetadataTable excludedMetadata;

    

    /**
     * Migrates the main table first, then the excluded one.
     */
    private void migrateFromVersion0() {
        
        // migrates the old records to the new one
        migrateMetadataFromVersion0ToVersion1(getMetadata());
        migrateMetadataFromVersion0ToVersion1(getExcludedMetadata());
    }

    
    private void migrateFromVersion1() {
        
        // add the folders columns
        migrateMetadataFromVersion1ToVersion2(getMetadata());
        migrateMetadataFromVersion1ToVersion2(getExcludedMetadata());
    }
    
    /**
     * Both tables take their names from tableName with different suffixes; for example, music
     * gives music_metadata and music_excluded_metadata.
     */
    protected void initTables(String tableName) {
        metadata = (MetadataTable)PlatformLocator.createTableIndexed(tableName + "_metadata", getColumnNames(), getColumnFlags(), getIndexFlags(), 0, true);
        excludedMetadata = (MetadataTable)PlatformLocator.createTableIndexed(tableName + "_excluded_metadata", getColumnNames(), getColumnFlags(), getIndexFlags(), 0, true);
    }


    /**
     * With no extra columns this yields 22 + 8 + 1 = 31 names. MusicMetadataSchema inserts its 7
     * track columns after the base ones, which gives 38.
     */
    protected String[] getColumnNames() {
        return concatStringArrays(BASE_COLUMNS, getExtraColumns(), SYNC_COLUMNS, PARENT_COLUMNS);
    }

    /**
     * Built in the same order as getColumnNames, so flag i describes column i.
     */
    protected int[] getColumnFlags() {
        return concatIntArrays(BASE_FLAGS, getExtraColumnFlags(), SYNC_FLAGS, PARENT_FLAGS);
    }
    
    public MetadataTable getExcludedMetadata() {
        return excludedMetadata;
    }
    
    public MetadataTable getMetadata() {
        return metadata;
    }
    
    /**
     * True for a missing version and for versions 0 and 1, which are the cases where upgradeSchema
     * does migration work.
     */
    public static boolean isLegacyVersion(String schemaVersion) {
        return schemaVersion == null || "0".equals(schemaVersion) ||
        "1".equals(schemaVersion);
    }
    
    /**
     * Brings both tables up to version 2. Null or 0 runs the 0 to 1 step and then falls through to
     * the 1 to 2 step. Version 1 runs only the second step, and 2 returns at once. Any other
     * string matches no branch, so nothing is done. The new version is not stored here.
     */
    public void upgradeSchema(String schemaVersion) {

        if ("2".equals(schemaVersion)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(LOG_TAG, "No need to upgrade metadata schema");
            }
            return;
        }
        if (schemaVersion == null || "0".equals(schemaVersion)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(LOG_TAG, "Migrating metadata from version " + schemaVersion + " to version 1");
            }
            // upgrade schema 0 to schema 1
            migrateFromVersion0();
            // Reassigning the version lets the next check run the 1 to 2 migration in the same
            // call.
            schemaVersion = "1";
        }
        if ("1".equals(schemaVersion)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(LOG_TAG, "Migrating metadata from version " + schemaVersion + " to version 2");
            }
            // upgrade schema 1 to schema 2
            migrateFromVersion1();
        }
    }
    
    /**
     * Index-flag hook for the extra columns, where null means none. It must return as many entries
     * as getExtraColumns has columns, or the index flags fall out of alignment with the columns.
     */
    protected int[] getExtraFlags() {
        return null;
    }
    
    protected String[] getExtraColumns() {
        return null;
    }
    
    protected int[] getExtraColumnFlags() {
        return null;
    }

    /**
     * Example: 22 base entries, no extras, 8 legacy sync entries and 1 parent entry give 31, the
     * same count as getColumnNames.
     */
    protected int[] getIndexFlags() {
        return concatIntArrays(INDEX_FLAGS, getExtraFlags(), LEGACY_FLAGS, LEGACY_INDEX_FLAGS);
    }
    
    /**
     * Null arguments are skipped, which lets the extra-column hooks return null. The total length
     * is counted first so the list and the result array are sized exactly.
     */
    private String[] concatStringArrays(String[] ... arrays) {
        int len = 0;
        for (String[] arr: arrays) {
            if (arr != null) {
                len += arr.length;
            }
        }
        List<String> res = new ArrayList<String>(len);
        for (String[] arr: arrays) {
            if (arr != null) {
                res.addAll(Arrays.asList(arr));
            }
        }
        return res.toArray(new String[len]);        
    }

    /**
     * Same two-pass scheme for ints. Null arrays are skipped and the values are copied in argument
     * order.
     */
    private int[] concatIntArrays(int[] ... arrays) {
        int len = 0;
        for (int[] arr: arrays) {
            if (arr != null) {
                len += arr.length;
            }
        }
        int[] res = new int[len];
        int i =0;
        for (int[] arr: arrays) {
            if (arr != null) {
                for (int n : arr) {
                    res[i++] = n;
                }
            }
        }
        return res;
    }
    
    /**
     * Migrates the metadata from version 0 to version 1
     */
    private void migrateMetadataFromVersion0ToVersion1(MetadataTable metadata) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOG_TAG, "migrateMetadataFromVersion0ToVersion1: " + metadata.getTableName());
        }
        // Adds the eight sync columns inside one transaction and schema change. A failure on a
        // single column is logged by addColumn and does not stop the others. The end calls run in
        // finally with their own errors ignored. The data migration then runs even if this schema
        // step failed.
        try {
            metadata.beginTransaction();
            metadata.beginSchemaChange();
            
            // add the columns for server sync
            addColumn(metadata, "item_etag", "text");
            addColumn(metadata, "item_remote_dirty", "integer");
            addColumn(metadata, "thumbnail_remote_url", "text");
            addColumn(metadata, "thumbnail_etag", "text");
            addColumn(metadata, "thumbnail_remote_dirty", "integer");
            addColumn(metadata, "preview_remote_url", "text");
            addColumn(metadata, "preview_etag", "text");
            addColumn(metadata, "preview_remote_dirty", "integer");

            // All columns added >Commit<  schema changes
            metadata.commitSchemaChange();

        } catch (Exception e) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, "Cannot migrate metadata schema for table " + metadata.getTableName(), e);
            }
        } finally {
            try {
                // The schema change is ended before the transaction, the reverse of the order in
                // which they began.
                metadata.endSchemaChange();
                metadata.endTransaction();
            } catch (Exception ignored) {}
        }

        // Do the data migration
        migrateDataFromVersion0ToVersion1(metadata);
    }

    /**
     * Migrates the metadata from version 1 to version 2
     */
    private void migrateMetadataFromVersion1ToVersion2(MetadataTable metadata) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOG_TAG, "migrateMetadataFromVersion1ToVersion2: " + metadata.getTableName());
        }
        // Adds parent_folder_id as an integer column and passes -1, as text, as its default value,
        // inside the same transaction and schema-change bracket as the 0 to 1 step.
        try {
            metadata.beginTransaction();
            metadata.beginSchemaChange();
            
            // add the parent folder column
            addColumn(metadata, "parent_folder_id", "integer", String.valueOf(-1L));

            // All columns added >Commit<  schema changes
            metadata.commitSchemaChange();

        } catch (Exception e) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, "Cannot migrate metadata schema for table " + metadata.getTableName(), e);
            }
        } finally {
            try {
                metadata.endSchemaChange();
                metadata.endTransaction();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Logs and swallows the failure so one bad column does not abort the remaining ones. Unlike
     * other log calls here, it does not first check isLoggable.
     */
    private void addColumn(MetadataTable table, String columnName, String type) {
        try { 
            table.addColumn(columnName, type);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to add column: " + columnName, e);
        }
    }

    /**
     * Same as the three-argument form, but passes a default value to the table.
     */
    private void addColumn(MetadataTable table, String columnName, String type, String defval) {
        try { 
            table.addColumn(columnName, type, defval);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to add column: " + columnName, e);
        }
    }


    /**
     * Migrates the metadata from version 0 to version 1
     * @param metadata can be a media table or an excluded media table
     */
    private void migrateDataFromVersion0ToVersion1(Table metadata) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(LOG_TAG, "migrateDataFromVersion0ToVersion1: " + metadata.getTableName());
        }
        // Changed rows are queued and written in one batch after the whole cursor has been read.
        RecordCursor c = null;
        Vector<Table.TupleOperation> operations = new Vector<Table.TupleOperation>();
        try {
            metadata.beginTransaction();
            c = metadata.selectAll();
            
            // Column indices are looked up by name once, before the loop. The remote URL columns
            // come from the schema step that runs just before this one.
            int fileURIColIndex = metadata.getColumnIndex("item_path");
            int thumbnailURIColIndex = metadata.getColumnIndex("thumbnail_path");
            int previewURIColIndex = metadata.getColumnIndex("preview_path");
            int thumbnailRemoteURLColIndex = metadata.getColumnIndex("thumbnail_remote_url");
            int previewRemoteURLColIndex = metadata.getColumnIndex("preview_remote_url");
            int itemRemoteURLColIndex = metadata.getColumnIndex("item_remote_url");
                        
            while(c.hasMoreElements()) {
                StorageRecord cursorRecord = c.nextElement();
                
                // Prepare for update
                StorageRecord record = metadata.findById(cursorRecord.getId());

                // Set when any of the three path columns changes, so untouched rows are not
                // queued.
                boolean dirty = false;

                String fileURI = cursorRecord.getString(fileURIColIndex);
                String thumbnailURI = cursorRecord.getString(thumbnailURIColIndex);
                String previewURI = cursorRecord.getString(previewURIColIndex);
                    
                // Check whether the fileURI is remote
                if (MediaMetadataUtils.isHttpUrl(fileURI)) {
                    // A remote item URL is moved from the item path to the item remote URL column.
                    record.setString(fileURIColIndex, "");
                    record.setString(itemRemoteURLColIndex, fileURI);
                    dirty = true;
                }
                
                // Check whether the thumbnailURI is remote
                if (MediaMetadataUtils.isHttpUrl(thumbnailURI)) {
                    record.setString(thumbnailURIColIndex, "");
                    record.setString(thumbnailRemoteURLColIndex, thumbnailURI);
                    dirty = true;
                }
                
                // Check whether the previewURI is remote
                if (MediaMetadataUtils.isHttpUrl(previewURI)) {
                    record.setString(previewURIColIndex, "");
                    record.setString(previewRemoteURLColIndex, previewURI);
                    dirty = true;
                }
                
                // Only rows with at least one moved URL become a TupleOperation in the batch.
                if (dirty) {
                    operations.addElement(metadata.new TupleOperation(1, record));
                }
            }
            
            // A failed batch is logged but not rethrown, so the caller goes on to the next table.
            if (operations.size() > 0) {
                try {
                    metadata.updateBatch(operations);
                } catch (Exception e) {
                    // A bad exception here it is really not catastrofic
                    // and we should proceed
                    if (AppLogger.isLoggable(0)) {
                        AppLogger.error(LOG_TAG, "Cannot migrate data for table " + metadata.getTableName(), e);
                    }
                }
            }
            
        } catch (Exception e) {
            // A exception here it is really not catastrofic
            // and we should proceed
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, "Cannot migrate data for for table " + metadata.getTableName(), e);
            }
        } finally {
            try {
                // The transaction is ended before the cursor is closed. Errors from either are
                // ignored so the other still runs.
                metadata.endTransaction();
            } catch (Exception e) {
                // No problem here
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // No problem here
                }
            }
        }
    }




}
