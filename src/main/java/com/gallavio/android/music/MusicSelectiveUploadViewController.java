/*
 * Controls the music selective-upload screen: marks are turned off, any number of items may be
 * selected, items larger than the source's max item size are refused, and a PlanScreen payload
 * shows progress while a scan runs, with a refresh once it ends.
 */
package com.gallavio.android.music;

import com.gallavio.android.activities.AndroidSelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.controller.actionbartitle.MultiSelectTitleComputer;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.PlanScreen;
import com.gallavio.util.AppLogger;

import java.util.Vector;

public class MusicSelectiveUploadViewController extends AndroidSelectiveUploadViewController implements ViewHandler {
    public MusicSelectiveUploadViewController(SelectiveUploadScreen view, Controller controller) {
        super(view, controller);
        setMarksEnabled(false);
    }


    /**
     * Logs only when level 3 is loggable, then refreshes the view with the scanned items.
     */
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


    protected void setProgressVisible(boolean visible) {
        // Payloads other than PlanScreen have no progress indicator, so the call is ignored for
        // them.
        if(!(view.getPayload() instanceof PlanScreen)) {
            return;
        }
        PlanScreen s = (PlanScreen) view.getPayload();
        s.setProgressVisible(visible);
    }

    public void onScanStateChanged(boolean active) {
        // On scan end the view refreshes before the progress indicator is hidden.
        if (!active) {
            notifyScanCompleted();
        }
        setProgressVisible(active);
    }

    @Override
    protected ThumbnailsGridViewController.ItemSelectability checkSelectability(Long selected) {
        // An item whose size exceeds the limit is refused; for example 60 MB against a 50 MB limit
        // gives NOT_SELECTABLE_DUE_TO_MAX_SIZE. A missing record or null size defers to the
        // superclass.
        StorageRecord item = createItemRecord(selected);
        if(item != null) {
            Long size = item.getLong(item.getColumnIndex("size"));
            if(size != null && size > dataSource.getConfig().getMaxItemSize()) {
                return ThumbnailsGridViewController.ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_SIZE;
            }
        }
        return super.checkSelectability(selected);
    }

    @Override
    protected int getMaxSelectableItems() {
        // No cap on the number of selected items.
        return Integer.MAX_VALUE;
    }

    public Vector getIds() {
        // Always returns null.
        return null;
    }

}
