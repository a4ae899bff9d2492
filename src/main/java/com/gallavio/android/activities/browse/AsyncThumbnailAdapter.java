package com.gallavio.android.activities.browse;

import android.database.Cursor;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.Disposable;

/**
 * Cursor adapter whose rows are thumbnail views filled in the background. Binding a row acquires
 * a token for the row's item, cancels the load still running for the row's previous item and
 * starts the load of the new one; a recycled row stops its load.
 */
public abstract class AsyncThumbnailAdapter extends CursorRecyclerAdapter<AsyncThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * The view type used when a row's type cannot be read.
     */
    protected int defaultViewType = 0;

    private final boolean thumbnailsEnabled;
    private RecyclerView recyclerView;

    public AsyncThumbnailAdapter(Cursor cursor, boolean thumbnailsEnabled) {
        super(cursor);
        this.thumbnailsEnabled = thumbnailsEnabled;
    }

    /**
     * The item type of the row at the position, from the cursor's type column, or null when the
     * position cannot be read.
     */
    public String getTextAt(int position) {
        if (!isCursorValid() || !cursor.moveToPosition(position)) {
            return null;
        }
        return getItemType(cursor);
    }

    /**
     * The section of the row at the position; rows have none unless a subclass groups them.
     */
    public SectionSource.ItemInfo findItemInfo(int position) {
        return null;
    }

    /**
     * Starts loading the thumbnail of the item into the view. The token tells whether the view
     * still shows the item when the load ends. Returns null when nothing is loaded.
     */
    protected abstract Disposable createLoadTask(ThumbnailView view,
                                                 Long id,
                                                 ThumbnailView.ThumbnailToken token,
                                                 Object layoutManager);

    /**
     * Lets subclasses adjust the row once it is bound, for example its size.
     */
    protected void bindExtra(ThumbnailViewHolder holder, int position) {
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        ThumbnailView view = holder.getThumbnail();
        if (view == null) {
            return;
        }
        holder.cancelFetch();

        Long id = getItemId(position);
        ThumbnailView.ThumbnailToken token = view.acquireToken(id);
        holder.token = token;

        bindExtra(holder, position);

        if (thumbnailsEnabled) {
            Object layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
            holder.fetchTask = createLoadTask(view, id, token, layoutManager);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ThumbnailViewHolder holder) {
        holder.cancelFetch();
        super.onViewRecycled(holder);
    }

    /**
     * Row holding one thumbnail view, with the load running for it.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private final ThumbnailView thumbnail;
        private ThumbnailView.ThumbnailToken token;
        private Disposable fetchTask;

        public ThumbnailViewHolder(ThumbnailView thumbnail) {
            super(thumbnail != null ? (View) thumbnail.getThumbnailView() : null);
            this.thumbnail = thumbnail;
        }

        public ThumbnailView getThumbnail() {
            return thumbnail;
        }

        /**
         * The load running for this row, or null.
         */
        public Object getFetchTask() {
            return fetchTask;
        }

        private void cancelFetch() {
            if (token != null) {
                token.cancel();
                token = null;
            }
            fetchTask = DisposableUtils.disposeQuietly(fetchTask);
        }
    }
}
