package com.gallavio.android.activities.browse;

import android.view.View;

import com.gallavio.client.collection.ItemKey;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * Keeps the download mark of a collection row in step with the downloads: the row shows the
 * downloading mark while the download monitor reports its item as active.
 */
public class DownloadMarkUpdater {

    private final CollectionRVAdapter.CollectionViewHolder holder;

    public DownloadMarkUpdater(CollectionRVAdapter.CollectionViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Sets the mark for the item the row shows now. It may be called from any thread; the view is
     * updated on its own thread.
     */
    public void refreshMark() {
        ItemKey key = holder.getThumbnailInfo();
        ThumbnailView.DownloadMarkStatus status = DownloadMonitor.getInstance().isActive(key)
                ? ThumbnailView.DownloadMarkStatus.DOWNLOADING
                : ThumbnailView.DownloadMarkStatus.NONE;
        View view = holder.itemView;
        view.post(() -> {
            // The row may have been bound to another item meanwhile.
            if (key == holder.getThumbnailInfo()) {
                holder.getThumbView().setDownloadMark(status);
            }
        });
    }
}
