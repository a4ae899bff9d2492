package com.gallavio.client.ui.view;

import android.database.Cursor;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.db.SourceContext;

/**
 * Grid page of media items that supports selection and edit modes.
 */
public interface MediaGridView extends ContentPageView, ThumbnailsGridView {

    /**
     * Notifies that the grid is in the empty state
     */
    void showEmptyState();

    /**
     * Tracks grid specific events.
     */
    void trackEvent(Event event);

    /**
     * Shows the given item, used when the item is clicked.
     */
    void showItem(Object item);

    /**
     * Returns the full-source view controller that backs this grid.
     */
    FullSourceViewController getSettings();

    void setSelectionMode(boolean isSelectable);

    void setEditMode(boolean isEditable);

    /**
     * Returns what hosts the grid (the screen it is shown in).
     */
    Object getContainer();

    SourceContext getSourceContext();

    void setCursor(Cursor cursor);

    /**
     * Reloads the grid content; force reloads even what is already shown.
     */
    void reload(boolean force);

    void scrollToTop();

    void setRefreshEnabled(boolean enabled);

    void setAddButtonVisible(boolean visible);
}
