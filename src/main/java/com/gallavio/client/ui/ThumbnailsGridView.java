/*
 * Contract for a thumbnail view that combines lifecycle, flushing, progress and resume callbacks
 * with title, refresh, back handling and posting to the UI thread. LayoutType names the list, grid
 * and mosaic layouts.
 */
package com.gallavio.client.ui;

import android.content.Context;

import com.gallavio.analytics.monitor.Flushable;
import com.gallavio.client.controller.ThumbnailsGridViewController;

public interface ThumbnailsGridView extends LifecycleScreen, Flushable, ProgressCallback, ResumableScreen {
    String getTitle();

    void setRefreshing(boolean value);

    boolean onBackPressed();

    void runOnUiThread2(Runnable update);

    Context getContext();

    void refresh();

    ThumbnailsGridViewController getSettings();

    public static enum LayoutType{
        List, Grid, Mosaic;

        /**
         * Maps a stored ordinal back to a layout, so 1 gives Grid. Any value outside 0 to 2
         * returns null, so callers must handle null.
         */
        public static LayoutType fromOrdinal(int value){
            if (List.ordinal() == value) {
                return List;
            }
            if (Grid.ordinal() == value) {
                return Grid;
            }
            if (Mosaic.ordinal() == value) {
                return Mosaic;
            }
            return null;
        }
    }

}
