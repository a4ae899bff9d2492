/*
 * Contract for a single thumbnail cell. It binds a record or collection item, loads its image and
 * shows download, selection, highlight and crop state. Image and item binding calls carry a
 * ThumbnailToken tied to an item id, so one pending load can be told apart from another.
 */
package com.gallavio.client.ui.view;

import app.db.SourceContext;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.label.model.Point;

public interface ThumbnailView {

    /**
     * Handle for one bind or load request. It is created active, and only cancel changes it,
     * moving it one way to inactive; nothing sets it back to active.
     */
    class ThumbnailToken {

        /**
         * A Long, so the id may be null; it is never reassigned after construction.
         */
        private Long itemId;
        /**
         * volatile, so a cancel on one thread is visible to isActive on another thread without
         * locking.
         */
        private volatile boolean active;

        public ThumbnailToken(Long itemId) {
            this.itemId = itemId;
            this.active = true;
        }

        public Long getItemId() {
            return itemId;
        }

        public void cancel() {
            active = false;
        }

        public boolean isActive() {
            return active;
        }
    }

    enum DownloadMarkStatus {
        NONE,
        SCHEDULED_FOR_DOWNLOAD,
        DOWNLOADING;
    }

    /**
     *
     * @param record the record to bind
     */
    @Deprecated
    void bindItemWithMeta(StorageRecord record, SourceContext sourceContextMeta);

    void bindItem(CollectionItem item, ThumbnailToken token);

    void setDownloadMark(DownloadMarkStatus status);

    void setCropBounds(Point topLeft, Point bottomRight);

    void loadImage(String url, ThumbnailToken token);

    boolean matchesKey(String itemKey);

    boolean isItemSelected();

    StorageRecord getItem();

    Long getItemId();

    int getThumbHeight();

    int getThumbWidth();

    Object getThumbnailView();

    void setHighlighted(boolean isHighlighted);

    void setOnClickListener(final ClickAction clickAction);

    void setOnLongClickListener(final LongClickAction longClickAction);

    void setItemSelected(boolean isSelected);

    void setMarksEnabled(boolean enabled);

    /**
     * Returns a token for the given item id, for use with bindItem and loadImage.
     */
    ThumbnailToken acquireToken(Long id);
}
