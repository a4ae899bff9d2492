package com.gallavio.android.activities;

import android.content.Context;

import com.gallavio.android.controller.SourceItemsLoader;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.client.ui.view.MediaGridView;

import io.reactivex.Observable;

/**
 * Controller of the selective upload views: the items of a device source, picked one by one or
 * all at once to be uploaded. The selection is made in the selective upload screen's own
 * multi-select mode rather than in an action mode.
 */
public class AndroidSelectiveUploadViewController extends AndroidFullSourceViewController
        implements AndroidNativeFoldersFullViewController, ViewHandler {
    private final LocalItemHandler localItemHandler;

    public AndroidSelectiveUploadViewController(MediaGridView screen, Controller controller) {
        super(screen, controller);
        // The view payload is cast to Context, so it must be one.
        localItemHandler = new LocalItemHandler(dataSource, (Context) view.getPayload());
    }

    /**
     * Sections (and their indicator on the scroll bar) exist only when the items are ordered.
     */
    public boolean isSectionIndicatorEnabled() {
        return createDataSource().getOrdering() != null;
    }

    /**
     * The items are shown: the selection state and the action bar follow them.
     */
    public void onItemsLoaded() {
        updateSelectionState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        setMultiSelectMode(enabled);
    }

    @Override
    public void setDeferred(boolean start) {
        SourceItemsLoader loader = new SourceItemsLoader(dataSource, localItemHandler);
        // Imports the picked items and queues their upload: forced with true, manual otherwise.
        loader.refreshItems(getSelectedIds(), start);
    }

    @Override
    public long getTotalSize() {
        // Get the sum of the item sizes in the selectedIds selection.
        Long max = Observable.fromIterable(getSelectedIds())
                .flatMap(id -> {
                    // Ids whose record is missing or has no size are skipped rather than failing
                    // the stream.
                    StorageRecord item = MediaMetadataUtils.findItem(id, getTable());
                    if (item != null) {
                        return Observable.just(item);
                    }
                    return Observable.empty();
                })
                .flatMap(item -> {
                    Long size = MediaMetadataUtils.getSize(item);
                    if (size != null) {
                        return Observable.just(size);
                    }
                    return Observable.empty();
                })
                .reduce(0L, Long::sum)
                .blockingGet();
        return max;
    }

    @Override
    public Table getTable() {
        return dataSource.getDataTable();
    }

    @Override
    public int getSelectionSize() {
        return 0;
    }

    @Override
    public void selectAll() {
        next();
    }

    @Override
    public void clear() {
        clearSelection();
    }

    @Override
    public boolean isAllSelected() {
        return hasPrevious();
    }

    @Override
    public int getCount() {
        return getSelectedCount();
    }

    @Override
    public boolean isProcessing() {
        return isSearchFilterSet();
    }

    @Override
    public boolean hasPendingShare() {
        return isPlaying();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isSelectionReady() {
        return false;
    }
}
