/*
 * Keeps a source's item records in step with the local files they point to. onTupleChanged checks
 * one record at a time. It skips records that fail the isOriginOmhOrEmpty check or whose upload
 * failed, then tests whether the item still exists: by content URI from Android Q on, otherwise by
 * file path, and before Q it also asks the media type's key extractor for a new path. If the item
 * is missing and was uploaded, the record stays with its local paths cleared; if it was not
 * uploaded, the record is removed from the table. onReset opens the source table, queries the
 * matching records and runs each one through onTupleChanged.
 */
package app.db;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.TableListener;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.media.ItemKeyExtractor;
import app.media.MediaTypePluginRegistry;

import java.io.File;
import java.io.IOException;

public class RefreshablePluginContentResolver implements TableListener {

    private SourceContext source;
    private Controller controller;
    private Object context;

    public RefreshablePluginContentResolver(SourceContext source,  Controller controller, Object context) {
        this.source = source;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void onTupleChanged(StorageRecord item, Table table) {
        // Null input is ignored rather than treated as a missing item.
        if(item == null || table == null) { return; }

        if(!MediaMetadataUtils.isOriginOmhOrEmpty(item)) {
            return;
        }

        //do not process failed items
        if(MediaMetadataUtils.isUploadStatusFailed(item)) {
            return;
        }

        // From Q on this check never relocates a file; it only clears local paths or removes the
        // record.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String itemKey = MediaMetadataUtils.getItemUri(item);
            if(StringUtils.isNotBlank(itemKey)) {
                if(!controller.getAndroidContext().exists(Uri.parse(itemKey))) {
                    if(MediaMetadataUtils.isContentUploaded(item)) {
                        MediaMetadataUtils.clearLocalPaths(item, table);
                    } else {
                        MediaMetadataUtils.removeItem(item.getKey(), table);
                    }
                }
            } else {
                // A record without a URI falls back to its stored file path; a record with neither
                // is left alone.
                itemKey = MediaMetadataUtils.getItemPath(item);
                if (StringUtils.isNotBlank(itemKey)) {
                    boolean exists = new File(itemKey).exists();
                    if(!exists) {
                        if(MediaMetadataUtils.isContentUploaded(item)) {
                            MediaMetadataUtils.clearLocalPaths(item, table);
                        } else {
                            MediaMetadataUtils.removeItem(item.getKey(), table);
                        }
                    }
                }
            }
        } else {
            String itemPath = MediaMetadataUtils.getItemPath(item);
            if (StringUtils.isNotBlank(itemPath) && new File(itemPath).exists()) {
                // the local file is still there, nothing to do
                return;
            }

            // The media type's key extractor supplies a candidate path; null means it found none.
            String resolvedPath = resolveItemPath(item);
            boolean clearLocalInfo = false;
            if (resolvedPath != null) {
                // If the extractor returns the same path that just failed the existence check, the
                // record is left as it is.
                if(!resolvedPath.equals(itemPath)) {
                    // the item was found at another path, update the db record
                    item.setString(item.getColumnIndex("item_path"), "file://" + resolvedPath );
                    item.setLong(item.getColumnIndex("item_remote_dirty"), 0L);
                    MediaMetadataUtils.saveItem(item, table);
                }
            } else if (StringUtils.isNotBlank(itemPath)) {
                // the local file could not be found anymore
                clearLocalInfo = true;

            }
            // Nothing is done when both the stored path and the resolved path are empty.
            if (clearLocalInfo) {
                // Uploaded content keeps its record with the local paths cleared, and anything
                // else is deleted, the same choice the Q branch makes.
                if(MediaMetadataUtils.isContentUploaded(item)) {
                    MediaMetadataUtils.clearLocalPaths(item, table);
                } else {
                    MediaMetadataUtils.removeItem(item.getKey(), table);
                }
            }
        }
    }

    private String resolveItemPath(StorageRecord item) {
        ItemKeyExtractor itemPlugin = getItemPlugin(item);
        if(itemPlugin != null) {
            return itemPlugin.extractKey(item);
        }
        return null;
    }

    private ItemKeyExtractor getItemPlugin(StorageRecord item) {
        // The record's media_type column selects the plugin, and getPlugin builds a new key
        // extractor on every call.
        String media_type = item.getString(item.getColumnIndex("media_type"));
        return getPlugin(media_type);
    }

    @Override
    public void onReset() {
        // Runs every record the filter matches through onTupleChanged, so a reset sweeps the table
        // for local files that have gone.
        Table releventTable = source.getTable();
        RecordFilter filter = releventTable.createFilter();
        RecordCursor cursor = null;
        try {
            releventTable.open();
            filter.addClause(releventTable.getColumnIndex("item_path"), false, 7, "");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, the same clause is added for item_uri, the column onTupleChanged
                // checks first on those versions.
                filter.addClause(releventTable.getColumnIndex("item_uri"), false, 7, "");
            }
            cursor = releventTable.query(filter);
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    StorageRecord t = cursor.nextElement();
                    // Each record is passed with a fresh source.getTable() lookup, which
                    // onTupleChanged uses for clears and removals.
                    onTupleChanged(t, source.getTable());
                }
            }
        } catch (Exception e) {
            // Any failure ends the sweep and is logged with the source name, while records already
            // processed keep their changes.
            AppLogger.error("RefreshablePluginContentResolver", "Error updating local deletes on " + source.getName(), e);
        } finally {
            // Close failures on the cursor and on the table are swallowed separately, so the
            // finally block always tries both closes.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            try {
                releventTable.close();
            } catch (IOException e) {
            }
        }

    }

    private ItemKeyExtractor getPlugin(String media_type) {
        // Each lookup builds a new extractor from the controller and context given to the
        // constructor.
        return MediaTypePluginRegistry.findPlugin(media_type).createKeyExtractor(controller, context);
    }

}
