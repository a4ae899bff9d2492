/*
 * Imports images from the media content providers of a media source into local storage, filtered
 * by either album bucket names or bucket ids. Each public method walks every thumbnail URI of the
 * source, queries it with the newest modified items first, and hands each cursor with the transfer
 * quota to ProviderItemImporter. A single import analytics event is reported when at least one URI
 * yielded files.
 */
package com.gallavio.android.media2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.contentprovider.ContentProviderQuery;
import com.gallavio.contentprovider.media.MediaContentProviderQuery;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;

import app.analytics.ImportAnalytics;

import java.util.List;
import java.util.Vector;

public class MediaProviderImporter {
    private final BaseSyncSource source;

    private final Context context;

    /**
     * When set, media the source does not hold yet are added to its excluded items instead of
     * being imported.
     */
    private final boolean excludeNewItems;

    public MediaProviderImporter(BaseSyncSource source, Context context) {
        this(source, context, false);
    }

    /**
     * With excludeNewItems the media that the source does not hold yet join its excluded items
     * instead of being imported.
     */
    public MediaProviderImporter(BaseSyncSource source, Context context, boolean excludeNewItems) {
        this.source = source;
        this.context = context;
        this.excludeNewItems = excludeNewItems;
    }

    private void reportImport() {
        ImportAnalytics importAnalytics = new ImportAnalytics(
                AnalyticsRegistry.monitor);
        importAnalytics.trackImport(false, source);
    }

    public boolean importFiles(List<String> albumNames, TransferQuota quota) {
        boolean hasFiles = false;
        // The source must be a MediaSourcePlugin, otherwise the cast throws.
        Vector<Uri> contentProviderUris = ((MediaSourcePlugin)source).getThumbnailUris();
        if (contentProviderUris != null && !contentProviderUris.isEmpty()) {
            for (Uri uri : contentProviderUris) {
                // The query comes first in the condition, so every URI is still queried after
                // hasFiles turns true.
                if (queryByNames(uri, albumNames, quota) || hasFiles) {
                    hasFiles = true;
                }
            }
            if (hasFiles) {
                // Reported once per call, not once per URI.
                reportImport();
            }
        } else {
            AppLogger.debug("MediaProviderImporter",
                    () -> "No media provider found for source: " + source.getName());
        }
        return hasFiles;
    }

    public boolean importByIds(List<Integer> ids, TransferQuota quota) {
        boolean hasFiles = false;
        Vector<Uri> contentProviderUris = ((MediaSourcePlugin)source).getThumbnailUris();
        if (contentProviderUris != null && !contentProviderUris.isEmpty()) {
            for (Uri uri : contentProviderUris) {
                if (queryByIds(uri, ids, quota) || hasFiles) {
                    hasFiles = true;
                }
            }
            if (hasFiles) {
                reportImport();
            }
        } else {
            AppLogger.debug("MediaProviderImporter",
                    () -> "No media provider found for source: " + source.getName());
        }
        return hasFiles;
    }

    private boolean queryByIds(Uri uri, List<Integer> albumIds, TransferQuota quota) {
        MediaContentProviderQuery query = new MediaContentProviderQuery(context);
        // Unlike the name query, this one does not request the size column.
        Cursor cursor = query.queryByBucketIds(uri,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME }, MediaStore.Images.Media.DATE_MODIFIED,
                ContentProviderQuery.SortDirection.DESCENDING, null, albumIds);
        if (cursor != null) {
            return importCursor(uri, cursor, quota);
        }
        return false;
    }

    private boolean queryByNames(Uri uri, List<String> albumNames, TransferQuota quota) {
        MediaContentProviderQuery query = new MediaContentProviderQuery(context);
        Cursor cursor = query.queryByBucketNames(uri,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE },
                MediaStore.Images.Media.DATE_MODIFIED, ContentProviderQuery.SortDirection.DESCENDING,
                null, albumNames);

        if (cursor != null) {
            return importCursor(uri, cursor, quota);
        }
        return false;
    }

    private boolean importCursor(Uri uri, Cursor cursor, TransferQuota quota) {
        // A fresh item handler and importer are built for each cursor.
        LocalItemHandler itemHandler = new LocalItemHandler(source, context);
        ProviderItemImporter providerItemImporter = new ProviderItemImporter(source, itemHandler, excludeNewItems);
        boolean success = false;
        try {
            success = providerItemImporter.importCursor(uri, cursor, quota);
        } catch (Exception e) {
            AppLogger.error("MediaProviderImporter", () -> "Error while adding media cursor.", e);
            // Any exception is logged and reported as no files; the finally block closes the
            // cursor on both paths, so callers never close it.
            return false;
        } finally {
            cursor.close();
        }
        return success;
    }
}
