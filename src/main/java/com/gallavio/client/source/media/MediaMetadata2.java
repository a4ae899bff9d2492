/*
 * Builds and maintains a pair of sorted storage tables for media items: a main table and an
 * excluded table, both sharing one column layout. That layout is the concatenation of overridable
 * column-name groups and a parallel array of type flags, and the two must stay aligned index by
 * index. The constructor opens both tables and adds indexes. Later, upgradeSchema walks a stored
 * version string forward one step at a time, either copying rows out of legacy tables or adding
 * columns to both tables. The class also answers ParentMapping with the column names that link an
 * item to its parent folder.
 */
package com.gallavio.client.source.media;

import com.gallavio.client.source.ParentMapping;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Defines the metadata table for media items (gallery or files)
 */
public class MediaMetadata2 implements ParentMapping {

    /**
     * 31 core columns; their positions must line up with baseFlags entry for entry.
     */
    private static final String[] baseColumns = { 
        "id",
        "parent_folder_id",
        "name", 
        "item_path", 
        "item_remote_url", 
        "item_etag", 
        "item_remote_dirty", 
        "thumbnail_path", 
        "thumbnail_remote_url", 
        "thumbnail_etag", 
        "thumbnail_remote_dirty", 
        "preview_path", 
        "preview_remote_url", 
        "preview_etag", 
        "preview_remote_dirty", 
        "creation_date", 
        "modification_date", 
        "last_modified", 
        "remote_last_update", 
        "synchronized", 
        "deleted", 
        "dirty", 
        "dirty_content",
        "size", 
        "guid", 
        "mime", 
        "upload_content_status", 
        "ignore_preview",
        "upload_permanent_errors",
        "sync_status",
        "exported"
    };
    
    /**
     * Each single-entry group below is added by its own upgrade step and has a matching one-entry
     * flag array.
     */
    private static final String[] originColumns = { "origin" };

    private static final String[] mediaTypeColumns = { "media_type" };

    private static final String[] favoriteColumns = { "favorite" };    
    
    private static final String[] ownerColumns = { "owner" };
        
    private static final String[] nativeFolderNameColumns = { "native_folder_name" }; 

    private static final String[] uploadedColumns = { "uploaded" };

    private static final String[] clientPropertiesColumns = { "client_properties" }; 
    
    private static final String[] itemUriColumns = { "item_uri" }; 
    
    
    // Column types: a '1' marks a long column, a '0' a text column.
    // The order of the values must match the order of the column names above
    private static final int[] baseFlags =      { 1,1,0,0,0,0,1,0,0,0,1,0,0,0,1,1,1,1,1,1,1,1,1,1,0,0,1,1,1,1,0 };
    /**
     * Flag groups mirror the column groups above, so changing one requires the same change in its
     * partner.
     */
    private static final int[] originFlags =    { 0 };
    private static final int[] mediaTypeFlags = { 0 };
    private static final int[] favoriteFlags  = { 1 };
    private static final int[] ownerFlags     = { 0 };
    private static final int[] nativeFolderNameFlags = { 0 };
    private static final int[] uploadedFlags  = { 1 };
    private static final int[] clientPropertiesFlags = { 0 };
    private static final int[] itemUriFlags = { 0 };

    /**
     * Main table of items, created by openTables and exposed through getTable3 and getTable.
     */
    protected MetadataTable table;
    /**
     * Second table with the same columns, migrated and extended together with the main table at
     * every upgrade step.
     */
    protected MetadataTable excludedTable;
    protected String tableName;

   
    /**
     * The constructor calls the overridable column and flag getters through openTables, so
     * subclass overrides run before subclass instance fields are set; they should return static
     * data.
     */
    public MediaMetadata2(String tableName) {
        this.tableName = tableName;        
        
        openTables(tableName);
        createIndexes();
    }

    /**
     * The group order here must match allFlags exactly. With the defaults, 31 base columns plus 8
     * single columns and a null extra group give 39 columns.
     */
    private final String[] allColumns() {
        return concatStringArrays(
                getBaseColumns(), 
                getOriginColumns(),
                getExtraColumns(),
                getMediaTypeColumns(),
                getFavoriteColumns(),
                getOwnerColumns(),
                getNativeFolderNameColumns(),
                getUploadedColumns(),
                getClientPropertiesColumns(),
                getItemUriColumns()); 
    }
    
    /**
     * Concatenates flags in the same group order as allColumns, so index n of the flags describes
     * column n.
     */
    private final int[] allFlags() {
        return concatIntArrays(
                getBaseFlags(), 
                getOriginFlags(),                             
                getExtraFlags(),
                getMediaTypeFlags(),
                getFavoriteFlags(),
                getOwnerFlags(),
                getNativeFolderNameFlags(),
                getUploadedFlags(),
                getClientPropertiesFlags(),
                getItemUriFlags());
    }

    /**
     * Upgrade the metadata tables from the old metadata version to metadata version 3
     * by reading each record out of the old tables and copying it into the new tables.
     */
    private void upgradeToVersion3() {
        // Upgrade both the metadata and the exclude metadata tables
        MediaMetadataSchema oldTable = createLegacyUpgrader();
        migrateMetadataFromVersion2ToVersion3(oldTable.getMetadata(), getTable3());
        migrateMetadataFromVersion2ToVersion3(oldTable.getExcludedMetadata(), getExcludedTable());
    }

    /**
     * Adds the origin column to the latest versions of the metadata
     */
    private void addOriginColumn() {
        // Only the main and excluded tables change here; each addColumn call logs any failure and
        // does not stop the upgrade.
        addColumn(getTable3(), "origin", "text");
        addColumn(getExcludedTable(), "origin", "text");
    }

    public MetadataTable getExcludedTable() {
        return excludedTable;
    }
    
    public MetadataTable getTable3() {
        return table;
    }

    protected void addClientPropertiesColumn() {
        addColumn(getTable3(), "client_properties", "text");
        addColumn(getExcludedTable(), "client_properties", "text");
    }

    protected void addItemUriColumn() {
        addColumn(getTable3(), "item_uri", "text");
        addColumn(getExcludedTable(), "item_uri", "text");
    }

    protected void addMediaTypeColumn() {
        // When a subclass supplies a default, such as "file", the column is added with that
        // default so existing rows receive it. Otherwise the column is added without one.
        String defaultMediaType = getMediaTypeDefault();
        if (defaultMediaType != null) {
            addColumn(getTable3(), "media_type", "text", defaultMediaType);
            addColumn(getExcludedTable(), "media_type", "text", defaultMediaType);            
        } else {
            addColumn(getTable3(), "media_type", "text");
            addColumn(getExcludedTable(), "media_type", "text");
        }
    }

    protected void addFavoriteColumn() {
        addColumn(getTable3(), "favorite", "long");
        addColumn(getExcludedTable(), "favorite", "long");
    }

    protected void addOwnerColumn() {
        addColumn(getTable3(), "owner", "text");
        addColumn(getExcludedTable(), "owner", "text");
    }

    protected void addNativeFolderNameColumn() {
        addColumn(getTable3(), "native_folder_name", "text");
        addColumn(getExcludedTable(), "native_folder_name", "text");
    }

    
    protected void addUploadedColumn() {
        addColumn(getTable3(), "uploaded", "long");
        addColumn(getExcludedTable(), "uploaded", "long");
    }
    
    protected void openTables(String tableName) {
        // Both tables get the same name prefix with different suffixes; for the table name
        // "gallery" this yields gallery_metadata2 and gallery_excluded_metadata2.
        table = (MetadataTable) PlatformLocator.createTableSorted(tableName + "_metadata2", allColumns(), allFlags(),
                0, true); 

        excludedTable = (MetadataTable) PlatformLocator.createTableSorted(tableName + "_excluded_metadata2", allColumns(), allFlags(),
                0, true); 
    }

    @Override
    public Table getTable() {
        // ParentMapping callers receive the main table; the excluded table is only reachable
        // through getExcludedTable.
        return getTable3();
    }
    
    /**
     * Adds an index on guid and a composite index on (name, size) to the main table only. IF NOT
     * EXISTS makes a repeat call harmless, and any failure is logged but not thrown, so
     * construction still finishes.
     */
    protected void createIndexes() {
        try {
            table.open();
            try {
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON "
                        + table.getName() + "(guid);");
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_name_and_size_index ON "
                        + table.getName() + "(name,size);");
            } finally {
                // The close sits in the inner finally so the table is closed even when an index
                // statement fails.
                table.close();
            }
        } catch(Exception e) {
            AppLogger.error("MediaMetadata","Failed to create guid index on table: " + table.getName());
        }
    }
    
    protected MediaMetadataSchema createLegacyUpgrader() {
        return new MediaMetadataSchema(tableName);
    }

    /**
     * I should be able to override this in order to add new
     * columns that are supported by the platform
     */
    protected String[] getBaseColumns() {
        // Subclasses widen this group by concatenating their own columns onto it, and they must
        // widen getBaseFlags in step with it.
        return baseColumns;
    }

    protected String[] getOriginColumns() {
        return originColumns;
    }

    protected String[] getMediaTypeColumns() {
        return mediaTypeColumns;
    }

    protected String[] getFavoriteColumns() {
        return favoriteColumns;
    }

    protected String[] getOwnerColumns() {
        return ownerColumns;
    }

    protected String[] getUploadedColumns() {
        return uploadedColumns;
    }

    protected String[] getClientPropertiesColumns() {
        return clientPropertiesColumns;
    }
    
    protected String[] getItemUriColumns() {
        return itemUriColumns;
    }
    
    protected String[] getNativeFolderNameColumns() {
        return nativeFolderNameColumns;
    }
    
    /**
     * I should be able to override this in order to add new
     * columns that are supported by the platform
     */
    protected int[] getBaseFlags() {
        // Must stay the same length and order as getBaseColumns, including in subclasses that
        // extend both.
        return baseFlags;
    }

    
    protected int[] getOriginFlags() {
        return originFlags;
    }

    protected int[] getMediaTypeFlags() {
        return mediaTypeFlags;
    }

    protected int[] getFavoriteFlags() {
        return favoriteFlags;
    }

    protected int[] getOwnerFlags() {
        return ownerFlags;
    }

    protected int[] getUploadedFlags() {
        return uploadedFlags;
    }

    protected int[] getClientPropertiesFlags() {
        return clientPropertiesFlags;
    }

    protected int[] getItemUriFlags() {
        return itemUriFlags;
    }

    protected int[] getNativeFolderNameFlags() {
        return nativeFolderNameFlags;
    }
       
    /**
     * Upgrades the metadata schema step by step from the given version to version 12.
     */
    public void upgradeSchema(String metadataVersion) {

        // Each step below sets the local version to the next one, so one call falls through every
        // later step. For example, "7" runs the owner, native folder name, uploaded, client
        // properties and item URI steps in turn.
        if ("12".equals(metadataVersion)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("MediaMetadata", "No need to upgrade metadata schema");
            }
            return;
        }
        // If this is an older version, then use the old version metadata handler
        // to migrate the data
        if (MediaMetadataSchema.isLegacyVersion(metadataVersion)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("MediaMetadata", "Migrating metadata using old metadata handler");
            }
            MediaMetadataSchema oldMetadata = createLegacyUpgrader();
                if (oldMetadata != null) {
                    oldMetadata.upgradeSchema(metadataVersion);
                    metadataVersion = "2";
                }
            }
            if ("2".equals(metadataVersion)) {
                logMigration(metadataVersion, "3");
                upgradeToVersion3();
            metadataVersion = "3";
        }
        // A value that is not "12", not legacy and not "2" through "11" matches no branch, so
        // nothing changes.
        if ("3".equals(metadataVersion)) {
            logMigration(metadataVersion, "4");
            addOriginColumn();
            metadataVersion = "4";
        }
        if ("4".equals(metadataVersion)) {
            logMigration(metadataVersion, "5");
            // Runs the version 5 hook, which does nothing here but can be overridden by
            // subclasses.
            upgradeToVersion5();
            metadataVersion = "5";
        }
        if ("5".equals(metadataVersion)) {
            logMigration(metadataVersion, "6");
            addMediaTypeColumn();
            metadataVersion = "6";
        }
        if ("6".equals(metadataVersion)) {
            logMigration(metadataVersion, "7");
            addFavoriteColumn();
            metadataVersion = "7";
        }
        if ("7".equals(metadataVersion)) {
            logMigration(metadataVersion, "8");
            addOwnerColumn();
            metadataVersion = "8";
        }
        if ("8".equals(metadataVersion)) {
            logMigration(metadataVersion, "9");
            addNativeFolderNameColumn();
            metadataVersion = "9";
        }
        if ("9".equals(metadataVersion)) {
            logMigration(metadataVersion, "10");
            addUploadedColumn();
            metadataVersion = "10";
        }
        if ("10".equals(metadataVersion)) {
            logMigration(metadataVersion, "11");
            addClientPropertiesColumn();
            metadataVersion = "11";
        }
        if ("11".equals(metadataVersion)) {
            logMigration(metadataVersion, "12");
            // The last step leaves the local version unchanged because no later branch reads it.
            addItemUriColumn();
        }        
    }
    
    /**
     * Null groups are skipped, which is how the default getExtraColumns result of null contributes
     * nothing. The list is sized in a first pass and filled in a second.
     */
    protected String[] concatStringArrays(String[]... arrays) {
        int size = 0;
        for (String[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        List<String> strings = new ArrayList<String>(size);
        for (String[] array : arrays) {
            if (array != null) {
                strings.addAll(Arrays.asList(array));
            }
        }
        return strings.toArray(new String[size]);
    }
    
    /**
     * Same two-pass concatenation for flags; a null group adds no entries, so it stays aligned
     * with the string version when both groups are null.
     */
    protected int[] concatIntArrays(int[]... arrays) {        
        int size = 0;
        for (int[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        int[] res = new int[size];
        int i = 0;
        for (int[] array : arrays) {
            if (array != null) {
                for (int val : array) {
                    res[i++] = val;
                }
            }
        }
        return res;
    }
    
    private void logMigration(String fromVersion, String toVersion) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("MediaMetadata", "Migrating metadata " +
                                                    "from version " + fromVersion + " to version " + toVersion);
        }
    }

    /**
     * Builds the map from the new records to the old records 
     * @param oldTable
     * @param newTable
     */
    protected Map<Integer, Integer> buildColumnMap(MetadataTable oldTable, MetadataTable newTable) {
        // Keys are column indexes in the new table and values are column indexes in the old one.
        // Columns not listed here, including id and every column after exported, are not copied.
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // base columns
        map.put(newTable.getColumnIndex("parent_folder_id"), oldTable.getColumnIndex("parent_folder_id"));
        map.put(newTable.getColumnIndex("name"), oldTable.getColumnIndex("name"));
        map.put(newTable.getColumnIndex("item_path"), oldTable.getColumnIndex("item_path"));
        map.put(newTable.getColumnIndex("item_remote_url"), oldTable.getColumnIndex("item_remote_url"));
        map.put(newTable.getColumnIndex("item_etag"), oldTable.getColumnIndex("item_etag"));
        map.put(newTable.getColumnIndex("item_remote_dirty"), oldTable.getColumnIndex("item_remote_dirty"));
        map.put(newTable.getColumnIndex("thumbnail_path"), oldTable.getColumnIndex("thumbnail_path"));
        map.put(newTable.getColumnIndex("thumbnail_remote_url"), oldTable.getColumnIndex("thumbnail_remote_url"));
        map.put(newTable.getColumnIndex("thumbnail_etag"), oldTable.getColumnIndex("thumbnail_etag"));
        map.put(newTable.getColumnIndex("thumbnail_remote_dirty"), oldTable.getColumnIndex("thumbnail_remote_dirty"));
        map.put(newTable.getColumnIndex("preview_path"), oldTable.getColumnIndex("preview_path"));
        map.put(newTable.getColumnIndex("preview_remote_url"), oldTable.getColumnIndex("preview_remote_url"));
        map.put(newTable.getColumnIndex("preview_etag"), oldTable.getColumnIndex("preview_etag"));
        map.put(newTable.getColumnIndex("preview_remote_dirty"), oldTable.getColumnIndex("preview_remote_dirty"));
        // The old order_date becomes the new creation_date. The old last_modified feeds
        // modification_date, last_modified and remote_last_update alike.
        map.put(newTable.getColumnIndex("creation_date"), oldTable.getColumnIndex("order_date"));
        map.put(newTable.getColumnIndex("modification_date"), oldTable.getColumnIndex("last_modified"));
        map.put(newTable.getColumnIndex("last_modified"), oldTable.getColumnIndex("last_modified"));
        map.put(newTable.getColumnIndex("remote_last_update"), oldTable.getColumnIndex("last_modified"));
        map.put(newTable.getColumnIndex("synchronized"), oldTable.getColumnIndex("synchronized"));
        map.put(newTable.getColumnIndex("deleted"), oldTable.getColumnIndex("deleted"));
        map.put(newTable.getColumnIndex("dirty"), oldTable.getColumnIndex("dirty"));
        map.put(newTable.getColumnIndex("dirty_content"), oldTable.getColumnIndex("dirty_content"));
        map.put(newTable.getColumnIndex("size"), oldTable.getColumnIndex("size"));
        map.put(newTable.getColumnIndex("guid"), oldTable.getColumnIndex("guid"));
        map.put(newTable.getColumnIndex("mime"), oldTable.getColumnIndex("mime"));
        map.put(newTable.getColumnIndex("upload_content_status"), oldTable.getColumnIndex("upload_content_status"));
        map.put(newTable.getColumnIndex("ignore_preview"), oldTable.getColumnIndex("ignore_preview"));
        map.put(newTable.getColumnIndex("upload_permanent_errors"), oldTable.getColumnIndex("upload_permanent_errors"));
        map.put(newTable.getColumnIndex("sync_status"), oldTable.getColumnIndex("sync_status"));
        map.put(newTable.getColumnIndex("exported"), oldTable.getColumnIndex("exported"));
               
        return map;
    }

    /**
     * Migrates the metadata items from version 2 to version 3 schema.
     * Extra columns are supported by overriding the buildColumnMap method in this class.
     * @param oldTable the table that contains the metadata for version 2
     * @param newTable the table that will contain the metadata for version 3
     */
    private void migrateMetadataFromVersion2ToVersion3(MetadataTable oldTable, MetadataTable newTable) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaMetadata", "migrateMetadataFromVersion2ToVersion3 tablev2="+oldTable.getName() + " tablev3=" + newTable.getName());
        }
        Map<Integer, Integer> map = null;
        RecordCursor cursor = null;
        try {
            newTable.open();
            oldTable.open();

            // Only the new table takes part in the transaction. All inserts commit together or not
            // at all, because setTransactionSuccessful is reached only after the loop finishes
            // without an exception.
            newTable.beginTransaction();

            // The map is built after both tables are open so column indexes can be looked up on
            // each.
            map = buildColumnMap(oldTable, newTable);

            cursor = oldTable.query();
            // Each old row becomes one newly created row in the new table, filled through the
            // column map.
            while(cursor.hasMoreElements()) {
                StorageRecord oldRecord = cursor.nextElement();
                StorageRecord newRecord = newTable.createNewRow();
                copyRow(oldRecord, newRecord, map);
                newTable.insert(newRecord);
            }
            newTable.setTransactionSuccessful();
        } catch (Exception e) {
            // The failure is logged and not rethrown, so upgradeSchema goes on to the later steps.
            AppLogger.error("MediaMetadata", "Failed to migrate metadata from version 2 to version 3", e);
        } finally {
            // Each cleanup call has its own try block so that a failure in one still lets the
            // remaining resources close.
            try {
                newTable.endTransaction();
            } catch (Exception e) {
                AppLogger.error("MediaMetadata", "Transaction failed", e);
            }
            try {
                cursor.close();
            } catch (Exception e) {
                // Not a fatal error
            }
            try {
                oldTable.close();
            } catch (Exception e) {
                // Not a fatal error
            }
            try {
                newTable.close();
            } catch (Exception e) {
                // Not a fatal error
            }
        }
    }

    /**
     * Copies the row from the old record to the new record, according to the mapping specified
     * in the newRec2oldRec map. The map must contain as key the index of the column in the
     * new record, and as value the index of the column in the old record. Exceptions are thrown
     * in case a value cannot be read/set. This is typically caused by a both a incorrect mapping
     * or a column type mismatch (for example, read a Long but try to write it as String)
     * @param oldRecord the record to read from
     * @param newRecord the record to copy to
     * @param newRec2oldRec the map that pairs the columns in the records
     * @throws IOException
     */
    private void copyRow(StorageRecord oldRecord, StorageRecord newRecord, Map<Integer, Integer> newRec2oldRec)
    throws IOException {
        // Copy all columns
        for (Integer newColIndex : newRec2oldRec.keySet()) {
            // The map value is unboxed to an int before it is used to read the old record.
            int oldColIndex = newRec2oldRec.get(newColIndex).intValue();
            // Values are copied as read; a type mismatch between the two columns surfaces as an
            // exception thrown from this method.
            newRecord.setValue(newColIndex.intValue(), oldRecord.getValue(oldColIndex));
        }
    }

    /**
     * Add a new column to the table
     *
     * @param table to add the column to
     * @param columnName name of the column to add
     * @param columnType type of column (for example long or text)
     */
    protected void addColumn(MetadataTable table, String columnName, String columnType) {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("MediaMetadata", "Adding column " + columnName + " to table " + table.getName());
        }
        try {
            table.open();
            // The column is added inside a transaction, which is marked successful only if
            // addColumn returns normally.
            table.beginTransaction();
            table.addColumn(columnName, columnType);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            // Errors are logged and swallowed so one failing column does not abort the remaining
            // upgrade steps.
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("MediaMetadata", "Cannot migrate notification schema for table " + table.getName(),
                                                        ex);
            }
        } finally {
            try {
                // The transaction is ended before the table is closed; an exception from either
                // call is ignored.
                table.endTransaction();
                table.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Add a new column to the table
     *
     * @param table to add the column to
     * @param columnName name of the column to add
     * @param columnType type of column (for example long or text)
     * @param defaultValue default value for the column
     */
    protected void addColumn(MetadataTable table, String columnName, String columnType, String defaultValue) {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("MediaMetadata", "Adding column " + columnName + " to table " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();
            // Same sequence as the three-argument form, but passes the default value to the table.
            table.addColumn(columnName, columnType, defaultValue);
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("MediaMetadata", "Cannot migrate notification schema for table " + table.getName(),
                                                        ex);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ignore) {
            }
        }
    }

    protected String getMediaTypeDefault() {
        // Null tells addMediaTypeColumn to add the column without a default.
        return null;
    }

    protected void upgradeToVersion5() {
        
    }

    // =========================================================================
    // ParentMapping Implementation
    // =========================================================================
    @Override
    public String getKey() {
        // The parent link of an item is stored in the parent_folder_id column.
        return "parent_folder_id";
    }

    @Override
    public String getGuid() {
        return "guid";
    }

    @Override
    public String getTitle() {
        // The item's title is given as the id column.
        return "id";
    }

    protected String[] getExtraColumns() {
        // Null here adds no columns; a subclass that returns columns must also return flags of the
        // same length from getExtraFlags.
        return null;
    }

    protected int[] getExtraFlags() {
        return null;
    }
}
