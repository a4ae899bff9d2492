/*
 * Gallery screen that acts as its own thumbnail grid and list and picks a mosaic or grid layout
 * from its arguments. It logs a gallery-view analytics event when flushed and adds upload menu
 * entries only while the settings controller has not hidden upload. It reports media source id
 * 2048, the same id GallerySource passes to its superclass.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Flushable;
import com.gallavio.android.activities.BaseControllerActivity;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailsScreenView;

public class GalleryFragment extends BaseControllerActivity implements Flushable, ThumbnailsScreenView {

    /**
     * Only a magic-folder filter gives Grid; labels, services, media types and missing arguments
     * all give Mosaic. Keys are checked in order, so a bundle with both a label key and a
     * magic-folder key gets Mosaic.
     */
    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            } else if (bundle.containsKey("EXTRA_FILTER_BY_MAGIC_FOLDER")) {
                return ThumbnailsGridView.LayoutType.Grid;
            } else if (bundle.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.Mosaic;
            } else if (bundle.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")){
                return ThumbnailsGridView.LayoutType.Mosaic;
            }
        }

        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    /**
     * Logs one gallery screen-view event per flush.
     */
    @Override
    public void flush() {
        AnalyticsRegistry.monitor.logEvent(Event.SCREEN_GALLERY_VIEW);
    }

    /**
     * The page is its own grid.
     */
    @Override
    public ThumbnailsGridView getGridView() {
        return this;
    }

    @Override
    public ThumbnailsGridView getListView() {
        return this;
    }

    /**
     * As on the pages of a source pager, only a chosen count changes the layout.
     */
    @Override
    public void setColumnCount(int columnCount) {
        // Counts of 0 or less are ignored.
        if (columnCount > 0) {
            setColumnCountAndAnimate(columnCount);
        }
    }

    @Override
    public ActivityName getActivityName() {
        return ActivityName.GalleryScreen;
    }


    @Override
    protected int getMediaSourceId() {
        // Matches the id GallerySource registers with.
        return 2048;
    }

    @Override
    protected void hideViewOrderItem() {
        // getSettings() must be a FullSourceViewController, or the cast throws. When upload is
        // hidden, the item's visibility is left as it was; otherwise it follows the server's
        // uploaded-field feature flag.
        if (!((com.gallavio.android.controller.FullSourceViewController) getSettings()).isUploadHidden()) {
            viewOrderItem.setVisible(FeaturesHelper.isFeatureEnabled(ServerCaps
                    .Feature.UPLOADED_FIELD_ON_SERVER));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the upload menu after the base menu, and only when upload is not hidden.
        if (!((com.gallavio.android.controller.FullSourceViewController) getSettings()).isUploadHidden()) {
            inflater.inflate(R.menu.fullsource_upload, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
