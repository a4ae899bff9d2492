/*
 * Maps an ItemInfo to the display info of a transfer row: name, size, media type and, when found,
 * a thumbnail path. The EMPTY item maps to an empty stream. Otherwise the storage record is looked
 * up and a ThumbnailsProvider is asked for thumbnails, keeping the first with a non-blank path. If
 * that takes longer than 300 ms, an entry without thumbnail is shown first and the thumbnail
 * follows when it arrives. If the thumbnail stream ends with nothing, the entry without thumbnail
 * is emitted alone.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.transfer.ItemMapper;
import com.gallavio.transfer.TransferItemInfo;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class ThumbnailInfoSource implements ItemMapper<ItemInfo, TransferItemInfo> {

    @Override
    public Observable<TransferItemInfo> map(ItemInfo itemInfo) {

        if (ItemInfo.EMPTY.equals(itemInfo)) {

            return Observable.empty();

        } else {

            final StorageRecord item = resolveItemStorage(itemInfo);
            final ThumbnailsProvider provider = createThumbnailsProvider(itemInfo);

            // firstElement caps this stream at one item, so the per-item timeout selector never
            // gets a second item to wait for.
            final Observable<TransferItemInfo> thumbnailsSource = provider.getThumbnails(item, itemInfo.refreshablePlugin)
                                                                .filter(info -> StringUtils.isNotBlank(info.thumbnailPath))
                                                                .map(info -> info.thumbnailPath)
                                                                .firstElement()
                                                                .map(
                                                                        (String thumbnailPath) ->
                                                                                new TransferItemInfo(
                                                                                        resolveName(item),
                                                                                        resolveSize(item),
                                                                                        resolveMediaType(item),
                                                                                        thumbnailPath
                                                                                )
                                                                )
                                                                .toObservable();

            // Observable.timer is cold, so each subscription starts its own 300 ms countdown.
            Observable<Long> thumbnailTimeoutSetup = Observable.timer(300, TimeUnit.MILLISECONDS);

            Observable<TransferItemInfo> defaultItem = Observable.just(
                    new TransferItemInfo(
                            resolveName(item),
                            resolveSize(item),
                            resolveMediaType(item),
                            null
                    )
            );

            // Example: a thumbnail at 100 ms is emitted alone; at 500 ms the timer fires first and
            // the fallback emits the default entry and then subscribes to thumbnailsSource a
            // second time for the path.
            return thumbnailsSource.timeout(
                    thumbnailTimeoutSetup,
                    new EmitSourceFunction(thumbnailTimeoutSetup),
                    thumbnailsSource.startWith(defaultItem)
            ).switchIfEmpty(defaultItem);
        }
    }

    /**
     * A missing record gives a null media type rather than an exception.
     */
    private static String resolveMediaType(StorageRecord item) {

        if (item != null) {
            return item.getString(item.getColumnIndex("media_type"));
        } else {
            return null;
        }
    }

    /**
     * A missing record gives a null size; the boxed Long allows that.
     */
    private static Long resolveSize(StorageRecord item) {

        if (item != null) {
            return item.getLong(item.getColumnIndex("size"));
        } else {
            return null;
        }
    }


    /**
     * A missing record gives a null name.
     */
    private static String resolveName(StorageRecord item) {

        if (item != null) {
            return item.getString(item.getColumnIndex("name"));
        } else {
            return null;
        }
    }

    /**
     * The record is looked up by item id in the table of the item's plugin.
     */
    private static StorageRecord resolveItemStorage(ItemInfo itemInfo) {
        return MediaMetadataUtils.findItem(itemInfo.itemId, itemInfo.refreshablePlugin.getTable());
    }

    private static ThumbnailsProvider createThumbnailsProvider(ItemInfo itemInfo) {
        return new ThumbnailsProvider(itemInfo.refreshablePlugin, Controller.getInstance());
    }
}
