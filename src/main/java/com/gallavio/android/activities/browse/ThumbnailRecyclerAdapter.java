/*
 * Base RecyclerView adapter for cursor-backed label lists that loads each row's cover image off
 * the main thread in two stages. Binding queues an ItemTask on a single low-priority thread. That
 * task resolves the label's cover record, binds a local thumbnail when one exists, and, if more is
 * needed and the network is connected, hands a download task to a three-thread high-priority pool.
 * Waiting tasks are replaced per thumbnail view, and each stage checks the view's token so stale
 * rows are skipped. A subject tracking the montage flag drives the play item in each row's menu.
 */
package com.gallavio.android.activities.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionItemFactory;
import com.gallavio.client.collection.JsonItem;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.AlbumCoverProvider;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.dal.MontagesFeatureCompat;
import com.gallavio.label.model.Boundary;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.ThumbnailSize;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThumbnailRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {

    /**
     * Kept as a field so that enqueue can remove waiting tasks from the binding executor's queue.
     */
    protected final BlockingQueue<Runnable> thumbnailQueue;
    protected final Executor thumbnailExecutor;

    /**
     * The download queue is unbounded, so tasks wait for one of the three threads instead of being
     * rejected.
     */
    protected final BlockingQueue<Runnable> previewQueue;
    protected final Executor previewExecutor;

    protected ScreenContext uiController;
    protected LabelsViewController controller;
    protected BaseSyncSource source;
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the latest montage-feature state and starts as false; because it is a BehaviorSubject,
     * each new subscriber receives the current value immediately.
     */
    protected final BehaviorSubject<Boolean> visibilitySubject;

    public ThumbnailRecyclerAdapter(BaseSyncSource source,
                                    ScreenContext uiController,
                                    LabelsViewController controller) {
        super(null);
        this.visibilitySubject = BehaviorSubject.createDefault(false);
        this.source = source;
        this.uiController = uiController;
        this.controller = controller;

        this.thumbnailQueue = new LinkedBlockingQueue<>();
        // A single low-priority thread handles binding tasks in order. Since core timeout is
        // allowed, the thread ends after 60 seconds idle and is recreated on the next task.
        this.thumbnailExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                                                        thumbnailQueue,
                                                        new PriorityThreadFactory(Thread.MIN_PRIORITY));
        ((ThreadPoolExecutor) this.thumbnailExecutor).allowCoreThreadTimeOut(true);
        this.previewQueue = new LinkedBlockingQueue<>();
        this.previewExecutor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS,
                                                      previewQueue,
                                                      new PriorityThreadFactory(Thread.MAX_PRIORITY));
        ((ThreadPoolExecutor) this.previewExecutor).allowCoreThreadTimeOut(true);

        // Stable ids tell RecyclerView that an item's id identifies it across data changes.
        setHasStableIds(true);

        MontagesFeatureCompat mfc = new MontagesFeatureCompat();
        // startWith(false) gives a known initial state, and distinctUntilChanged drops repeated
        // values, so menu items only change when the flag actually flips. Updates are delivered on
        // the main thread because they touch views.
        mfc.isMontagesEnabled()
           .startWith(false)
           .distinctUntilChanged()
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(visibilitySubject::onNext, DisposableUtils.LOG_ERROR);
    }

    protected CompositeDisposable getDisposables() {
        return disposables;
    }

    public LabelsViewController getController() {
        return controller;
    }

    protected Context getContext() {
        // Requires the screen context passed to the constructor to also be an Android Context;
        // otherwise the cast throws.
        return (Context) uiController;
    }

    /**
     * Disposes the subscriptions held by this adapter
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // clear disposes the current subscriptions but, unlike dispose, leaves the container
        // usable if the adapter is attached again.
        getDisposables().clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    protected void enqueue(ItemTask task) {
        // removes any previous task for the same view
        thumbnailQueue.remove(task);
        // Only tasks still waiting in the queue can be removed, and they are matched through
        // ItemTask.equals by view. A task that is already running continues, and its token check
        // is what stops stale work.
        thumbnailExecutor.execute(task);
    }

    /**
     * Fallback download used when a label has no local cover record: it fetches the cover's
     * metadata and binds it as an item. Subclasses may replace it.
     */
    protected Runnable createLoadTask(Label label, ThumbnailView view, ThumbnailView.ThumbnailToken token) {
        return new CoverLoadTask(label, view, token);
    }

    protected void bindMenu(final Label label, LabelViewHolder holder, boolean showFooter) {
        LabelsMenuProvider labelsMenuProvider = new LabelsMenuProvider(getContext(), label,
                controller, showFooter);
        // The header count passed to the menu provider is zero unless a subclass overrides
        // getHeaderCount.
        ActionMenuView popup = labelsMenuProvider.createPopupMenu(holder.menuView, label.getLabelType(), getHeaderCount());

        // permette di visualizzare il menu: the view shows the menu it owns
        // Each bind adds a new visibility subscription, and these are only released when the
        // adapter is detached.

        MenuItem playMenuItem = holder.menuView.getMenu()
                                               .findItem(R.id.menu_label_play_montage);
        // Menus without the play item get no subscription. Where the item exists, its visibility
        // is set at once from the current flag and then follows each change.
        if (playMenuItem != null) {
            getDisposables().add(
                    visibilitySubject.subscribe(playMenuItem::setVisible,
                                                error -> AppLogger.error("LabelsRVAdapter",
                                                                         "error changing visibility of montage button",
                                                                         error)));
        }
    }

    private boolean isSharedSource(BaseSyncSource source) {
        // Compares the source id with a fixed value; only a match allows the preview path in
        // ItemTask.run.
        return source.getId() == 2048;
    }

    protected int getHeaderCount() {
        return 0;
    }

    /**
     * Creates plain threads with a fixed priority, so the binding pool and the download pool can
     * run at different priorities.
     */
    protected static class PriorityThreadFactory implements ThreadFactory {

        private final int priority;

        public PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(priority);
            return t;
        }
    }

    /**
     * Download stage used when the cover record is known: it resolves a preview or thumbnail path
     * for the record and loads that path into the view.
     */
    protected class ThumbnailLoadTask implements Runnable {

        private final ThumbnailView thumbnailView;
        private final ThumbnailView.ThumbnailToken thumbnailCallback;
        private final StorageRecord itemTuple;
        private final boolean preview;
        private BaseSyncSource itemSource;

        public ThumbnailLoadTask(ThumbnailView ThumbnailView,
                                 ThumbnailView.ThumbnailToken thumbnailCallback,
                                 StorageRecord itemTuple,
                                 boolean preview,
                                 BaseSyncSource itemSource) {
            this.thumbnailView = ThumbnailView;
            this.thumbnailCallback = thumbnailCallback;
            this.itemTuple = itemTuple;
            this.preview = preview;
            this.itemSource = itemSource;
        }

        private void loadThumbnail(ThumbnailView ThumbnailView,
                                   ThumbnailView.ThumbnailToken thumbnailCallback,
                                   StorageRecord itemTuple) {
            // A new provider is built for each load from the item source's sync and family
            // sources.
            ThumbnailsProvider sp =
                    new ThumbnailsProvider(
                            itemSource.getSapiSyncSource(),
                            itemSource.getFamilySource(),
                            Controller.getInstance());
            Table table = itemSource.getTable();
            // preview is true only for the shared source when the preview kind was requested (see
            // ItemTask.run); otherwise the regular thumbnail path is used.
            String path = preview ? sp.getPreviewPath(itemTuple, table)
                    : sp.getThumbnailPath(itemTuple, table);
            ThumbnailView.loadImage(path, thumbnailCallback);
        }

        @Override
        public void run() {
            // A null token means no staleness check is made; an inactive token means the view has
            // been rebound, so the load is dropped.
            if (thumbnailCallback != null) {
                if (!thumbnailCallback.isActive()) {
                    return;
                }
            }
            loadThumbnail(thumbnailView, thumbnailCallback, itemTuple);
        }
    }

    /**
     * Bitmap fallback used by LabelListAdapter when a label has no local cover record: it
     * downloads the cover image by id and sets it on the bitmap view.
     */
    static class PreviewLoadTask implements Runnable {

        private final Label label;
        private final ThumbnailBitmapView itemView;
        private final ThumbnailView.ThumbnailToken callback;

        public PreviewLoadTask(Label label, ThumbnailBitmapView itemView, ThumbnailView.ThumbnailToken callback) {
            this.label = label;
            this.itemView = itemView;
            this.callback = callback;
        }

        private AlbumCoverProvider buildThumbnailFetcher() {
            Configuration c = Controller.getInstance().getConfiguration();
            // A fresh client stack is built on every run from the current configuration and its
            // credentials provider.
            SapiHandler sapiHandler = new SapiHandler(c, c.createCredentialsProvider());
            SapiClient sapiClient = new SapiClient(c);
            LabelSapiManager labelSapiManager = new LabelSapiManager(sapiHandler, sapiClient);
            return new AlbumCoverProvider(labelSapiManager);
        }

        @Override
        public void run() {
            String key = null;
            // Shared labels pass their guid as the extra key; all other labels pass null.
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                key = label.getGuid();
            }
            Bitmap bitmap = buildThumbnailFetcher().getBitmap(label.getCoverId(), key);
            // A null bitmap leaves the view as it is.
            if (bitmap != null) {
                itemView.setBitmap(bitmap, callback);
            }
        }
    }

    /**
     * Default fallback for labels without a local cover record: it asks the server for the cover
     * item's metadata and binds the resulting item to the view.
     */
    private static class CoverLoadTask implements Runnable {

        private final Label label;
        private final ThumbnailView view;
        private final ThumbnailView.ThumbnailToken callback;

        public CoverLoadTask(Label label, ThumbnailView view, ThumbnailView.ThumbnailToken callback) {
            this.label = label;
            this.view = view;
            this.callback = callback;
        }

        private CollectionItem fetchCoverData() {
            CollectionItem item = null;

            String key = null;
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                key = label.getGuid();
            }

            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler sapiHandler =
                    new SapiHandler(configuration, configuration.createCredentialsProvider());
            SapiClient sapiClient = new SapiClient(configuration);
            LabelSapiManager sm = new LabelSapiManager(sapiHandler, sapiClient);

            // Requests only the keys known to JsonItem; a null response leaves item null, and run
            // then does nothing.
            com.gallavio.org.json.me.JSONObject json = sm.getItemMetadata(label.getCoverId(), JsonItem.knownKeys, key);
            if (json != null) {
                item = CollectionItemFactory.createJsonItem(json);
            }
            return item;
        }

        @Override
        public void run() {
            CollectionItem item = fetchCoverData();
            if (item != null) {
                view.bindItem(item, callback);
            }
        }
    }

    /**
     * Task used by LabelListAdapter rows. It asks for the preview kind and routes the
     * missing-record fallback through the adapter's overridable createLoadTask instead of the
     * fixed cover task.
     */
    public class PreviewItemTask extends ItemTask {

        public PreviewItemTask(ThumbnailView view, Label label, ThumbnailView.ThumbnailToken callback, int position) {
            super(view, label, callback, position);
        }

        @Override
        protected ThumbnailsProvider.ThumbnailInfo.Kind getThumbnailKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }

        @Override
        protected Runnable createLoadTask(ThumbnailView view, ThumbnailView.ThumbnailToken callback) {
            return ThumbnailRecyclerAdapter.this.createLoadTask(label, view, callback);
        }
    }

    /**
     * First stage of a row's cover load, run on the single binding thread. It resolves the label's
     * source and cover record, binds what is available locally, and may schedule a download on the
     * three-thread pool. Equality by view identity is what lets enqueue replace a waiting task for
     * a recycled row.
     */
    public class ItemTask implements Runnable {

        protected final ThumbnailView view;
        protected final Label label;
        protected final ThumbnailView.ThumbnailToken callback;

        public ItemTask(ThumbnailView view, Label label, ThumbnailView.ThumbnailToken callback, int position) {
            this.view = view;
            this.label = label;
            this.callback = callback;
        }

        private Runnable chooseTask(ThumbnailView view, ThumbnailView.ThumbnailToken callback, StorageRecord item,
                                    boolean actual,
                                    BaseSyncSource itemSource) {
            // Without a record there is nothing to resolve a path from, so the label-based task is
            // used; otherwise the record's own path is loaded.
            if (item == null) {
                return createLoadTask(view, callback);
            }
            return new ThumbnailLoadTask(view,
                                         callback,
                                         item,
                                         actual,
                                         itemSource);
        }

        @Override
        public boolean equals(Object o) {
            // Two tasks are equal when they target the same view object, whatever their label or
            // token.
            return o instanceof ThumbnailRecyclerAdapter.ItemTask &&
                    ((ThumbnailRecyclerAdapter.ItemTask) o).view == this.view;
        }

        @Override
        public int hashCode() {
            // Uses only the view, matching equals; for example, a null view gives 13 * 5 + 0 = 65.
            int hash = 5;
            hash = 13 * hash + (this.view != null ? this.view.hashCode() : 0);
            return hash;
        }

        @Override
        public void run() {
            if (callback != null) {
                // skip when the callback is no longer active
                if (!callback.isActive())
                    return;
            }

            // The label's source plugin is looked up from the content store. Its cover record may
            // be null, which bindThumbnail treats as nothing to bind.
            BaseSyncSource itemSource = Controller.getInstance()
                                                  .getLabels()
                                                  .getSourcePluginForLabel(
                                                          Controller.getInstance()
                                                                    .getContentStore(), label);
            StorageRecord itemTuple = label.getCoverItemTuple(itemSource);

            // true when the cover still has to be fetched
            boolean thumbnailLoaded = bindThumbnail(view, callback, itemTuple, itemSource);

            // Downloads are only attempted while connected; when offline, the row keeps whatever
            // local image was bound.
            if (thumbnailLoaded && NetworkStatusObserver.getInstance()
                                                        .getCurrentStatus()
                                                        .isConnected()) {
                // check again before downloading the thumbnail
                if (callback != null) {
                    if (!callback.isActive()) {
                        return;
                    }
                }

                // Preview is requested only for the shared source; every other source downloads
                // the regular thumbnail path even when the task asks for the preview kind.
                boolean preview = getThumbnailKind() == ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
                preview = isSharedSource(itemSource) && preview;
                Runnable task = chooseTask(view, callback, itemTuple,
                                           preview,
                                           itemSource);
                // Downloads run on the three-thread pool so that slow network calls do not hold up
                // binding of the next row.
                previewExecutor.execute(task);
            }
        }

        protected Runnable createLoadTask(ThumbnailView view, ThumbnailView.ThumbnailToken callback) {
            return new CoverLoadTask(label, view, callback);
        }

        protected boolean bindThumbnail(ThumbnailView view, ThumbnailView.ThumbnailToken callback,
                                        StorageRecord itemTuple,
                                        BaseSyncSource itemSource) {
            // Expects a non-null token here. A missing record or an inactive token skips binding
            // entirely and returns true.
            if (itemTuple != null && callback.isActive()) {
                view.bindItemWithMeta(itemTuple, itemSource);
                view.setItemSelected(controller.isLabelSelected(label));

                ThumbnailsProvider sp = new ThumbnailsProvider(itemSource,
                                                               Controller.getInstance());
                ThumbnailsProvider.ThumbnailInfo info = null;
                try {
                    // blockingGet waits on the binding thread for the first thumbnail info. It
                    // returns null if the source completes without emitting; an error is logged
                    // and also leaves info null.
                    info = sp.getThumbnails(itemTuple,
                                            itemSource,
                                            new ThumbnailSize(view.getThumbWidth(),
                                                              view.getThumbHeight())).firstElement()
                                                                                     .blockingGet();
                } catch (Exception e) {
                    AppLogger.error("LabelsRVAdapter",
                                    "Error while retrieving thumbnail for item",
                                    e);
                }

                // No info means nothing local could be shown, so returning true lets run try a
                // download.
                if (info == null) {
                    return true;
                }

                // crop to the cover bounds
                if (label.getCover() != null) {
                    Boundary bounds = label.getCover().getBoundary();
                    if (bounds != null) {
                        view.setCropBounds(bounds.getUpperleft(), bounds.getLowerright());
                    }
                }
                // try the preview
                ThumbnailsProvider.ThumbnailInfo.Kind kind = getThumbnailKind();

                // pick a path for a thumbnail
                if (info.hasPath(kind) && new File(info.getPath(kind)).exists()) {
                    // The preferred kind's file exists locally, so returning false tells run that
                    // no download is needed.
                    view.loadImage(info.getPath(kind), callback);
                    return false;
                }
                // Reached when the preferred kind has no path or its file is missing: the best
                // available path is shown for now, and the final true still lets run queue a
                // download.
                view.loadImage(info.getBestPath(), callback);
            }
            return true;
        }

        /**
         * Both this and PreviewItemTask return the preview kind. The kind decides which local path
         * bindThumbnail prefers and whether the shared source downloads a preview.
         */
        protected ThumbnailsProvider.ThumbnailInfo.Kind getThumbnailKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }
    }
}
