/*
 * Shows a CollectionSource as a grid, list or mosaic of thumbnails in a RecyclerView. The source
 * given to the constructor is loaded on an AsyncTask once the adapter is attached. It becomes the
 * live collection only when loading completes, and every count, id and view-type query reads that
 * live collection. Each bind acquires a thumbnail token and submits a ThumbnailLoadTask to a
 * six-thread, lowest-priority pool, and a recycler listener drops the queued tasks of recycled
 * holders. Clicks, long clicks and selection state are delegated to the SelectionHelper given to
 * setClickListener.
 */
package com.gallavio.android.activities.browse;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.activities.view.ThumbnailLoader;
import com.gallavio.client.collection.CollectionListener;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.collection.ItemKey;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.SelectionHelper;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailSlots;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.AppLogger;

import app.media.MediaTypePlugin;
import app.media.MediaTypePluginRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CollectionRVAdapter extends RecyclerView.Adapter<CollectionRVAdapter.CollectionViewHolder> {

    private final ThumbnailsGridView.LayoutType layoutType;
    private final Executor executor;
    /**
     * The adapter keeps the pool's queue so it can remove still-waiting tasks when their holder is
     * recycled.
     */
    private final BlockingQueue<Runnable> workQueue;
    private final ScreenContext viewContext;

    /**
     * The live collection read by all adapter queries. It stays null until the first load
     * finishes, so the item count is zero before then.
     */
    private CollectionSource collection;
    /**
     * The source that is loaded on attach and by reloadCollection. It becomes the live collection
     * only in onPostExecute.
     */
    private CollectionSource pendingCollection;

    private RecyclerView recyclerView;
    private SelectionHelper clickListener;
    private CollectionListener listener;

    /**
     * Divides the RecyclerView's measured width to get the mosaic cell width, so it must be
     * non-zero in Mosaic layout.
     */
    private int columnCount;

    public CollectionRVAdapter(ScreenContext viewContext, ThumbnailsGridView.LayoutType layoutType, CollectionSource pendingCollection, int span) {
        this.viewContext = viewContext;
        this.pendingCollection = pendingCollection;
        this.layoutType = layoutType;

        workQueue = new LinkedBlockingQueue<>();
        // Six core and six maximum threads with an unbounded queue, so at most six loads run at
        // once and the rest wait. Core timeout is enabled, so threads idle for 60 s end.
        executor = new ThreadPoolExecutor(6, 6, 60L,
                TimeUnit.SECONDS, workQueue,
                new PriorityThreadFactory(1));
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        columnCount = span;
        // Stable ids come from each item's key; see getItemId.
        setHasStableIds(true);
    }

    private double getAspectRatio(int position) {
        if (collection != null)
            return collection.getItemValue(position);

        // -1 means there is no ratio, and applyItemLayout then uses a square cell.
        return -1f;
    }

    @Override
    public int getItemCount() {
        return collection != null ? collection.getItemsCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (collection != null)
            return collection.getItemKey(position).getKey();
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (collection != null) {
            return collection.getItemViewType(position).ordinal();
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // recyclerView is stored before the load starts because applyItemLayout reads its measured
        // width during binds.
        loadCollection(pendingCollection);
        // Drop queued thumbnail loads of recycled holders
        this.recyclerView.setRecyclerListener(holder -> {
            if (holder instanceof CollectionViewHolder) {
                ThumbnailLoadTask task = ((CollectionViewHolder) holder).getTask();
                if (task != null) {
                    // Removal succeeds only while the task is still waiting in the queue. A task
                    // that is already running finishes anyway.
                    workQueue.remove(task);
                    ((CollectionViewHolder) holder).setTask(null);
                }
            }
        });
    }

    public void reloadCollection() {
        // Unlike the attach-time load, this one does not call onLoadStarted.
        new AsyncTask() {

            @Override
            protected void onPostExecute(Object o) {
                collection = pendingCollection;
                if (listener != null)
                    listener.onLoadFinished((LoadCollectionResult) o);
                notifyDataSetChanged();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    return pendingCollection.load();
                } catch (Exception e) {
                    if (AppLogger.isLoggable(0)) {
                        AppLogger.error("CollectionRVAdapter", () -> "Cannot load the collection", e);
                    }
                    // A load failure becomes an Error result, so the listener still receives
                    // onLoadFinished.
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
            }

            @Override
            protected void onPreExecute() {
            }
        }.execute();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view-type int is the ViewTypes ordinal returned by getItemViewType. It is turned
        // back into a type name to pick the thumbnail slots.
        ThumbnailSlots slots = MediaTypePluginRegistry.createThumbnailFactory(viewContext).getThumbnailRow(ViewTypes.getTypeName(i));
        ThumbnailBitmapView thumbnailView = createItemView(slots);

        CollectionViewHolder holder = new CollectionViewHolder(thumbnailView);
        holder.setActionHandler(new DownloadMarkUpdater(holder));

        return holder;
    }

    public CollectionRVAdapter setListener(CollectionListener listener) {
        this.listener = listener;
        return this;
    }

    public CollectionRVAdapter setClickListener(SelectionHelper clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public void setColumnCount(int count) {
        this.columnCount = count;
    }

    private void applyItemLayout(CollectionViewHolder holder, int position) {
        if (layoutType.equals(ThumbnailsGridView.LayoutType.Mosaic)) {
            final double aspectRatio = getAspectRatio(position);
            // Example: a 1080 px wide view with 3 columns gives 360 px cells. An aspect ratio of
            // 1.5 makes a cell 240 px tall, and a ratio of 0 or below keeps it 360 px square.
            final int width = recyclerView.getMeasuredWidth() / columnCount;
            final double height = (aspectRatio > 0) ? width / aspectRatio : width;
            holder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(width, (int) height));
        }
    }


    private void loadCollection(CollectionSource source) {
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
                // The source becomes live only after load returns. The listener and the
                // RecyclerView are notified after that.
                collection = source;
                if (listener != null)
                    listener.onLoadFinished((LoadCollectionResult) o);
                notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() {
                if (listener != null)
                    listener.onLoadStarted();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    return source.load();
                } catch (Exception e) {
                    if (AppLogger.isLoggable(0)) {
                        AppLogger.error("CollectionRVAdapter", "Cannot load the collection", e);
                    }
                    return new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
            }
        }.execute();
    }

    private ThumbnailBitmapView createItemView(ThumbnailSlots thumbnailSlots) {
        // List uses the fourth slot, Mosaic the sixth, and any other layout the third. Each slot
        // view must be a ThumbnailBitmapView.
        switch (layoutType) {
            case List:
                return (ThumbnailBitmapView) thumbnailSlots.getFourthThumbnail();
            case Mosaic:
                return (ThumbnailBitmapView) thumbnailSlots.getSixthThumbnail();
            default:
                return (ThumbnailBitmapView) thumbnailSlots.getThirdThumbnail();
        }
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        ThumbnailBitmapView view = holder.getThumbView();
        if (view == null)
            return;

        // The token is keyed by the item's stable id.
        ThumbnailView.ThumbnailToken token = view.acquireToken(getItemId(position));
        applyItemLayout(holder, position);

        // Both listeners capture the bind position.
        view.setOnClickListener(() -> {
            if (clickListener != null)
                clickListener.handleClick(position, view);
        });
        view.setOnLongClickListener(() -> {
            if (clickListener != null)
                clickListener.beginSelection(position, view);
        });
        view.setItemSelected(clickListener.isSelected(position));

        holder.setThumbnailInfo(collection.getItemKey(position));
        holder.getActionHandler().refreshMark();

        // A task for this position is already assigned to the holder
        if (holder.getTask() != null && holder.getTask().position == position
                && holder.getTask().collection == collection && holder.getTask().thumbInfo == token)
            return;

        // Otherwise a new task is recorded on the holder before it is submitted, so the recycler
        // listener can find it and drop it.
        ThumbnailLoadTask task = new ThumbnailLoadTask(collection, token, view, holder.getActionHandler(), holder.getItemViewType(), position);
        holder.setTask(task);

        executor.execute(task);
    }

    /**
     * Holds one thumbnail view plus the task, the mark updater and the item key from its latest
     * bind.
     */
    public static class CollectionViewHolder extends RecyclerView.ViewHolder {
        final ThumbnailBitmapView thumbView;
        ThumbnailLoadTask currentTask;
        DownloadMarkUpdater actionHandler;
        ItemKey thumbnailInfo;

        public CollectionViewHolder(ThumbnailBitmapView thumbView) {
            super((View) thumbView);
            this.thumbView = thumbView;
        }

        public ThumbnailLoadTask getTask() {
            return currentTask;
        }

        public DownloadMarkUpdater getActionHandler() {
            return actionHandler;
        }

        public ItemKey getThumbnailInfo() {
            return thumbnailInfo;
        }

        public ThumbnailBitmapView getThumbView() {
            return thumbView;
        }

        public void setTask(ThumbnailLoadTask task) {
            this.currentTask = task;
        }

        public void setThumbnailInfo(ItemKey thumbnailInfo) {
            this.thumbnailInfo = thumbnailInfo;
        }

        public void setActionHandler(DownloadMarkUpdater actionHandler) {
            this.actionHandler = actionHandler;
        }
    }

    /**
     * Loads one item's thumbnail off the main thread. It keeps the collection, token and position
     * it was created with, so a rebind can tell whether the task is already scheduled.
     */
    private static class ThumbnailLoadTask implements Runnable {
        final CollectionSource collection;
        final ThumbnailView.ThumbnailToken thumbInfo;
        final ThumbnailBitmapView thumbView;
        final DownloadMarkUpdater actionHandler;
        final int viewType;
        final int position;

        public ThumbnailLoadTask(CollectionSource collection, ThumbnailView.ThumbnailToken thumbInfo, ThumbnailBitmapView thumbView,
                                 DownloadMarkUpdater actionHandler, int viewType, int position) {
            this.collection = collection;
            this.thumbView = thumbView;
            this.actionHandler = actionHandler;
            this.thumbInfo = thumbInfo;
            this.viewType = viewType;
            this.position = position;
        }

        private boolean hasExtraData(int viewType) {
            MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(ViewTypes.getTypeName(viewType));
            return plugin.isSupported();
        }

        private boolean isFileOrAudio(int viewType) {
            return ViewTypes.ViewType.FILE.ordinal() == viewType || ViewTypes.ViewType.AUDIO.ordinal() == viewType;
        }

        @Override
        public void run() {
            // Both checks run, so an item that is file or audio and also has a supported plugin
            // gets both loads. The file and audio path refreshes the download mark after loading.
            if (isFileOrAudio(viewType)) {
                ThumbnailLoader.loadCollectionThumbnail(thumbView, this.thumbInfo, collection.getItem(position));
                actionHandler.refreshMark();
            }

            if (hasExtraData(viewType)) {
                ThumbnailLoader.loadThumbnail(thumbView, this.thumbInfo,
                        collection.getItemLabel(position),
                        collection.getItemMediaType(position));
            }
        }
    }

    /**
     * Every pool thread gets the given priority. The value 1 used by the adapter equals
     * Thread.MIN_PRIORITY, the lowest Java priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(priority);
            return t;
        }
    }
}
