/*
 * Resolves stored media items into ShareItems for ItemsIntentProvider. loadItems runs on the io
 * scheduler and, for each id, finds the StorageRecord and tries the local path from resolvePath.
 * When that file is missing, it downloads the item with a downloader chosen by media type. A found
 * file becomes a content URI through ShareUriProvider, and the raw media type becomes the item's
 * name, which later picks the intent's MIME type. An item that can't be made local ends the whole
 * load with FullDownloadRequiredException or LocalContentNotReadyException.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.engine.RemoteUrlItemRecord;
import com.gallavio.client.share.common.ShareUriProvider;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareItemsLoader {

    protected final MediaStore2 fileProvider;
    protected final SourceContext sourceManager;
    protected final List<Long> localItemIds;

    public ShareItemsLoader(List<Long> itemIds,
                            SourceContext sourceManager,
                            Context context,
                            MediaStore2 provider) {
        this.localItemIds = itemIds;
        this.sourceManager = sourceManager;
        this.fileProvider = provider;
    }

    /**
     * Builds the path in the item's storage directory. The file name is kept as is, so
     * "/x/My file.mp4" stays "/x/My file.mp4".
     */
    private String getFilePath(StorageRecord item) {
        File storageDir = MediaTypePluginRegistry.getStorageDirectoryForItem(item);
        String result = new File(storageDir.getAbsolutePath(), MediaMetadataUtils.getName(item)).getPath();
        //plain file system path, no escaping
        return result;
    }

    /**
     * Each subscription reloads all items on the io scheduler. One failing item fails the whole
     * list.
     */
    public Single<List<ShareItem>> loadItems() {
        // Exceptions thrown inside map reach subscribers as onError, which is how
        // ChooserShareHandler receives them.
        return Single.just(localItemIds)
                .observeOn(Schedulers.io())
                .map(this::toShareItems);
    }

    protected GallavioMediaSyncSource getSource() {
        // The cast throws ClassCastException if the source context's sync config is not a
        // GallavioMediaSyncSource.
        return (GallavioMediaSyncSource) sourceManager.getSyncConfig();
    }

    protected File getTargetDirectory(StorageRecord item) {
        // Looks up the plugin by raw media type and creates its storage directory if missing, so
        // downloads have a target folder.
        return ensureDirectory(MediaTypePluginRegistry.findPlugin(MediaMetadataUtils.getRawMediaType(item)).getStorageDirectory());
    }

    protected String resolvePath(StorageRecord item) {
        // For items still pending remote upload, a picture shares its preview file and a video
        // shares the file in its storage directory. Any other type gets null, which sends
        // toShareItem on to the downloader.
        if (MediaMetadataUtils.isUploadablePendingRemote(item)) {
            switch (MediaMetadataUtils.getRawMediaType(item)) {
                case "picture":
                    return MediaMetadataUtils.getPreviewPath(item);
                case "video":
                    return getFilePath(item);
            }
            return null;
        }
        return MediaMetadataUtils.getItemPath(item);
    }

    private List<ShareItem> toShareItems(List<Long> itemIds) throws LocalContentNotReadyException, FullDownloadRequiredException {
        List<ShareItem> result = new ArrayList();
        for (Long itemId : itemIds) {
            result.add(toShareItem(itemId));
        }
        return result;
    }

    private ShareItem toShareItem(Long itemId) throws LocalContentNotReadyException, FullDownloadRequiredException {
        StorageRecord item = MediaMetadataUtils.findItem(itemId, sourceManager.getTable());
        String mediaType = MediaMetadataUtils.getRawMediaType(item);

        String localFilePath = resolvePath(item);

        // An existing local file is shared directly, with no download.
        if (StringUtils.isNotBlank(localFilePath) && new File(localFilePath).exists()) {
            return new ShareItem(toUri(localFilePath), mediaType);
        }

        OptionalValue<ItemDownloader> downloader = createDownloader(item);
        if (downloader.isPresent()) {
            // The download runs synchronously on the io thread, and the returned path must again
            // be non-blank and exist.
            String sharePath = downloader.get().download();
            if (StringUtils.isNotBlank(sharePath) && new File(sharePath).exists()) {
                return new ShareItem(toUri(sharePath), mediaType);
            }
        }

        // Reached when no usable file exists after the local check and the download attempt.
        throw new LocalContentNotReadyException();
    }

    protected Uri toUri(String sharePath) {
        // Each call builds a new ShareUriProvider, which may copy the file to a temp file before
        // producing the URI.
        return new ShareUriProvider(fileProvider).toShareUri(new File(sharePath));
    }

    protected OptionalValue<ItemDownloader> createDownloader(StorageRecord item) throws FullDownloadRequiredException {

        String mediaType = MediaMetadataUtils.getRawMediaType(item);
        switch (mediaType) {
            case "picture":
                return OptionalValue.of(
                        new PreviewDownloader(
                                item,
                                getSource().getMetadataTable(),
                                getSource().getTempDir(),
                                getTargetDirectory(item).getPath(),
                                getSource()));
            case "video":
                return OptionalValue.of(
                        new RemoteUrlItemRecord(
                                item,
                                getSource().getMetadataTable(),
                                getSource().getTempDir(),
                                getTargetDirectory(item).getPath(),
                                getSource()));
        }

        // Types other than picture and video cannot be fetched here. The count reported is the
        // size of the whole request, not of the failing items, so five ids that include one
        // document report 5.
        throw new FullDownloadRequiredException(sourceManager.getName(), localItemIds.size());
    }

    private File ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
