package com.gallavio.android.music;

import android.content.Context;

import com.gallavio.android.activities.AndroidSelectiveUploadViewController;
import com.gallavio.android.controller.SourceItemsLoader;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.controller.actionbartitle.MultiSelectTitleComputer;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.PlanScreen;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.AppLogger;

import io.reactivex.Observable;

import java.util.Vector;

/**
 * Selective upload screen for music; item marks are off and there is no cap on the number of
 * selected items, only a per-item size limit.
 */
public class MusicSelectiveUploadViewController extends AndroidSelectiveUploadViewController implements ViewHandler {
    private final LocalItemHandler localItemHandler;
    public MusicSelectiveUploadViewController(SelectiveUploadScreen view, Controller controller) {
        super(view, controller);
        setMarksEnabled(false);
        // The view payload is cast to Context, so it must be one.
        localItemHandler = new LocalItemHandler(dataSource, (Context) view.getPayload());
    }


    private void notifyScanCompleted() {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidMusicSelectiveUploadViewController", "notifyScanCompleted");
        }
        refresh();
    }

    @Override
    protected String getEmptyMessage() {
        return new MultiSelectTitleComputer(this, strings).getTitle();
    }


    @Override
    public void setEnabled(boolean shuffle) {
        setShuffle(shuffle);
    }

    @Override
    public void setDeferred(boolean start) {
        SourceItemsLoader loader = new SourceItemsLoader(dataSource, localItemHandler);
        // Refreshes only the currently selected items; start tells the loader whether playback
        // begins or ends.
        loader.refreshItems(getSelectedIds(), start);
    }

    @Override
    public long getTotalSize() {
        // Get the biggest item size in the selectedIds selection.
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
                .reduce(0L, Math::max)
                .blockingGet();
        return max;
    }

    @Override
    public Table getTable() {
        return dataSource.getDataTable();
    }


    protected void setProgressVisible(boolean visible) {
        // Progress is shown only when the payload is a PlanScreen; otherwise the call does
        // nothing.
        if(!(view.getPayload() instanceof PlanScreen)) {
            return;
        }
        PlanScreen s = (PlanScreen) view.getPayload();
        s.setProgressVisible(visible);
    }

    public void onScanStateChanged(boolean active) {
        // When a scan ends, the list refreshes before the progress indicator is hidden.
        if (!active) {
            notifyScanCompleted();
        }
        setProgressVisible(active);
    }

    @Override
    protected ThumbnailsGridViewController.ItemSelectability checkSelectability(Long selected) {
        StorageRecord item = createItemRecord(selected);
        if(item != null) {
            Long size = item.getLong(item.getColumnIndex("size"));
            // A missing size never blocks selection; only a known size above the source limit
            // does.
            if(size != null && size > dataSource.getConfig().getMaxItemSize()) {
                return ThumbnailsGridViewController.ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_SIZE;
            }
        }
        return super.checkSelectability(selected);
    }

    @Override
    protected int getMaxSelectableItems() {
        return Integer.MAX_VALUE;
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
        previous();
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
        return isShuffled();
    }

    @Override
    public boolean hasPendingShare() {
        return isPlaying();
    }

    public Vector getIds() {
        return null;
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
