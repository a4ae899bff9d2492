/*
 * Imports media provider rows into a source in pages, skipping items the source already holds and
 * removing re-found items from its data table. importCursor turns each cursor row into a
 * ProviderItem, by content Uri from Android Q on and by file path before. It stops at the first
 * item the transfer quota refuses, groups the items in pages of 200 and passes each page to
 * syncExcluded. syncExcluded compares the page with the items loaded from both tables using
 * ProviderItem equality. New items are then imported through LocalItemHandler, or excluded when
 * excludeNewItems is set. importCursor returns true if any page reports a success.
 */
package com.gallavio.android.media2;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.JavaUtils;
import com.gallavio.util.SetUtils;
import com.gallavio.util.RxUtils;

import app.db.SourceContext;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

public class ProviderItemImporter {

    /**
     * getTable supplies the items the source already holds, and getDataTable supplies the rows
     * that syncExcluded treats as excluded.
     */
    private final SourceContext source;
    private final LocalItemHandler itemHandler;
    private final boolean excludeNewItems;

    /**
     * With excludeNewItems the items not in the source table join the excluded table instead of
     * being imported.
     */
    public ProviderItemImporter(SourceContext sourceContext, LocalItemHandler itemHandler, boolean excludeNewItems) {
        this.source = sourceContext;
        this.itemHandler = itemHandler;
        this.excludeNewItems = excludeNewItems;
    }

    /**
     * New items are the page minus the current items, e.g. a page {a, b, c} with {a} already
     * stored gives {b, c}. A table whose load throws counts as empty, so then every item of the
     * page counts as new or none counts as excluded.
     */
    private Single<Boolean> syncExcluded(List<ProviderItem> providerItems) throws Exception {
        AppLogger.debug("ProviderOperationsHandler", () -> "Importing item page of size: " + providerItems.size());

        Set<ProviderItem> newItems = new HashSet<>(providerItems);
        Set<ProviderItem> currentItems = JavaUtils.getOrFallback(() -> loadItems(source.getTable()), new HashSet<>());
        Set<ProviderItem> excludedItems = JavaUtils.getOrFallback(() -> loadItems(source.getDataTable()), new HashSet<>());

        Set<ProviderItem> toImport = SetUtils.difference(newItems, currentItems);
        if (excludeNewItems) {
            // The excluded items keep their rows; the new ones are added beside them.
            return exclude(toImport);
        }
        // Excluded items found again in the provider are dropped from the excluded table
        Set<ProviderItem> toRemove = SetUtils.intersect(excludedItems, newItems);

        // toEntries builds each operation from an item's mediaId, which is set only for items
        // loaded from a table; items built from the cursor have a null mediaId.
        Table excludedTable = source.getDataTable();
        Vector<Table.TupleOperation> excludedTableOperations = toEntries(toRemove, excludedTable);

        AppLogger.debug("ProviderOperationsHandler", () -> "Items to be removed from excluded: " + toRemove.size());

        // The excluded-table deletions are saved before any import starts. An exception from open,
        // bulkOperations or save propagates out of syncExcluded and fails the stream in
        // importCursor. A failure in close is swallowed, so it cannot replace that exception.
        try {
            excludedTable.open();
            excludedTable.bulkOperations(excludedTableOperations);
            excludedTable.save();
        } finally {
            try {
                excludedTable.close();
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, items without a Uri emit nothing and are dropped. The remaining Uris go
            // to importUris in a single call at low priority, and the page counts as changed as
            // soon as any result is a Success; if there are no results, it counts as unchanged.
            return Observable.fromIterable(toImport)
                    .flatMap(item -> {
                        if (item.uri != null) {
                            return Observable.just(item.uri);
                        } else {
                            return Observable.empty();
                        }
                    })
                    .toList()
                    .flatMap(uriList -> itemHandler.importUris(uriList, LocalItemHandler.OperationType.LowPriority, LocalItemHandler.getDefaultTransformer()))
                    .map(importResults -> {
                        for (LocalItemHandler.ImportResult result : importResults) {
                            if (result instanceof LocalItemHandler.ImportResult.Success) {
                                return true;
                            }
                        }
                        return false;
                    });
        } else {
            // Before Q the same steps run on file paths: items without a path are dropped, and the
            // rest are wrapped in File objects and passed to importFiles.
            return Observable.fromIterable(toImport)
                    .flatMap(item -> {
                        if (item.path != null) {
                            return Observable.just(item.path);
                        } else {
                            return Observable.empty();
                        }
                    })
                    .map(File::new)
                    .toList()
                    .flatMap(fileList -> itemHandler.importFiles(fileList, LocalItemHandler.OperationType.LowPriority, LocalItemHandler.getDefaultTransformer()))
                    .map(importResults -> {
                        for (LocalItemHandler.ImportResult result : importResults) {
                            if (result instanceof LocalItemHandler.ImportResult.Success) {
                                return true;
                            }
                        }
                        return false;
                    });
        }
    }

    /**
     * Emits true if at least one item joined the excluded table.
     */
    private Single<Boolean> exclude(Set<ProviderItem> items) {
        // Items that lack the Uri or path the running version needs are filtered out before
        // excluding.
        Single<List<LocalItemHandler.ExcludeResult>> results = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Observable.fromIterable(items).filter(item -> item.uri != null).map(item -> item.uri).toList()
                        .flatMap(uris -> itemHandler.excludeUris(uris, LocalItemHandler.getDefaultTransformer()))
                : Observable.fromIterable(items).filter(item -> item.path != null).map(item -> new File(item.path)).toList()
                        .flatMap(files -> itemHandler.excludeFiles(files, LocalItemHandler.getDefaultTransformer()));
        // any emits true at the first Success and emits false for an empty result list.
        return results.flattenAsObservable(list -> list).any(result -> result instanceof LocalItemHandler.ExcludeResult.Success);
    }

    public boolean importCursor(Uri baseUri, Cursor cursor, TransferQuota transferQuota) {
        // takeWhile ends the whole stream at the first item for which transferQuota.consume
        // returns false, so no later item is tried even if it is smaller. buffer then makes pages
        // of at most 200, e.g. 450 items give pages of 200, 200 and 50. The reduce ORs the page
        // results starting from false, so an empty cursor returns false, and blockingGet holds the
        // calling thread until every page is done.
        return queryItems(baseUri, cursor)
                .takeWhile(item -> transferQuota.consume(item.size))
                .buffer(200)
                .serialize()
                .flatMapSingle(this::syncExcluded)
                .reduce(false, (left, right) -> left || right)
                .blockingGet();
    }

    private Observable<ProviderItem> queryItems(Uri baseUri, Cursor cursor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return itemsFromUris(baseUri, cursor);
        } else {
            return itemsFromPaths(cursor);
        }
    }

    /**
     * Returns 0 when reading the SIZE column throws. Such an item then compares with size 0
     * whenever the fallback equality is used.
     */
    private long getSize(Cursor cursor) {
        return JavaUtils.getOrFallback(
                () -> cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                0L);
    }

    private Vector<Table.TupleOperation> toEntries(Set<ProviderItem> items, Table excludedTable) {
        Vector<Table.TupleOperation> entries = new Vector<>();

        for (ProviderItem item : items) {
            try {
                // An item whose operation cannot be built is logged by path and left out, so the
                // rest of the page is still removed.
                entries.add(excludedTable.new TupleOperation(2, item.getMediaId()));
            } catch (Exception e) {
                AppLogger.error("ProviderOperationsHandler", () -> "Failed to import item to excluded with path: " + item.getPath());
            }
        }

        return entries;
    }

    private Uri getItemUri(Uri baseUri, Cursor cursor) {
        return JavaUtils.getOrFallback(
                () -> {
                    long itemId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    return ContentUris.withAppendedId(baseUri, itemId);
                },
                null);
    }

    /**
     * Returns an empty name when reading the column throws, so items without a Uri then match on
     * size alone against other unnamed items.
     */
    private String getDisplayName(Cursor cursor) {
        return JavaUtils.getOrFallback(
                () -> cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)),
                "");
    }

    /**
     * Every record becomes a ProviderItem with the record key as its mediaId. When building the
     * Uri throws, the Uri is null, and that record falls back to size-and-name equality.
     */
    private HashSet<ProviderItem> loadItems(Table table) throws Exception {
        return RxUtils.toObservable(table.query())
                .map(originRecord -> {
                            long size = MediaMetadataUtils.getSize(originRecord);
                            String displayName = MediaMetadataUtils.getName(originRecord);
                            String path = MediaMetadataUtils.getItemPath(originRecord);
                            Uri uri = JavaUtils.getOrFallback(() -> Uri.parse(MediaMetadataUtils.getItemUri(originRecord)), null);

                            return new ProviderItem((Long) originRecord.getKey(), uri, path, displayName, size);
                        }
                )
                .collectInto(new HashSet<ProviderItem>(), HashSet::add)
                .blockingGet();
    }

    private Observable<ProviderItem> itemsFromPaths(Cursor cursor) {
        return RxUtils.toObservable(cursor, resultSet -> {
            // Cursor column 1 is read as the file path. The name and size come from the file on
            // disk, so a missing file gets a length of 0.
            String path = cursor.getString(1);
            File file = new File(path);
            return new ProviderItem(null, null, path, file.getName(), file.length());
        });
    }

    private Observable<ProviderItem> itemsFromUris(Uri baseUri, Cursor cursor) {
        return RxUtils.toObservable(cursor, resultSet -> {
            Uri itemUri = getItemUri(baseUri, cursor);
            String displayName = getDisplayName(cursor);
            long size = getSize(cursor);

            // The path is null here, so on Q the import and exclude steps can use only the Uri.
            return new ProviderItem(null, itemUri, null, displayName, size);
        });
    }

    /**
     * Items built from the cursor carry either a Uri or a path, depending on the version. Only
     * items loaded from a table carry a mediaId.
     */
    private static class ProviderItem {
        Uri uri;
        Long mediaId;
        String path;
        String displayName;
        long size;

        public ProviderItem(Long mediaId, Uri uri, String path, String displayName, long size) {
            this.uri = uri;
            this.mediaId = mediaId;
            this.path = path;
            this.displayName = displayName;
            this.size = size;
        }

        public Long getMediaId() {
            return mediaId;
        }

        public String getPath() {
            return path;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            ProviderItem that = (ProviderItem) obj;

            // Two items that both have a Uri match by Uri alone. If either one lacks a Uri, they
            // match by size and display name, e.g. a.jpg of 1000 bytes matches any other a.jpg of
            // 1000 bytes.
            if (that.uri != null && this.uri != null) {
                return Objects.equals(that.uri, this.uri);
            } else {
                return size == that.size && Objects.equals(displayName, that.displayName);
            }
        }

        @Override
        public int hashCode() {
            // The hash uses only the name and the size. The long size is folded to an int by
            // xoring its upper and lower 32 bits.
            int result = displayName != null ? displayName.hashCode() : 0;
            result = 31 * result + (int) (size ^ (size >>> 32));
            return result;
        }
    }
}
