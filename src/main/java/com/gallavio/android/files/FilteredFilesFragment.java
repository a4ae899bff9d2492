/*
 * Full-source screen for the documents source (id 256) that picks its layout from the filter
 * passed in its arguments, hides the layout switch item, and adds an upload menu unless the
 * already-uploaded filter is active.
 */
package com.gallavio.android.files;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.FullSourceView;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

public class FilteredFilesFragment extends FullSourceView {

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Keys are checked in a fixed order, so with both EXTRA_FILTER_BY_LABEL and
        // EXTRA_FILTER_BY_MAGIC_FOLDER present the label check wins and List is returned; only a
        // magic-folder filter alone gives Grid, and no arguments give List.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("EXTRA_FILTER_BY_LABEL")) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if (args.containsKey("EXTRA_FILTER_BY_MAGIC_FOLDER")) {
                return ThumbnailsGridView.LayoutType.Grid;
            }
            if (args.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                return ThumbnailsGridView.LayoutType.List;
            }
            if (args.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                return ThumbnailsGridView.LayoutType.List;
            }
        }
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    protected void showLayoutItem() {
        // The layout switch item is hidden unconditionally.
        layoutItem.setVisible(false);
    }

    /**
     * Action bar overridden methods
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The upload menu is inflated after the superclass menu, and only while the
        // already-uploaded filter is off.
        if (!getSettings().isAlreadyUploadedFilterActive()) {
            inflater.inflate(R.menu.fullsource_upload, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the layout item again on every menu preparation, after the superclass has run.
        showLayoutItem();
    }

    @Override
    protected FullSourceViewController createController(){
        return new AndroidChronologicalFullViewController(this, controller);
    }

    @Override
    protected int getMediaSourceId() {
        // Must equal the id 256 that DocumentsSource passes to its superclass.
        return 256;
    }

    @Override
    public boolean isSectionIndicatorShown() {
        return true;
    }
}
