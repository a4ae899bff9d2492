/*
 * Keeps folder metadata in a sorted "folders" table and reads rows back as FolderInfo objects.
 * Every query opens the shared table, reads through a cursor, and closes both in a finally block.
 * Folders can be found by row key, by guid (through an index made at construction), by the type
 * column, or by a substring of their name. The name search also follows parent_id links to gather
 * each matching folder's descendants. A static root folder with id -1 lives only in memory, and
 * loadFolder turns ids -1 and -2 into no folder.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderSourceStore implements ParentMapping {

    /**
     * Built lazily by getRootFolder and shared by all instances; it is never written to the table.
     */
    private static FolderInfo rootFolder;
    /**
     * Opened and closed around each query; local cursors below are also named table, so this.table
     * marks this field.
     */
    protected MetadataTable table;

    /**
     * Column names for the folders table; columnTypes must keep the same length and order, one
     * entry per column.
     */
    protected static final String[] columnNames = {"_id", "name", "device_name", "media_types", "status", "guid", "last_update", "type", "parent_id", "synchronized", "dirty", "deleted"};
    protected static final int[] columnTypes = {1, 2, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};

    /**
     * Creates or opens the table, then makes sure the guid index that getIdByGuid filters on
     * exists.
     */
    public FolderSourceStore() {
        table = (MetadataTable) PlatformLocator.createTableSorted("folders", columnNames, columnTypes, 0, true);
        createGuidIndex();
    }

    // Values are separated by the ASCII unit separator
    public static String[] splitPath(String s) {
        // Null passes through as null; a string of a, the separator, then b splits into a and b.
        if (s == null) {
            return null;
        }
        String[] arr = StringUtils.splitByChars(s, String.valueOf('\u001f'));
        return arr;
    }

    /**
     * Inverse of splitPath, except that null or an empty array gives null rather than an empty
     * string.
     */
    public static String joinNames(String[] s) {
        if (s != null && s.length != 0) {
            return StringUtils.join(Arrays.asList(s), String.valueOf('\u001f'));
        }
        return null;
    }

    /**
     * ParentMapping accessors return column names: _id as the title, guid as the guid, and
     * parent_id as the key linking a row to its parent.
     */
    @Override
    public String getTitle() {
        return "_id";
    }

    @Override
    public String getGuid() {
        return "guid";
    }

    /**
     * The root has id -1, name Folders and empty fields; loadFolder refuses id -1, so this method
     * is the only way to get it.
     */
    public static FolderInfo getRootFolder() {
        if (rootFolder == null) {
            rootFolder = new FolderInfo(-1, "Folders");
            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(splitPath(""));
            rootFolder.setStatus("");
            rootFolder.setGuid("");
            rootFolder.setMagicValue(0L);
            rootFolder.setRevision(-2L);
        }
        return rootFolder;
    }

    public FolderInfo getFolder(long id) {
        return loadFolder(id);
    }

    /**
     * getTable delegates here; FoldersSource calls this form directly.
     */
    public Table getTable2() {
        return table;
    }

    @Override
    public Table getTable() {
        return getTable2();
    }

    @Override
    public String getKey() {
        return "parent_id";
    }

    /**
     * Looks up by the type column, not the row key: returns the first folder whose type matches 1,
     * or null.
     */
    public FolderInfo getTopLevelFolder() {
        return findFolderById(1L);
    }

    /**
     * The record key becomes the id, media_types is split on the separator, type goes to the magic
     * value and parent_id to the revision. Null long columns leave those FolderInfo fields at
     * their defaults.
     */
    public static FolderInfo readFolder(StorageRecord r) {
        String name = r.getString(r.getColumnIndex("name"));
        String deviceName = r.getString(r.getColumnIndex("device_name"));
        String mediaTypes = r.getString(r.getColumnIndex("media_types"));
        String status = r.getString(r.getColumnIndex("status"));
        String guid = r.getString(r.getColumnIndex("guid"));
        Long lastUpdate = r.getNullableLong(r.getColumnIndex("last_update"));
        Long type = r.getNullableLong(r.getColumnIndex("type"));
        Long parentId = r.getNullableLong(r.getColumnIndex("parent_id"));
        FolderInfo folder = new FolderInfo((Long) r.getKey(), name);
        folder.setDeviceName(deviceName);
        folder.setMediaTypes(splitPath(mediaTypes));
        folder.setStatus(status);
        folder.setGuid(guid);
        if (lastUpdate != null) {
            folder.setLastUpdate(lastUpdate);
        }
        if (type != null) {
            folder.setMagicValue(type);
        }
        if (parentId != null) {
            folder.setRevision(parentId);
        }
        return folder;
    }

    /**
     * Ids -1 (the root) and -2 (getIdByGuid's not-found result) give null without logging; other
     * negative ids are logged at debug level and also give null.
     */
    private FolderInfo loadFolder(long id) {
        FolderInfo f = null;
        if (id == -1L || id == -2L) {
            return null;
        }

        if (id < 0) {
            AppLogger.debug("Folders", "MAGICFOLEDR - folder id is < 0 and is " + id);
            return null;
        }

        RecordCursor table = null;
        try {
            this.table.open();
            // Filters on the row key; only the first matching row is read.
            RecordFilter recordFilter = this.table.createKeyFilter(id);
            table = this.table.query(recordFilter);
            if (table.hasMoreElements()) {
                f = readFolder(table.nextElement());
            } else {
                AppLogger.error("Folders", "Cannot find folder with id: " + id);
                return null;
            }
        } catch (IOException e) {
            AppLogger.error("Folders", "Failed to retrieve folder with id: " + id, e);
            return null;
        } finally {
            // The cursor closes before the table, and a failure closing the table is swallowed so
            // it cannot replace the result.
            if (table != null) {
                table.close();
            }
            try {
                this.table.close();
            } catch (IOException e) {
            }
        }
        return f;
    }

    /**
     * Same open, query and close pattern as loadFolder, but it matches on the type column and logs
     * nothing when no row matches.
     */
    private FolderInfo findFolderById(long id) {
        FolderInfo f = null;
        RecordCursor table = null;
        try {
            this.table.open();
            RecordFilter recordFilter = this.table.createQueryFilter();
            recordFilter.addCondition(this.table.getColumnIndex("type"), true, 0, id);
            table = this.table.query(recordFilter);
            if (table.hasMoreElements()) {
                f = readFolder(table.nextElement());
            } else {
                return null;
            }
        } catch (IOException e) {
            AppLogger.error("Folders", "Failed to magic folder", e);
            return null;
        } finally {
            if (table != null) {
                table.close();
            }
            try {
                this.table.close();
            } catch (IOException e) {
            }
        }
        return f;
    }

    /**
     * IF NOT EXISTS lets every construction run this safely again; any failure is logged and
     * construction goes on without the index.
     */
    protected void createGuidIndex() {
        try {
            table.open();
            try {
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON " + table.getName() + "(" + "guid" + ");");
            } finally {
                table.close();
            }
        } catch (Exception ex) {
            AppLogger.error("Folders", "Failed to create guid index on table: " + table.getName());
        }
    }

    /**
     * Returns the _id of the first row with this guid, or -2 when none matches or the query fails;
     * getFolderByGuid passes that to getFolder, which turns -2 into null.
     */
    public long getIdByGuid(String guid) {
        RecordCursor table = null;
        try {
            this.table.open();
            RecordFilter recordFilter = this.table.createQueryFilter();
            recordFilter.addCondition(this.table.getColumnIndex("guid"), true, 0, guid);
            // Only _id is projected, so getLong(0) below reads it.
            recordFilter.setProjection(new String[]{"_id"});
            table = this.table.query(recordFilter);
            if (table.hasMoreElements()) {
                StorageRecord r = table.nextElement();
                return r.getLong(0);
            } else {
                AppLogger.error("Folders", "Cannot find folder with guid: " + guid);
                return -2;
            }
        } catch (IOException e) {
            AppLogger.error("Folders", "Failed to retrieve folder with guid: " + guid, e);
            return -2;
        } finally {
            if (table != null) {
                table.close();
            }
            try {
                this.table.close();
            } catch (IOException ex) {
            }
        }
    }

    public FolderInfo getFolderByGuid(String guid) {
        return getFolder(getIdByGuid(guid));
    }

    /**
     * For name cam the pattern is %cam%, matching any name containing cam; % and _ in name act as
     * wildcards unless preceded by a backslash, per the ESCAPE clause.
     */
    public List<Long> findIdsByName(String name) {
        List<Long> out = new ArrayList<Long>();;
        // A null table gives an empty list instead of failing.
        if (this.table == null) {
            return out;
        }

        String likeExpr = "%" + name + "%";
        RecordCursor c = null;

        try {
            this.table.open();

            c = this.table.select(new String[]{"_id"}, null,
                    "name LIKE ? ESCAPE '\\' ",
                    new String[]{likeExpr},
                    null, null, null, null, null, true);

            // Each match is followed by its whole subtree, depth first, so the order is match, its
            // descendants, next match; a match lying under another match appears twice.
            while (c.hasMoreElements()) {
                StorageRecord r = c.nextElement();
                long id = r.getLong(r.getColumnIndex("_id"));
                out.add(id);

                collectChildIds(out, id);
            }

            return out;

        } catch (IOException e) {
        } finally {
            try {
                this.table.close();
            } catch (IOException ignored) {
            }
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        // On IOException the ids gathered before the failure are still returned.
        return out;
    }

    /**
     * Recursively appends every descendant of parentId, each child before its own children;
     * parent_id links must form no cycle, since there is no depth limit or visited set.
     */
    private void collectChildIds(List<Long> out, long parentId) {
        RecordCursor c = null;
        try {
            table.open();
            RecordFilter filter = table.createQueryFilter();
            filter.addCondition(table.getColumnIndex("parent_id"), true, 0, parentId);
            filter.setProjection(new String[]{"_id", "name"});
            c = table.query(filter);

            while (c.hasMoreElements()) {
                StorageRecord r = c.nextElement();
                long childId = r.getLong(table.getColumnIndex("_id"));
                out.add(childId);

                collectChildIds(out, childId);
            }

        } catch (IOException e) {
        } finally {
            if (c != null) {
                c.close();
            }
            try {
                table.close();
            } catch (IOException ignored) {
            }
        }
    }
}
