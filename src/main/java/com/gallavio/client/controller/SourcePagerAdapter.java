/*
 * Serves the pages of a pager for one source context, host, which the base class holds. Position 0
 * is the all-items page, 1 the labels page and 2 the artists page, each backed by a view taken
 * from host. Page titles come from message keys filled in with the source's name. getSelectedCount
 * reports three pages for the source with id 512 and two for any other.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.MediaGridView;

import app.db.SourceContext;

public class SourcePagerAdapter extends AbstractThumbnailsGridManager {

    public SourcePagerAdapter(SourceContext source, Controller controller) {
        super(source, controller.getCoreServices());
    }

    private Object getAllItems() {
        return host.getGridView();
    }

    private Object getArtists() {
        return host.getThumbnailsView();
    }

    private Object getLabels() {
        return host.getView();
    }

    @Override
    public Object getItemAt(int pos) {

        switch(pos) {
            case 0:
                return getAllItems();
            case 1:
                return getLabels();
            case 2:
                return getArtists();
        }

        // Positions outside 0 to 2 have no page, so null is returned.
        return null;
    }

    @Override
    public String getItemName(int pos) {
        switch (pos) {
            case 0:
                return context.getMessageWithDetail("sourcepagerview_all", host.getName());
            case 1:
                return context.getMessageWithDetail("sourcepagerview_labels", host.getName());
            case 2:
                return context.getMessageWithDetail("sourcepagerview_artists", host.getName());
        }

        return null;
    }

    @Override
    public int getSelectedCount() {
        // the source with id 512 has an additional artists page
        if (host != null && host.getId() == 512) {
            return 3;
        }
        else {
            return 2;
        }
    }

    @Override
    public SourceContext getDataSource() {
        return host;
    }

    @Override
    public boolean onBackPressed(int position) {
        // Only a media grid page can consume a back press; any other page returns false so the
        // caller handles it.
        LifecycleScreen current = getItem(position);
        if (current instanceof MediaGridView) {
            MediaGridView mediaGridView = (MediaGridView) current;
            boolean isBackHandled = mediaGridView.onBackPressed();
            return isBackHandled;
        }
        return false;

    }

    @Override
    public void removeItem(int position) {
        // The labels page at position 1 is never recycled; any other position is handed to
        // recycleItem.
        if (position != 1) {
            recycleItem(position);
        }
    }

    @Override
    public ThumbnailsGridView getCurrentGridView() {
        // This is always the grid at position 0, whichever page is showing.
        return getGridView(0);
    }

    @Override
    public int getSize() {
        ThumbnailsGridView gridView = getCurrentGridView();
        if (gridView instanceof MediaGridView) {
            MediaGridView mediaGridView = (MediaGridView)gridView;
            // The size is the item count from the grid's settings, and 0 when the first page is
            // not a MediaGridView.
            return mediaGridView.getSettings().getItemCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
