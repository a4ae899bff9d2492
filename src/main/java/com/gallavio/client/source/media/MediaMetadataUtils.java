/*
 * Static helpers over item records (StorageRecord) and their tables: they read fields by column
 * name, sort items by media type, origin, upload status and local path, and look up, update or
 * remove records. Lookups build a RecordFilter of equality clauses, query a RecordCursor, take the
 * first or every row, and close the cursor in a finally block. They log an IOException and return
 * null, 0 or a partial result instead of throwing. Writes go through Table.save, update, insert or
 * delete, or, for batch removal, are queued as TupleOperation entries for the caller to apply.
 * Client properties live as a JSON array of name/value objects in one column and are parsed and
 * rewritten whole on each change. The only shared state is the read-only map from server error
 * codes to status values.
 */
package com.gallavio.client.source.media;

import android.content.Context;
import android.net.Uri;

import app.media.MediaTypePluginRegistry;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MediaMetadataUtils {

    private static final String TAG_LOG = "MediaMetadataUtils";

    // Maps server error codes to upload content status values
    private static final HashMap<String, Long> codeIds = new HashMap<>();

    static {
        // Filled once when the class loads; getCodeId returns null for any code not listed here.
        codeIds.put("MED-1016", 5L);
        codeIds.put("MED-1017", 4L);
        codeIds.put("MED-1021", 7L);
    }

    /**
     * True when the content status column holds 4 or 8; hasContentStatus returns false for a null
     * record or a null status, so those count as not failed.
     */
    public static boolean isUploadStatusFailed(StorageRecord item) {
        return hasContentStatus(item, 4L) || hasContentStatus(item, 8L);
    }

    /**
     * Reads the status as a nullable Long so a null column yields false rather than an exception;
     * both 2 and 6 count as uploaded, so isUploadDone, which accepts only 6, is the narrower
     * check.
     */
    public static boolean isContentUploaded(StorageRecord item) {
        Long status = item.getLongOrNull(item.getColumnIndex("upload_content_status"));

        return status != null && (status == 2L || status == 6L);
    }

    /**
     * A blank origin, the value omh, or an IllegalArgumentException while reading the origin
     * column all give true.
     */
    public static boolean isOriginOmhOrEmpty(StorageRecord item) {
        try {
            String origin = item.getString(item.getColumnIndex("origin"));
            return StringUtils.isBlank(origin) || "omh".equals(origin);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * The id of the source that holds items of this media type: pictures and videos are in the
     * gallery (2048), audio in music (512), any other item in files (256).
     */
    public static int getSourceId(StorageRecord item) {
        // Uses the processed media_type string, unlike getSourceIdByRawMediaType, which reads the
        // raw column; a null or unrecognised type falls through to 256.
        String mediaType = getMediaType(item);
        if ("picture".equals(mediaType) || "video".equals(mediaType)) {
            return 2048;
        } else if ("audio".equals(mediaType)) {
            return 512;
        }
        return 256;
    }

    public static boolean isPicture(StorageRecord item) {
        return "picture".equals(MediaMetadataUtils.getMediaType(item));
    }

    /**
     * Needs both a non-blank guid and an uploaded content status (2 or 6); a record without a guid
     * is never uploadable here, even if its status says uploaded.
     */
    public static boolean isUploadableLocal(StorageRecord item) {
        return StringUtils.isNotBlank(MediaMetadataUtils.getGuid(item)) && isContentUploaded(item);
    }

    /**
     * Same as isUploadableLocal, but excludes records whose item_path or item_uri passes
     * isLocalPath, leaving uploaded records known only by a remote reference.
     */
    public static boolean isUploadablePendingRemote(StorageRecord item) {
        return isUploadableLocal(item)
                && !isLocalFile(item);
    }

    /**
     * Reset sync item status for an item marked as local, only (e.g. not in sync)
     */
    private static void resetSyncState(StorageRecord item) {
        // Clears the flags and the guid in place on the caller's record; removeFromDigitalLife and
        // its batch form call this just before the record goes to the local metadata table, so the
        // copy there starts unsynchronized and unlinked from any server guid.
        item.setField(item.getColumnIndex("synchronized"), (long) 0);
        item.setField(item.getColumnIndex("deleted"), (long) 0);
        item.setField(item.getColumnIndex("dirty"), (long) 0);
        item.setField(item.getColumnIndex("dirty_content"), (long) 0);
        item.setField(item.getColumnIndex("upload_permanent_errors"), (long) 0);
        item.setField(item.getColumnIndex("guid"), "");

        int col_id = item.getColumnIndex("upload_content_status");
        Long status = item.getLongOrNull(col_id);
        // Statuses 5 and 7, two of the values codeIds maps error codes to, survive the reset; any
        // other value, including null, becomes 0. Example: status 6 becomes 0, status 7 stays 7.
        if (status == null || (status != 5L && status != 7L)) {
            item.setField(col_id, (long) 0);
        }
    }

    /**
     * Save the item metadata to the given table.
     */
    public static boolean saveItemToTable(StorageRecord item, Table table, boolean isDirty) {

        // The table is opened before saving; any exception, including one from open, is logged and
        // reported as false, so callers must check the return value to know the save happened.
        try {
            table.open();
            table.save(item, isDirty);
            return true;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to update item to table", e);
            return false;
        }
    }

    /**
     * Remove from the filesystem the thumbnail file referenced by the given
     * column of the item.
     */
    private static void removeThumbnailFile(StorageRecord item, String columname) {
        AppLogger.trace(TAG_LOG, () -> "removeItemThumbnail " + columname);
        try {
            // Any failure, including a missing column, is caught as Throwable and only logged, so
            // removeItem goes on to delete the row whatever happens to the thumbnail.
            String path = item.getString(item.getColumnIndex(columname));

            if (StringUtils.isBlank(path)) {
                return;
            }

            if (path.startsWith("file://")) {
                path = path.substring(7);
            }

            File f = new File(path);
            if (f.exists()) {
                f.delete();
                if (AppLogger.isLoggable(1)) {
                    AppLogger.info(TAG_LOG, "Removed thumbnail: " + path);
                }
            } else {
                AppLogger.error(TAG_LOG, "File " + path + " does not exist");
            }

        } catch (Throwable e) {
            AppLogger.error(TAG_LOG, () -> "Unable to remove thumbnail", e);
        }
    }

    /**
     * Always saves with isDirty true; refreshSize calls saveItemToTable directly to save without
     * marking the record dirty.
     */
    public static boolean saveItem(StorageRecord item, Table table) {
        return saveItemToTable(item, table, true);
    }

    /**
     * A plain prefix test: https values pass too since they start with http, while a null or blank
     * string gives false.
     */
    public static boolean isHttpUrl(String url) {
        return StringUtils.isNotBlank(url) && url.startsWith("http");
    }

    public static String getItemPath(StorageRecord item) {
        String path = getStringValue("item_path", item);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    /**
     * Same prefix handling as getItemPath, applied to the preview_path column.
     */
    public static String getPreviewPath(StorageRecord item) {
        String path = getStringValue("preview_path", item);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    /**
     * Null when the size column is null; isTooLarge unboxes the result, so it needs a stored size.
     */
    public static Long getSize(StorageRecord item) {
        return getLongValue("size", item);
    }

    public static String getItemUri(StorageRecord item) {
        return getStringValue("item_uri", item);
    }

    /**
     * Reads the column through getRawString rather than getString; getMediaTag and
     * getSourceIdByRawMediaType use this form.
     */
    public static String getRawMediaType(StorageRecord item) {
        return item.getRawString(item.getColumnIndex("media_type"));
    }

    public static String getMediaType(StorageRecord item) {
        return getStringValue("media_type", item);
    }

    /**
     * @param item the item metadata
     * @return the tag of the item's media type, or an empty string if it cannot be determined
     */
    public static String getMediaTag(StorageRecord item) {
        String tag;
        try {
            // Any exception from reading the column, from the plugin lookup or from getTypeId ends
            // in the catch and yields an empty string.
            tag = MediaTypePluginRegistry.findPlugin(item.getRawString(item.getColumnIndex("media_type"))).getTypeId();
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Unable to get the media tag", e);
            tag = "";
        }
        return tag;
    }

    public static int getSourceIdByRawMediaType(StorageRecord item) {
        // The id of the source that holds items of this raw media type: the gallery (2048) for
        // pictures and videos, music (512) for audio, files (256) otherwise.
        if ("picture".equals(getRawMediaType(item))) {
            return 2048;
        } else if ("video".equals(getRawMediaType(item))) {
            return 2048;
        } else if ("audio".equals(getRawMediaType(item))) {
            return 512;
        } else {
            // A null raw value fails all three equals tests and lands here.
            return 256;
        }
    }

    public static boolean hasThumbnailOrPreview(StorageRecord item) {
        // Any one of four columns is enough; hasNonEmptyString treats a read error as empty, so
        // records lacking these columns give false rather than an exception.
        return hasNonEmptyString(item, "thumbnail_path")
                || hasNonEmptyString(item, "preview_path")
                || hasNonEmptyString(item, "preview_remote_url")
                || hasNonEmptyString(item, "thumbnail_remote_url");
    }

    /**
     * Wraps the guid in a one-element list and reuses getIdsByGuids, which drops guids with no
     * match, so an empty result means not found and null is returned.
     */
    public static Long getIdByGuid(String guid, Table table) {
        Vector<String> guidVector = new Vector<>();
        guidVector.add(guid);
        List<Long> ids = getIdsByGuids(guidVector, table);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public static boolean isUploadStatusPermanentlyFailed(StorageRecord item) {
        // Only status 9; isUploadStatusFailed checks 4 and 8 separately, so it does not report a
        // record with this status.
        return hasContentStatus(item, 9L);
    }

    public static boolean isUploadDone(StorageRecord item) {
        // Stricter than isContentUploaded, which also accepts status 2.
        return hasContentStatus(item, 6L);
    }

    public static boolean isOwnedByCurrentUser(StorageRecord item) {
        if (item == null) {
            return false;
        }
        // The configured username is read on every call; when it is null, any non-null owner
        // compares unequal and gives false.
        String currentUser = Controller.getInstance().getConfiguration().getUsername();
        String owner = item.getString(item.getColumnIndex("owner"));
        // This check runs before the comparison, so a record with no owner value passes even if no
        // user is configured.
        if (owner == null) {
            // without owner information the item is treated as owned
            return true;
        }
        return owner.equals(currentUser);
    }

    public static boolean isDropboxItem(StorageRecord item) {
        // Each origin check delegates to isOriginEqual, which compares exactly and
        // case-sensitively and gives false when the origin column cannot be read.
        return isOriginEqual("dropbox", item);
    }

    public static boolean isFacebookItem(StorageRecord item) {
        return isOriginEqual("facebook", item);
    }

    public static boolean isFavorite(StorageRecord item) {
        if (item == null) {
            return false;
        }
        // A missing value reads as 0 through getLongOrDefault; only exactly 1 counts, so 2 or -1
        // is not a favorite.
        long favorite = item.getLongOrDefault(item.getColumnIndex("favorite"), 0L);
        return (favorite == 1);
    }

    public static boolean isInstagramItem(StorageRecord item) {
        return isOriginEqual("instagram", item);
    }

    public static boolean isDeleted(StorageRecord item) {
        Long deleted = item.getLongOrNull(item.getColumnIndex("deleted"));

        // A null deleted flag counts as not deleted; only 1 means deleted.
        return deleted != null && deleted == 1L;
    }

    public static boolean isTooLarge(StorageRecord item) {
        long itemSize = MediaMetadataUtils.getSize(item);
        // The limit is read from the customization on every call; the comparison is strict, so a
        // file exactly at the limit passes.
        long maxItemSize = Controller.getInstance().getCustomization().getMaxItemSize();

        return itemSize > maxItemSize;
    }

    public static boolean isLocalFile(StorageRecord item) {
        if (item == null) {
            return false;
        }

        // Local when either item_path or item_uri passes isLocalPath; a record with only remote
        // URLs returns false.
        String itemPath = item.getString(item.getColumnIndex("item_path"));
        String itemUri = item.getString(item.getColumnIndex("item_uri"));

        return isLocalPath(itemPath) || isLocalPath(itemUri);
    }

    public static boolean isLocalNotUploadable(StorageRecord item) {
        // Local records lacking a guid or an uploaded status; a null record makes isLocalFile
        // false, so isUploadableLocal is never reached for it.
        return isLocalFile(item) && !isUploadableLocal(item);
    }

    public static boolean isMovie(StorageRecord item) {
        // A missing column, unparsable JSON or an absent property all give an empty OptionalValue,
        // so the result is false; the stored value compares case-insensitively, so TRUE also
        // counts.
        OptionalValue<String> value = getClientProperty(item, SupportedClientProperty.IS_MOVIE);

        if (value.isPresent()) {
            return "true".equalsIgnoreCase(value.get());
        }

        return false;
    }

    public static int countItems(String field, Object value, Table table) {
        // Counts records whose field equals value using one equality clause; an IOException is
        // logged and 0 returned, the same as no matches, and a failing close is ignored so the
        // count is still returned.
        int count = 0;
        RecordCursor c = null;
        try {
            table.open();

            RecordFilter filter = table.createFilter();
            filter.addClause(table.getColumnIndex(field), true, 0, value);

            c = table.query(filter);
            count = c.getCount();
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item tuple", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }
        return count;
    }

    public static String getOrigin(StorageRecord item) {
        // Unlike getStringValue, this does not guard against a null record.
        return item.getString(item.getColumnIndex("origin"));
    }

    public static String getThumbnailPath(StorageRecord item) {
        String path = getStringValue("thumbnail_path", item);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    public static String stripFilePrefix(String uri) {
        return uri.replace("file://", "");
    }

    public static boolean removeItem(Object id, Table table) {
        try {
            // The record is read first so its thumbnail and preview files can be deleted from disk
            // while their paths are still known; if no record is found the row is still deleted by
            // id, and any exception returns false.
            StorageRecord item = MediaMetadataUtils.findItem(id, table);
            if(item != null) {
                removeThumbnailFile(item, "thumbnail_path");
                removeThumbnailFile(item, "preview_path");
            }
            table.open();
            table.delete(id);
            return true;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to remove item from table: " + id, e);
            return false;
        }
    }

    /**
     * Check and return the size from the metadata vs the size from the file itself
     * and update the metadata if necessary. Update is synchronous.
     */
    public static long refreshSize(StorageRecord item, Table table) {
        // Returns the stored size when there is no local path or the file is absent; otherwise the
        // filesystem length wins. Example: metadata 1000 and file 1200 set the size to 1200 in the
        // caller's record and in the table, and return 1200.
        long sizeFromMetadata = item.getLong(item.getColumnIndex("size"));
        String itemPath = MediaMetadataUtils.getItemPath(item);
        if (StringUtils.isBlank(itemPath)) {
            return sizeFromMetadata;
        }

        File f = new File(itemPath);

        if (!f.exists()) {
            return sizeFromMetadata;
        }

        long sizeFromFileSystem = f.length();

        if (sizeFromFileSystem != sizeFromMetadata) {
            AppLogger.info(TAG_LOG, () -> "Local file size and metadata mismatch "
                        + "[sizeFromMetadata=" + sizeFromMetadata + ", sizeFromFileSystem=" + sizeFromFileSystem + "] updating metadata");
            item.setField(item.getColumnIndex("size"), sizeFromFileSystem);
            // A fresh record holding only the key and the size is saved, so other in-memory
            // changes on item are not written; isDirty false keeps this correction from marking
            // the record dirty.
            final StorageRecord update = table.createRecord(item.getKey());
            update.setField(update.getColumnIndex("size"), sizeFromFileSystem);
            MediaMetadataUtils.saveItemToTable(update, table, false);

        }

        return sizeFromFileSystem;
    }

    /**
     * @param id the key of the item
     * @return the metadata object related to the id, null if not found
     */
    public static StorageRecord findItem(Object id, Table table) {
        StorageRecord item = null;
        RecordCursor c = null;
        try {
            table.open();

            // Filters by the record key; only the first row is kept, and an IOException is logged
            // and leaves null.
            RecordFilter filter = new RecordFilter(id);
            c = table.query(filter);
            if (c.hasMoreElements()) {
                StorageRecord tuple = c.nextElement();
                item = tuple;
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve items tuples", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }
        return item;
    }

    public static boolean isLocalPath(String path) {
        if (StringUtils.isNotBlank(path) && (path.startsWith("file://")
                || path.startsWith("provider://")
                || path.startsWith("content://")
                || path.startsWith("/"))) {
            return true;
        }
        return false;
    }

    /**
     * @return a vector containing the ids of given guids
     */
    public static List<Long> getIdsByGuids(List<String> guids, Table table) {
        // Guids with no matching record are skipped, so the result can be shorter than the input
        // and positions need not line up; the capacity is only a size hint.
        Vector<Long> ids = new Vector<>(guids.size());
        int col_id = table.getColumnIndex("id");
        for (String guid : guids) {
            StorageRecord item = findItemByGuid(guid, table);
            if (item != null) {
                ids.add(item.getLong(col_id));
            }
        }

        return ids;
    }

    /**
     * Returns an instance of StorageRecord from the table that match the guid
     */
    public static StorageRecord findItemByGuid(String guid, Table table) {
        StorageRecord item = null;
        RecordCursor c = null;

        // The first match wins if several records share the guid; an IOException is logged and
        // null returned.
        RecordFilter filter = table.createFilter();
        filter.addClause(table.getColumnIndex("guid"), true,
                0, guid);

        try {
            c = table.query(filter);
            if (c.hasMoreElements()) {
                StorageRecord tuple = c.nextElement();
                item = tuple;
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> String.format("Unable to get item id for this item:%s", guid), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    /**
     * Looks up the item whose guid is the given number.
     */
    public static StorageRecord findItemByNumericGuid(long guid, Table table) {
        // Matches the decimal string form, so 42 finds a stored guid of "42" but not "042".
        return findItemByGuid(String.valueOf(guid), table);
    }

    public static String getGuid(StorageRecord item) {
        return getStringValue("guid", item);
    }

    public static String getName(StorageRecord item) {
        return getStringValue("name", item);
    }

    public static String getGuidById(Long id, Table table) {
        Vector<Long> ids = new Vector<>(1);
        ids.add(id);
        Vector<String> guids = getGuidsByIdVector(ids, table);
        // getGuidsByIdVector skips ids with no record, so a missing id leaves the vector empty and
        // null is returned.
        if (guids == null || guids.isEmpty()) {
            return null;
        }
        return guids.get(0);
    }

    /**
     * @param ids the item ids
     * @return a vector with the guids of the found items, in the order of the given ids
     */
    public static Vector<String> getGuidsByIdVector(Vector<Long> ids, Table table) {
        // Missing ids are skipped, so positions shift after a failed lookup; blank guids are still
        // added here, unlike in getGuidsByIds.
        int size = ids.size();
        Vector<String> guids = new Vector<>(size);
        int col_guid = table.getColumnIndex("guid");

        for (Long id : ids) {
            StorageRecord item = findItem(id, table);
            if (item == null) {
                AppLogger.info(TAG_LOG, () -> "null tuple, skipping");
                continue;
            }
            guids.add(item.getString(col_guid));
        }
        return guids;
    }

    /**
     * @param ids a list with the items indexes as Long
     * @return a list containing the non empty guids of given indexes
     */
    public static List<String> getGuidsByIds(List<Long> ids, Table table) {
        // Each id is a separate findItem query; missing records and blank guids are dropped, so
        // the list can be shorter than ids.
        List<String> guids = new ArrayList<>();
        int col_guid = table.getColumnIndex("guid");

        for (Long id : ids) {
            StorageRecord item = findItem(id, table);
            if (item == null) {
                AppLogger.info(TAG_LOG, () -> "null tuple, skipping");
                continue;
            }
            String guid = item.getString(col_guid);
            if (StringUtils.isNotBlank(guid)) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /**
     * @return the non empty guids of all the items in the table
     */
    public static ArrayList<String> getAllGuids(Table table) {
        ArrayList<String> guids = new ArrayList<>();
        RecordCursor c = null;
        try {
            table.open();

            // Requests only the guid column with every other criterion left null, and the cursor
            // is checked for null before use; any exception is logged and the guids gathered so
            // far are returned.
            c = table.queryColumns(new String[]{"guid"}, null, null, null, null, null, null, null, null, true);
            if (c != null) {
                while (c.hasMoreElements()) {
                    String guid = getGuid(c.nextElement());
                    if (StringUtils.isNotBlank(guid)) {
                        guids.add(guid);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot retrieve items guids", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return guids;
    }

    /**
     * @param context application context
     * @param uriString the stream uri
     * @param defaultSize the size to be returned in case of error
     * @return calculate the size of the content of the given uri
     */
    public static long getStreamSize(Context context, String uriString, long defaultSize) {
        // Counts bytes by reading the whole stream in 1024-byte chunks, since a content URI need
        // not expose a length; the stream is closed in finally on both paths. Example: a 2500-byte
        // stream reads 1024, 1024 and 452 and returns 2500. Any exception while opening or reading
        // returns defaultSize.
        long size = 0;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uriString));
            int read = 0;
            byte[] buffer = new byte[1024];

            while ((read = in.read(buffer)) != -1) {
                size += read;
            }
            return size;

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error reading stream size");
            size = defaultSize;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                AppLogger.error(TAG_LOG, () -> "Error closing stream when reading stream size", e);
            }
        }
        return defaultSize;
    }

    public static String getStringValue(String field, StorageRecord item) {
        // Returns null for a null record; otherwise whatever getString gives for the named column.
        String value = null;

        if (item == null) {
            return value;
        }

        value = item.getString(item.getColumnIndex(field));

        return value;
    }

    public static ArrayList<StorageRecord> findAllItems(String field, Object value, Table table) {
        // The list is created only after the query succeeds, so an IOException leaves null rather
        // than an empty list; callers must handle both null and empty.
        ArrayList<StorageRecord> items = null;
        RecordCursor c = null;
        try {
            table.open();

            RecordFilter filter = table.createFilter();
            filter.addClause(table.getColumnIndex(field), true, 0, value);

            c = table.query(filter);
            items = new ArrayList<>();

            while (c.hasMoreElements()) {
                StorageRecord tuple = c.nextElement();
                items.add(tuple);
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item tuple", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }
        return items;
    }

    public static boolean isOriginEqual(String origin, StorageRecord item) {
        try {
            // A record whose origin column cannot be read is treated as not matching.
            return origin.equals(item.getString(item.getColumnIndex("origin")));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String getLocalPath(StorageRecord item) {
        // Prefers item_path and falls back to preview_path only when item_path is null; a blank
        // but non-null item_path is returned as it is.
        String path = getItemPath(item);
        return (path == null) ? getPreviewPath(item) : path;
    }

    public static Long getLongValue(String field, StorageRecord item) {
        return item.getLongOrNull(item.getColumnIndex(field));
    }

    public static StorageRecord findFirstItem(String field, Object value, Table table) {
        // One equality clause on field, returning the first row the query yields; an IOException
        // is logged and leaves null.
        StorageRecord item = null;
        RecordCursor c = null;
        try {
            table.open();

            RecordFilter filter = table.createFilter();
            filter.addClause(table.getColumnIndex(field), true, 0, value);

            c = table.query(filter);
            item = c.nextElement();
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item tuple", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }
        return item;
    }

    public static StorageRecord findItemByFile(File file, Table table) {
        // Matches by file name and canonical path without comparing sizes.
        return MediaMetadataUtils.findItemByLocalFile(file, table, false);
    }

    public static Long getCodeId(String code) {
        return codeIds.get(code);
    }

    /**
     * Clear any meta-data that references the local file from the item table.
     * Save the changes.
     */
    public static void clearLocalPaths(StorageRecord item, Table table) {
        // Two separate updates, each opening the table; empty strings rather than null make
        // isLocalPath see blank, so isLocalFile turns false afterwards. The caller's in-memory
        // record is not changed.
        updateField(item, "item_path", "", table);
        updateField(item, "item_uri", "", table);
    }

    public static boolean allUploaded(List<Long> ids, Table table) {
        // Looks up each id in turn and blocks until the answer is known; a missing record counts
        // as not uploaded, all stops at the first false, and an empty id list gives true.
        return Observable.fromIterable(ids)
                .map(id -> OptionalValue.ofNullable(findItem(id, table)))
                .all(item -> item.isPresent() && isContentUploaded(item.get()))
                .blockingGet();
    }

    /**
     * Utility method to check if the item upload has reached a given step.
     */
    private static boolean hasContentStatus(StorageRecord item, long uploadStatusCode) {
        if (item == null) {
            return false;
        }

        int col_id = item.getColumnIndex("upload_content_status");
        // isNull is checked before getLong so a null column gives false instead of a default value
        // that could match a code.
        if (item.isNull(col_id)) {
            return false;
        }

        long status = item.getLong(col_id);
        return (status == uploadStatusCode);
    }

    /**
     * Update a single field of the item and save the change to the table
     */
    public static boolean updateField(StorageRecord item, String fieldName, Object value, Table table) {

        // Builds a record holding just the key and one field, so update writes only that column;
        // the column index comes from the table, not from the record.
        StorageRecord updateItem = table.createRecord(item.getKey());
        updateItem.setField(table.getColumnIndex(fieldName), value);

        try {
            table.open();
            table.update(updateItem);

            return true;
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to update item tuple", e);
            return false;
        }
    }

    public static void removeItemById(Long id, Table mediaTable, Table metadataTable) {
        RecordCursor cursor = null;
        try {
            mediaTable.open();

            // Looks the record up by key in the media table and passes it to
            // removeFromDigitalLife; no match does nothing and errors are only logged.
            cursor = mediaTable.query(mediaTable.getKeyFilter(id));
            if (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                if (record != null) {
                    removeFromDigitalLife(record, mediaTable, metadataTable);
                } else {
                    AppLogger.error(TAG_LOG, () -> "Cannot find an item with id " + id);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error in finding item with id " + id, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Remove the item from the item table. A local item has its sync state reset
     * and is inserted into the local metadata table.
     */
    public static void removeFromDigitalLife(StorageRecord item, Table itemTable, Table localMetadataTable) {
        String name = item.getString(item.getColumnIndex("name"));
        AppLogger.info(TAG_LOG, () -> "Removing item from digital life: " + name);
        try {
            // Both tables are opened before any write; a local record is reset in place and
            // inserted into the metadata table before its row is deleted from the item table, and
            // an exception at any step is logged, not rethrown.
            itemTable.open();
            localMetadataTable.open();
            Object itemID = item.getKey();

            boolean isLocal = MediaMetadataUtils.isLocalFile(item);

            if (isLocal) {
                MediaMetadataUtils.resetSyncState(item);
                localMetadataTable.insert(item);
            }

            itemTable.delete(itemID);

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to remove item from digital life: " + item.getKey(), e);
        }
    }

    /**
     * Adds tuple ops to remove the item from the given tables. This does not save the operations into the DB.
     */
    public static void removeFromDigitalLifeBatch(StorageRecord item, Table itemTable, Table localMetadataTable,
                                                  Vector<Table.TupleOperation> itemTableOps, Vector<Table.TupleOperation> localMetadataTableOps) {
        // Same choices as removeFromDigitalLife, but deferred: op code 0 with the reset record for
        // the metadata table and op code 2 with the key for the item table, which the caller must
        // apply. The record is still reset in place right away.
        String name = item.getString(item.getColumnIndex("name"));
        AppLogger.info(TAG_LOG, () -> "Removing item from digital life: " + name);
        try {
            Object itemID = item.getKey();

            boolean isLocal = MediaMetadataUtils.isLocalFile(item);

            if (isLocal) {
                MediaMetadataUtils.resetSyncState(item);
                localMetadataTableOps.addElement(localMetadataTable.new TupleOperation(0, item));
            }

            itemTableOps.addElement(itemTable.new TupleOperation(2, itemID));

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to remove item from digital life: " + item.getKey(), e);
        }
    }

    /**
     * @return true if both items are null or if none of the compared fields differ
     */
    public static boolean areItemsEqual(StorageRecord first, StorageRecord second) {
        // Two null records are equal; exactly one null gives false at the end.
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null) {
            // Column indexes come from the first record and are used on both, so both must share
            // one column layout. Paths and name compare raw strings, size compares as Long, and
            // mime, remote URL and exported go through getString.
            int col_thumbnailPath = first.getColumnIndex("thumbnail_path");
            int col_previewPath = first.getColumnIndex("preview_path");
            int col_itemPath = first.getColumnIndex("item_path");
            int col_name = first.getColumnIndex("name");
            int col_size = first.getColumnIndex("size");
            int col_mime = first.getColumnIndex("mime");
            int col_itemRemoteUrl = first.getColumnIndex("item_remote_url");
            int col_exported = first.getColumnIndex("exported");
            return !(isDifferent(first.getRawString(col_thumbnailPath), second.getRawString(col_thumbnailPath))
                    || isDifferent(first.getRawString(col_previewPath), second.getRawString(col_previewPath))
                    || isDifferent(first.getRawString(col_itemPath), second.getRawString(col_itemPath))
                    || isDifferent(first.getRawString(col_name), second.getRawString(col_name))
                    || isDifferent(first.getLong(col_size), second.getLong(col_size))
                    || isDifferent(first.getString(col_mime), second.getString(col_mime))
                    || isDifferent(first.getString(col_itemRemoteUrl), second.getString(col_itemRemoteUrl))
                    || isDifferent(first.getString(col_exported), second.getString(col_exported)));
        }
        return false;
    }

    private static boolean isDifferent(String first, String second) {
        // Null against null is equal and null against a value differs; a value against null
        // differs because equals returns false.
        if (first == null && second == null) {
            return false;
        }
        if (first == null) {
            return true;
        }
        return !first.equals(second);
    }

    private static boolean isDifferent(Long first, Long second) {
        if (first == null && second == null) {
            return false;
        }
        if (first == null) {
            return true;
        }
        // Compares primitive values so two equal Longs in different boxes still match.
        return second == null || first.longValue() != second.longValue();
    }

    private static boolean hasNonEmptyString(StorageRecord item, String field) {
        try {
            // Any exception while reading the column counts as empty.
            return StringUtils.isNotBlank(item.getString(item.getColumnIndex(field)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the given property from the JSON array stored in the item's client properties.
     */
    public static OptionalValue<String> getClientProperty(StorageRecord item, SupportedClientProperty property) {
        try {
            // Stored form is an array of objects with name and value keys; the first entry whose
            // name matches wins. Malformed JSON, or an entry before the match lacking name or
            // value, throws into the catch and returns empty.
            int col_properties = item.getColumnIndex("client_properties");
            if (item.isNull(col_properties)) {
                return OptionalValue.empty();
            }
            JSONArray properties = new JSONArray(item.getRawString(col_properties));
            for (int i = 0; i < properties.length(); i++) {
                JSONObject propertyObject = properties.getJSONObject(i);
                if (propertyObject.getString("name").equals(property.getPropertyName())) {
                    return OptionalValue.of(propertyObject.getString("value"));
                }
            }
            return OptionalValue.empty();
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve client property", e);
            return OptionalValue.empty();
        }
    }

    public static void updateClientProperty(Long id, Table table, SupportedClientProperty property, String value) {
        // Loads the record, edits its property in memory, then writes the whole record back
        // through saveItem, which marks it dirty.
        StorageRecord item = findItem(id, table);
        setClientProperty(item, property, value);
        saveItem(item, table);
    }

    /**
     * Sets the given property in the item's client properties, replacing an existing entry with the same name.
     */
    public static void setClientProperty(StorageRecord item, SupportedClientProperty property, String value) {
        try {
            // Replaces the first entry with the same name at its index, keeping the order, or
            // appends a new one; a null column gets a new one-element array. Only the in-memory
            // record changes, so the caller must save it. Example: [{name:a}] set to b gives
            // [{name:a},{name:b}].
            int col_properties = item.getColumnIndex("client_properties");
            if (!item.isNull(col_properties)) {
                JSONArray properties = new JSONArray(item.getRawString(col_properties));
                boolean found = false;
                for (int i = 0; i < properties.length(); i++) {
                    if (properties.getJSONObject(i).getString("name").equals(property.getPropertyName())) {
                        properties.setAt(i, createPropertyObject(property, value));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    properties.append(createPropertyObject(property, value));
                }
                item.setField(col_properties, properties.toString());
                return;
            }
            JSONArray properties = createPropertyArray(property, value);
            if (properties != null) {
                item.setField(col_properties, properties.toString());
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed to update client property", e);
        }
    }

    private static JSONObject createPropertyObject(SupportedClientProperty property, String value) throws JSONException {
        JSONObject propertyObject = new JSONObject();
        propertyObject.put("name", (Object) property.getPropertyName());
        propertyObject.put("value", (Object) value);
        return propertyObject;
    }

    private static JSONArray createPropertyArray(SupportedClientProperty property, String value) throws JSONException {
        JSONArray properties = new JSONArray();
        properties.append(createPropertyObject(property, value));
        return properties;
    }

    public static StorageRecord findItemByFileName(File file, Table table) {
        // Only the file's name is matched, not its folder, so same-named files in different
        // folders are not told apart.
        return findItemByName(file.getName(), table);
    }

    public static StorageRecord findItemByName(String name, Table table) {
        return findItemByFields(new String[]{"name"}, new Object[]{name}, table);
    }

    /**
     * @param table   the table to be searched
     * @param columns the column names to query
     * @param values  the query values (can't be null nor empty)
     */
    public static StorageRecord findItemByFields(String[] columns, Object[] values, Table table) {
        StorageRecord item = null;
        RecordCursor c = null;
        try {
            table.open();
            RecordFilter filter = table.createFilter();
            // One equality clause per column, paired with values by index, so values needs at
            // least as many entries as columns; the first row the query yields is returned.
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                Object value = values[i];
                filter.addClause(table.getColumnIndex(column), true, 0, value);
            }

            c = table.query(filter);
            item = c.nextElement();
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item tuple", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }
        return item;
    }

    /**
     * Given the local file find the item which points to it.
     *
     * @param localFile the local file whose path is compared to
     * @param table     the item table to look in
     * @param matchSize check also file size if true
     * @return the item tuple or null if not found
     */
    public static StorageRecord findItemByLocalFile(File localFile, Table table, boolean matchSize) {
        StorageRecord tuple = null;
        RecordCursor c = null;

        try {
            table.open();

            RecordFilter filter = table.createFilter();

            // Narrows candidates by file name in the query, then compares paths in Java, so only
            // same-named rows are scanned.
            int col_name = table.getColumnIndex("name");
            int col_itemPath = table.getColumnIndex("item_path");
            // The canonical form resolves dot segments and symbolic links, so /sdcard/./a.jpg can
            // match a stored /sdcard/a.jpg.
            String localPath = normalizeEmulatedPath(localFile.getCanonicalPath());

            filter.addClause(col_name, true, 0, localFile.getName());
            c = table.query(filter);

            while (c.hasMoreElements()) {
                StorageRecord loopTuple = c.nextElement();

                // Candidates are skipped when neither path is local, when matchSize is set and the
                // stored size differs from the file length, or when item_path is null.
                if(!isLocalFile(loopTuple)) {
                    continue;
                }

                if (matchSize && !getSize(loopTuple).equals(localFile.length())) {
                    continue;
                }

                if (loopTuple.getRawString(col_itemPath) == null) {
                    continue;
                }

                String itemPath = stripFilePrefix(loopTuple.getRawString(col_itemPath));

                File f = new File(itemPath);
                String itemPathCanonical = normalizeEmulatedPath(f.getCanonicalPath());

                // Both sides are normalized the same way and compared case-insensitively; the
                // first matching row ends the scan.
                if (itemPathCanonical.equalsIgnoreCase(localPath)) {
                    tuple = loopTuple;
                    break;
                }
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item for local file: " + localFile.getPath(), e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }

        return tuple;
    }

    /**
     * Given the item uri find the item which points to it.
     *
     * @param uri   the local file uri
     * @param table the item table to look in
     * @return the item tuple or null if not found
     */
    public static StorageRecord findItemByUri(Uri uri, Table table) {
        StorageRecord tuple = null;
        RecordCursor c = null;

        if (uri == null) {
            return null;
        }

        try {
            table.open();

            RecordFilter filter = table.createFilter();

            int col_uri = table.getColumnIndex("item_uri");

            // Unlike the other lookups, this clause passes false as its second argument; the loop
            // takes the first row returned and exits at once.
            filter.addClause(col_uri, false, 0, uri.toString());
            c = table.query(filter);

            while (c.hasMoreElements()) {
                StorageRecord loopTuple = c.nextElement();

                tuple = loopTuple;
                break;
            }
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "Failed to retrieve item for local file: " + uri.getPath(), e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // Fail gracefully
                }
            }
        }

        return tuple;
    }

    /**
     * Normalizes any "/emulated/<number>/" segment of the path to "/emulated/legacy/",
     * so that paths of the same file obtained from different sources can be compared.
     */
    public static String normalizeEmulatedPath(String path) {
        // Example: /storage/emulated/0/DCIM/a.jpg becomes /storage/emulated/legacy/DCIM/a.jpg;
        // every such segment is replaced, and paths without one are unchanged.
        return path.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }
}
