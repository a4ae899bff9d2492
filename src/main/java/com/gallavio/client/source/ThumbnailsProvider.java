package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateDigitalLifeThumbnailsTask;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.AppLogger;
import com.gallavio.util.LocalFile;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.ThumbnailSize;
import com.gallavio.util.Size;
import com.gallavio.util.ThumbnailUtils;

import app.db.SourceContext;
import app.media.MediaTypePlugin;
import app.media.MediaTypePluginRegistry;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailsProvider {
    private final ItemRetriever sapiClient;
    private final ItemKeyResolver pathResolver;
    private final PlatformFeatures networkStatus;
    private final Size thumbnailRule;
    private final Size previewRule;
    private final double screenScale;

    public ThumbnailsProvider(SourceContext item, Controller ctrl) {
        this(item.getSapiSyncSource(), item.getFamilySource(), ctrl);
    }

    public ThumbnailsProvider(ItemRetriever sapiClient, ItemKeyResolver pathResolver, Controller ctrl) {
        this(sapiClient, pathResolver, PlatformLocator.getResources(), ctrl);
    }

    public ThumbnailsProvider(ItemRetriever sapiClient, ItemKeyResolver pathResolver, PlatformFeatures networkStatus,
            Controller ctrl) {
        this.sapiClient = sapiClient;
        this.pathResolver = pathResolver;
        this.networkStatus = networkStatus;
        // The size rules and screen scale are read once here, so later customization changes are
        // not picked up by this instance.
        thumbnailRule = ctrl.getCustomization().getThumbnailRule();
        previewRule = ctrl.getCustomization().getPreviewRule();
        screenScale = ctrl.getDisplayManager().getScreenScale();
    }

    private void fetchThumbnails(StorageRecord record, SourceContext item, boolean isCachedList) {
        // isCachedList selects the context's table; otherwise its data table is used.
        Table table = isCachedList ? item.getTable() : item.getDataTable();
        CreateDigitalLifeThumbnailsTask task = new CreateDigitalLifeThumbnailsTask(table, record, item, isCachedList);
        task.updatePreviewMetadata();
    }

    private void fetchPreviews(StorageRecord record, SourceContext item, boolean isCachedList) {
        Table table = isCachedList ? item.getTable() : item.getDataTable();
        CreateDigitalLifeThumbnailsTask task = new CreateDigitalLifeThumbnailsTask(table, record, item, isCachedList);
        task.updateThumbnailMetadata();
    }

    /**
     * Index 1 is read only when the array has at least two elements; otherwise there is no preview
     * URL and null is returned.
     */
    private String getPreviewUrl(StorageRecord record) {
        String[] urls = getRemoteUrls(record);
        return urls != null && urls.length > 1 ? urls[1] : null;
    }

    private String getThumbnailUrl(StorageRecord record) {
        String[] urls = getRemoteUrls(record);
        // Index 0 holds the thumbnail URL; null when the lookup failed or returned no URLs.
        return urls != null && urls.length > 0 ? urls[0] : null;
    }

    private String[] getRemoteUrls(StorageRecord record) {
        String guid = null;
        try {
            // Without a guid the item cannot be looked up remotely, so no request is made.
            if (record.isNull(record.getFieldIndex("guid"))) {
                return null;
            }
            guid = record.getString(record.getFieldIndex("guid"));
            com.gallavio.org.json.me.JSONArray fields = new com.gallavio.org.json.me.JSONArray();
            // Only the thumbnails field is requested, scoped by the record's default label guid.
            fields.append((Object) "thumbnails");
            String labelGuid = LabelUtils.findDefaultLabelGuid(record);
            ItemRetriever.ItemResult result = sapiClient.getItemWithOptions(guid, fields, labelGuid);
            if (result != null && result.item != null && result.item.json != null) {
                MediaItem2 item = new MediaItem2(result.item.json, result.item.photoFilter);
                // Yields the URLs chosen by the thumbnail and preview rules, read back as index 0
                // for the thumbnail and index 1 for the preview.
                return ThumbnailUtils.getThumbnailUrlsForBase(item.getThumbnails(), thumbnailRule, previewRule,
                        item.getSource());
            } else {
                return null;
            }
        }
        catch (Exception e) {
            // Copied into a final local so the logging lambda can capture it.
            final String finalGuid = guid;
            AppLogger.error("ThumbnailsProvider", () -> "Failed to retrieve remote url for item with guid " + (finalGuid == null ? "<null>" : finalGuid), e);
            return null;
        }
    }

    private void cachePreview(StorageRecord record, SourceContext item) {
        // Network-based caching is skipped for unknown or unsupported media types, local
        // non-uploadable records and when offline.
        MediaTypePlugin plugin = MediaTypePluginRegistry.lookupPluginForItem(record);
        if (plugin == null) {
            return;
        }
        if (!plugin.isSupported()) {
            return;
        }
        if (MediaMetadataUtils.isLocalNotUploadable(record)) {
            return;
        }
        if (!networkStatus.isNetworkConnected()) {
            return;
        }

        // A URL already stored on the record is preferred; only a blank one triggers a service
        // lookup.
        String previewUrl = getPreviewRemoteUrl(record);
        if (StringUtils.isBlank(previewUrl)) {
            previewUrl = getPreviewUrl(record);
        }
        if (StringUtils.isNotBlank(previewUrl)) {
            Table table = item.getTable();
            String previewPath = pathResolver.getPreviewPath(record);
            try {
                // The downloaded file's size is not checked here, so the path is stored whenever
                // the download returns without an exception.
                downloadFile(previewUrl, previewPath);
                storePreviewPath(record, previewPath, table);
            }
            catch (DownloadException ex) {
                // On client errors or an invalid url, retry with a freshly retrieved url
                if (ex.getCode() == 403 || ex.getCode() == 404 || ex.getCode() == 400 || ex.getCode() == 3) {
                    // Code 3 is the invalid-URL code raised by downloadFile; these failures fetch
                    // a new URL from the service instead of reusing the stored one, and the path
                    // is stored only if that second download succeeds.
                    String renewedUrl = getPreviewUrl(record);
                    if (renewedUrl != null && tryDownloadFile(renewedUrl, previewPath)) {
                        storePreviewPath(record, previewPath, table);
                        return;
                    }
                    return;
                }
                // Any other download error gets exactly one retry with the same URL.
                if (tryDownloadFile(previewUrl, previewPath)) {
                    storePreviewPath(record, previewPath, table);
                }
            }
            catch (IOException e) {
                // An I/O failure, such as writing the file, also gets one retry with the same URL.
                if (tryDownloadFile(previewUrl, previewPath)) {
                    storePreviewPath(record, previewPath, table);
                }
            }
        }
    }

    /**
     * Same gating as cachePreview, but the file is named by getThumbnailPath rather than getPreviewPath, so
     * thumbnail and preview never share a file.
     */
    private void cacheThumbnail(StorageRecord record, SourceContext item) {
        if (MediaTypePluginRegistry.lookupPluginForItem(record) == null) {
            return;
        }
        if (!MediaTypePluginRegistry.lookupPluginForItem(record).isSupported()) {
            return;
        }
        if (MediaMetadataUtils.isLocalNotUploadable(record)) {
            return;
        }
        if (!networkStatus.isNetworkConnected()) {
            return;
        }

        Table table = item.getTable();
        // Same URL fallback as cachePreview: stored remote URL first, then the service.
        String thumbnailUrl = getThumbnailRemoteUrl(record);
        if (StringUtils.isBlank(thumbnailUrl)) {
            thumbnailUrl = getThumbnailUrl(record);
        }
        if (StringUtils.isNotBlank(thumbnailUrl)) {
            String thumbnailPath = pathResolver.getThumbnailPath(record);
            try {
                downloadFile(thumbnailUrl, thumbnailPath);
                File f = new File(thumbnailPath);
                // A missing or zero-length file after a clean download gets one retry with the
                // same URL; the path is then stored without re-checking the size.
                if (!f.exists() || f.length() <= 0) {
                    if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                        storeThumbnailPath(record, thumbnailPath, table);
                    }
                    return;
                }
                storeThumbnailPath(record, thumbnailPath, table);
            }
            catch (DownloadException ex) {
                // Errors other than client errors or an invalid URL retry once with the unchanged
                // URL.
                if (ex.getCode() != 403 && ex.getCode() != 404 && ex.getCode() != 400 && ex.getCode() != 3) {
                    if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                        storeThumbnailPath(record, thumbnailPath, table);
                    }
                    return;
                }
                // For 400, 403, 404 or code 3 a fresh URL is fetched; if that also fails nothing
                // is stored.
                String renewedUrl = getThumbnailUrl(record);
                if (renewedUrl != null && tryDownloadFile(renewedUrl, thumbnailPath)) {
                    storeThumbnailPath(record, thumbnailPath, table);
                    return;
                }
                return;
            }
            catch (IOException e) {
                if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                    storeThumbnailPath(record, thumbnailPath, table);
                }
            }
        }
    }

    public Observable<ThumbnailInfo> getThumbnails(StorageRecord item, SourceContext ctx) {
        // Shorter overloads default isCached to true and size to ThumbnailSize.DEFAULT.
        return getThumbnails(item, ctx, true);
    }

    public Observable<ThumbnailInfo> getThumbnails(StorageRecord item, SourceContext ctx, ThumbnailSize size) {
        return getThumbnails(item, ctx, true, size);
    }

    public Observable<ThumbnailInfo> getThumbnails(StorageRecord item, SourceContext ctx, boolean isCached) {
        return getThumbnails(item, ctx, isCached, ThumbnailSize.DEFAULT);
    }

    public Observable<ThumbnailInfo> getThumbnails(StorageRecord item, SourceContext ctx, boolean isCached,
            ThumbnailSize size) {
        // The local check runs at subscription time, so each subscriber sees the record's current
        // state.
        return Observable.fromCallable(() -> MediaMetadataUtils.isLocalNotUploadable(item))
                .flatMap(localFile -> localFile
                        ? createCachedEmitter(item, ctx, isCached)
                        : createRemoteEmitter(item, ctx, size))
                .filter(e -> e.previewPath != null || e.thumbnailPath != null)
                .distinctUntilChanged();
    }

    public static ThumbnailInfo getLocalThumbnailInfo(StorageRecord item) {
        try {
            // If no plugin is found the lookup returns null, the isSupported call throws, and the
            // catch below returns an all-null, non-local info.
            if (item == null || !MediaTypePluginRegistry.lookupPluginForItem(item).isSupported()) {
                return new ThumbnailInfo(null, null, false);
            }
            String thumbnailPath = MediaMetadataUtils.getThumbnailPath(item);
            String previewPath = MediaMetadataUtils.getPreviewPath(item);

            if (thumbnailPath != null && !thumbnailPath.startsWith("provider://") && !new LocalFile(thumbnailPath).exists()) {
                thumbnailPath = null;
            }

            if (previewPath != null && !previewPath.startsWith("provider://") && !new LocalFile(previewPath).exists()) {
                previewPath = null;
            }

            return new ThumbnailInfo(thumbnailPath, previewPath, true);
        } catch (Exception e) {
            AppLogger.error("ThumbnailsProvider", "Failed to retrieve local thumbnail", e);
            return new ThumbnailInfo(null, null, false);
        }
    }

    /**
     * Synchronous variant that downloads the preview into the given table and returns its path;
     * unlike cachePreview it does not skip local non-uploadable records.
     */
    public String getPreviewPath(StorageRecord item, Table table) {
        MediaTypePlugin plugin = MediaTypePluginRegistry.lookupPluginForItem(item);
        if (plugin == null) {
            return null;
        }
        if (!plugin.isSupported()) {
            return null;
        }
        if (!networkStatus.isNetworkConnected()) {
            return null;
        }
        String previewUrl = getPreviewRemoteUrl(item);
        if (StringUtils.isBlank(previewUrl)) {
            previewUrl = getPreviewUrl(item);
        }
        if (StringUtils.isNotBlank(previewUrl)) {
            String previewPath = pathResolver.getPreviewPath(item);
            try {
                downloadFile(previewUrl, previewPath);
                File f = new File(previewPath);
                // A missing or empty file gets one retry; a failed retry falls through to return
                // null.
                if (!f.exists() || f.length() <= 0) {
                    if (tryDownloadFile(previewUrl, previewPath)) {
                        storePreviewPath(item, previewPath, table);
                        return previewPath;
                    }
                } else {
                    storePreviewPath(item, previewPath, table);
                    return previewPath;
                }
            }
            catch (DownloadException ex) {
                // Client errors or an invalid URL retry with a newly fetched URL; any other code
                // retries with the same URL.
                if (ex.getCode() == 403 || ex.getCode() == 404 || ex.getCode() == 400 || ex.getCode() == 3) {
                    String renewedUrl = getPreviewUrl(item);
                    if (renewedUrl != null && tryDownloadFile(renewedUrl, previewPath)) {
                        storePreviewPath(item, previewPath, table);
                        return previewPath;
                    }
                } else if (tryDownloadFile(previewUrl, previewPath)) {
                    storePreviewPath(item, previewPath, table);
                    return previewPath;
                }
            }
            catch (IOException e) {
                if (tryDownloadFile(previewUrl, previewPath)) {
                    storePreviewPath(item, previewPath, table);
                    return previewPath;
                }
            }
        }
        // Reached when the URL is blank or every attempt failed.
        return null;
    }

    private Observable<ThumbnailInfo> createCachedEmitter(StorageRecord item, SourceContext ctx, boolean isCached) {
        // Local work runs on the computation scheduler; remote work below runs on io because it
        // blocks on the network and sleeps.
        return Observable.create(new CachedThumbnailEmitter(item, ctx, isCached)).subscribeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    private Observable<ThumbnailInfo> createRemoteEmitter(StorageRecord item, SourceContext ctx, ThumbnailSize size) {
        return Observable.create(new RemoteThumbnailEmitter(item, ctx, size)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public String getThumbnailPath(StorageRecord item, Table table) {
        if (MediaTypePluginRegistry.lookupPluginForItem(item) == null) {
            return null;
        }
        if (!MediaTypePluginRegistry.lookupPluginForItem(item).isSupported()) {
            return null;
        }
        if (!networkStatus.isNetworkConnected()) {
            return null;
        }
        // Same flow as getPreviewPath, but for the thumbnail URL, path and field.
        String thumbnailUrl = getThumbnailRemoteUrl(item);
        if (StringUtils.isBlank(thumbnailUrl)) {
            thumbnailUrl = getThumbnailUrl(item);
        }
        if (StringUtils.isNotBlank(thumbnailUrl)) {
            String thumbnailPath = pathResolver.getThumbnailPath(item);
            try {
                downloadFile(thumbnailUrl, thumbnailPath);
                File f = new File(thumbnailPath);
                if (!f.exists() || f.length() <= 0) {
                    if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                        storeThumbnailPath(item, thumbnailPath, table);
                        return thumbnailPath;
                    }
                } else {
                    storeThumbnailPath(item, thumbnailPath, table);
                    return thumbnailPath;
                }
                // A failed retry after an empty file falls through and returns null below.
            }
            catch (DownloadException ex) {
                if (ex.getCode() == 403 || ex.getCode() == 404 || ex.getCode() == 400 || ex.getCode() == 3) {
                    String renewedUrl = getThumbnailUrl(item);
                    if (renewedUrl != null && tryDownloadFile(renewedUrl, thumbnailPath)) {
                        storeThumbnailPath(item, thumbnailPath, table);
                        return thumbnailPath;
                    }
                } else if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                    storeThumbnailPath(item, thumbnailPath, table);
                    return thumbnailPath;
                }
            }
            catch (IOException e) {
                if (tryDownloadFile(thumbnailUrl, thumbnailPath)) {
                    storeThumbnailPath(item, thumbnailPath, table);
                    return thumbnailPath;
                }
            }
        }
        return null;
    }

    private String getThumbnailRemoteUrl(StorageRecord item) {
        return item.getNullableString(item.getFieldIndex("thumbnail_remote_url"));
    }

    /**
     * Blank URL or target path returns without writing anything and without an exception, so
     * callers proceed as if it succeeded.
     */
    private void downloadFile(String downloadUrl, String targetPath) throws IOException, DownloadException {
        if (StringUtils.isBlank(downloadUrl) || StringUtils.isBlank(targetPath)) {
            return;
        }
        LocalFile tempFile = new LocalFile(targetPath);
        // The target file is created before the stream is opened and the download writes directly
        // into it.
        tempFile.create();
        OutputStream outputStream = tempFile.openOutputStream();
        try {
            HttpDownloader downloadUtil = createDownloader();
            downloadUtil.download(downloadUrl, outputStream);
        }
        catch (IllegalArgumentException ex) {
            // Invalid URLs become code 3, which callers handle like client errors by fetching a
            // new URL.
            throw new DownloadException("invaild url", 0L, 3);
        }
        finally {
            // The stream is closed even when the download fails, which can leave a partial file at
            // the target path.
            outputStream.close();
        }
    }

    /**
     * Any exception, including runtime ones, is logged and turned into false, so retries never
     * throw.
     */
    private boolean tryDownloadFile(String downloadUrl, String targetPath) {
        try {
            downloadFile(downloadUrl, targetPath);
            return true;
        } catch (Exception e) {
            AppLogger.error("ThumbnailsProvider", "Thumbnail download failed", e);
            return false;
        }
    }

    /**
     * Both scaled dimensions must strictly exceed the requirement: 200x200 at scale 2.0 gives
     * 400x400, enough for 300x300 but not for 400x400.
     */
    private boolean isSizeSufficient(ThumbnailSize minRequired, ThumbnailSize available) {
        return available.getWidth() * screenScale > minRequired.getWidth()
                && available.getHeight() * screenScale > minRequired.getHeight();
    }

    private String getPreviewRemoteUrl(StorageRecord item) {
        return item.getNullableString(item.getFieldIndex("preview_remote_url"));
    }

    private void storeThumbnailPath(StorageRecord item, String path, Table table) {
        storePath(item, path, "thumbnail_path", table);
    }

    protected HttpDownloader createDownloader() {
        return new HttpDownloader();
    }

    private void storePreviewPath(StorageRecord item, String path, Table table) {
        storePath(item, path, "preview_path", table);
    }

    /**
     * The table update carries only the one field, keyed by the record's key; the in-memory record
     * is updated too, so the emitters' next getLocalThumbnailInfo sees the new path.
     */
    private void storePath(StorageRecord item, String path, String field, Table table) {
        try {
            StorageRecord update = table.newRecord(item.getKey());
            update.setString(item.getFieldIndex(field), "file://" + path);
            item.setString(item.getFieldIndex(field), "file://" + path);
            try {
                // Opened and closed around a single update; close runs even if the update throws.
                table.open();
                table.updateRecord(update, false);
            } finally {
                table.close();
            }
        } catch (Exception e) {
            // If the table update fails the in-memory record already holds the new path, and the
            // error is only logged.
            AppLogger.error("ThumbnailsProvider", "Failed to update thumbnail local path", e);
        }
    }

    /**
     * Snapshot of a record's thumbnail and preview paths; local is false only for null or
     * unsupported items or a failed read. equals and hashCode cover all three fields.
     */
    public static class ThumbnailInfo {
        public String thumbnailPath;
        public String previewPath;
        public boolean local;
        public enum Kind {
            THUMBNAIL, PREVIEW
        }

        public ThumbnailInfo(String thumbnailPath, String previewPath, boolean local) {
            this.thumbnailPath = thumbnailPath;
            this.previewPath = previewPath;
            this.local = local;
        }

        public String getPath(Kind type) {
            switch (type) {
                case PREVIEW:
                    return previewPath;
                case THUMBNAIL:
                // Any non-preview kind falls back to the thumbnail path.
                default:
                    return thumbnailPath;
            }
        }

        public boolean hasPath(Kind type) {
            return StringUtils.isNotBlank(getPath(type));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || ThumbnailInfo.class != o.getClass()) return false;

            ThumbnailInfo that = (ThumbnailInfo) o;

            if (local != that.local) return false;
            if (thumbnailPath != null ? !thumbnailPath.equals(that.thumbnailPath) : that.thumbnailPath != null) return false;
            return previewPath != null ? previewPath.equals(that.previewPath) : that.previewPath == null;
        }

        @Override
        public int hashCode() {
            int result = thumbnailPath != null ? thumbnailPath.hashCode() : 0;
            result = 31 * result + (previewPath != null ? previewPath.hashCode() : 0);
            result = 31 * result + (local ? 1 : 0);
            return result;
        }

        public String getBestPath() {
            // Prefers a non-blank preview and otherwise returns the thumbnail path, which may be
            // null.
            return hasPath(Kind.PREVIEW) ? getPath(Kind.PREVIEW) : getPath(Kind.THUMBNAIL);
        }
    }

    /**
     * Downloads the thumbnail, then the preview, emitting the stored paths before and after each
     * step until usable media exists.
     */
    private class RemoteThumbnailEmitter implements ObservableOnSubscribe<ThumbnailInfo> {
        private StorageRecord record;
        private SourceContext item;
        private ThumbnailSize size;

        public RemoteThumbnailEmitter(StorageRecord record, SourceContext item, ThumbnailSize size) {
            this.record = record;
            this.item = item;
            this.size = size;
        }

        private void sleepBetweenSteps() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * Emits the current snapshot and returns true only if media is still missing and the
         * subscriber is active; otherwise it completes the stream and returns false.
         */
        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo localThumbnail = getLocalThumbnailInfo(record);
            emitter.onNext(localThumbnail);
            if (isMissing(localThumbnail) && !emitter.isDisposed()) {
                return true;
            } else {
                emitter.onComplete();
                return false;
            }
        }

        private boolean isMissing(ThumbnailInfo info) {
            // Missing means no thumbnail large enough and no preview: a 100x100 thumbnail at scale
            // 2.0 gives 200x200, not above a required 300x300, so without a preview work
            // continues.
            return (!(StringUtils.isNotBlank(info.thumbnailPath) && isSizeSufficient(size, MediaUtils.decodeImageSize(info.thumbnailPath)))
                && !StringUtils.isNotBlank(info.previewPath));
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            if (!emitAndCheck(emitter)) return;
            cacheThumbnail(record, item);
            if (!emitAndCheck(emitter)) return;
            // One-second pause between the thumbnail and preview downloads; an interrupt just ends
            // the pause early.
            sleepBetweenSteps();
            cachePreview(record, item);
            if (!emitAndCheck(emitter)) return;
            // Reached only when media is still missing after the preview step, since emitAndCheck
            // has not completed the stream in that case.
            emitter.onComplete();
        }
    }

    /**
     * Runs metadata tasks for local records, continuing until both a thumbnail and a preview path
     * exist.
     */
    private class CachedThumbnailEmitter implements ObservableOnSubscribe<ThumbnailInfo> {
        private StorageRecord record;
        private SourceContext item;
        private boolean isCached;

        public CachedThumbnailEmitter(StorageRecord record, SourceContext item, boolean isCached) {
            this.record = record;
            this.item = item;
            this.isCached = isCached;
        }

        /**
         * True if either path is missing, so work continues until both exist.
         */
        private boolean isAnyPathMissing(ThumbnailInfo info) {
            return StringUtils.isBlank(info.thumbnailPath) || StringUtils.isBlank(info.previewPath);
        }

        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo localThumbnail = getLocalThumbnailInfo(record);
            emitter.onNext(localThumbnail);
            if (isAnyPathMissing(localThumbnail) && !emitter.isDisposed()) {
                return true;
            } else {
                emitter.onComplete();
                return false;
            }
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            // Order is fixed: the fetchPreviews step, then fetchThumbnails, with a snapshot
            // emitted before and after each.
            if (!emitAndCheck(emitter)) return;
            fetchPreviews(record, item, isCached);
            if (!emitAndCheck(emitter)) return;
            fetchThumbnails(record, item, isCached);
            if (!emitAndCheck(emitter)) return;
            emitter.onComplete();
        }
    }
}
