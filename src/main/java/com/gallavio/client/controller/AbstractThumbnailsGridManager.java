/*
 * Stores arbitrary objects in a map keyed by integer index and leaves sizes, selection, removal
 * and back handling to subclasses. Objects placed with setItem are read back by getItem and
 * getGridView, which return them only when they are lifecycle screens or thumbnail grid views.
 * refreshGridViews and recycleItem act on those same stored objects.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.db.SourceContext;

import app.messages.MessageResolver;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractThumbnailsGridManager {
    protected SourceContext host;
    protected MessageResolver context;
    /**
     * Keys are sparse indexes, not list positions. Values are untyped, so every getter filters
     * with instanceof, and setItem on an existing index replaces the old entry.
     */
    protected final Map<Integer, Object> items = new HashMap<>();

    public abstract boolean onBackPressed(int selectedIndex);

    public abstract ThumbnailsGridView getCurrentGridView();

    public abstract void removeItem(int itemIndex);

    public abstract int getSize();

    public abstract Object getItemAt(int itemIndex);

    public abstract String getItemName(int itemIndex);

    public void setItem(int index, Object item) {
        items.put(index, item);
    }

    public abstract int getItemCount();

    public AbstractThumbnailsGridManager(SourceContext host, MessageResolver context) {
        this.host = host;
        this.context = context;
    }

    public abstract int getSelectedCount();

    public abstract SourceContext getDataSource();

    /**
     * Returns null both when nothing is stored at the index and when the stored object is a screen
     * but not a grid view.
     */
    public ThumbnailsGridView getGridView(int forItemIndex) {
        LifecycleScreen lifecycleScreen = getItem(forItemIndex);
        if (lifecycleScreen instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) lifecycleScreen;
        }
        return null;
    }

    public LifecycleScreen getItem(int forItemIndex) {
        Object atIndex = items.get(forItemIndex);

        if (atIndex instanceof LifecycleScreen) {
            return (LifecycleScreen) atIndex;
        }

        return null;
    }

    /**
     * Visits every stored value whatever its index and skips anything that is not a grid view.
     */
    public void refreshGridViews() {
        for (Object obj : items.values()) {
            if (obj instanceof ThumbnailsGridView) {
                ((ThumbnailsGridView) obj).refresh();
            }
        }
    }

    /**
     * Does nothing for an empty index or a non-screen object, because getItem then returns null
     * and instanceof on null is false.
     */
    public void recycleItem(int i) {
        LifecycleScreen liveItem = getItem(i);
        if (liveItem instanceof LifecycleScreen) {
            liveItem.onStop2();
        }
    }
}
