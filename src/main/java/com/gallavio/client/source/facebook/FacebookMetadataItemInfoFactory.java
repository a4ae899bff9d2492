/*
 * Builds the ordered list of labelled detail rows shown for a Facebook-sourced media item. create
 * first adds name, origin and geolocation rows from FileTupleBuilder. It then looks up the item's
 * origin row in the store. Only if that row exists does it append resolution, posting date,
 * publisher and album rows, in that order. Each add helper reads its own columns, skips absent
 * values, and catches and logs any exception, so one bad column drops only its own row. The
 * helpers are protected so a subclass can pick a different set of rows.
 */
package com.gallavio.client.source.facebook;

import app.messages.MessageResolver;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileTupleBuilder;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookMetadataItemInfoFactory implements ItemInfoFactory {

    /**
     * Store queried for the per-item origin row; subclasses use it too.
     */
    protected final OriginStore source;

    public FacebookMetadataItemInfoFactory(OriginStore source) {
        this.source = source;
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord record, String localizedNotAvailable,
                                          MessageResolver messageResolver) {

        ArrayList<ItemInfoFactory.ItemInfo> out = new ArrayList<ItemInfo>();
        FileTupleBuilder.addName(record, out, messageResolver);
        FileTupleBuilder.addOrigin(record, out, messageResolver);
        FileTupleBuilder.addGeolocation(record, out, messageResolver, localizedNotAvailable);
        // The record key is cast to Long, so keys must be Long values; any other type throws here,
        // outside every catch block.
        StorageRecord originRecord = source.getOriginItem((Long) record.getKey());
        // With no origin row the list holds only the name, origin and geolocation rows.
        if (originRecord != null) {
            addResolutionInfo(originRecord, out, messageResolver);
            addPostingDateInfo(originRecord, out, messageResolver);
            addPublisherInfo(originRecord, out, messageResolver);
            addAlbumInfo(originRecord, out, messageResolver);
        }
        return out;
    }

    protected void addPostingDateInfo(StorageRecord ob,
                                   List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            Long itemDate = ob.getLongOrNull(ob.getColumnIndex("facebook_posting_date"));
            // A zero or negative stored date counts as unset and adds no row.
            if (itemDate != null && itemDate > 0) {
                out.add(new ItemInfo("facebook_posting_date",
                        messageResolver.lookup("open_item_info_facebook_date"),
                        messageResolver.getFallbackForId(itemDate.longValue())));
            }
        } catch (Exception e) {
            // The exception is logged and only this row is omitted; create still runs the
            // remaining helpers.
            AppLogger.error("FacebookMetadataItemInfoFactory", "Failed to add facebook date info", e);
        }
    }

    protected void addPublisherInfo(StorageRecord ob,
                               List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            String itemPublisher = ob.getString(ob.getColumnIndex("facebook_publisher"));
            // Only null is skipped; an empty publisher string still produces a row.
            if (itemPublisher != null) {
                out.add(new ItemInfo("facebook_publisher",
                        messageResolver.lookup("open_item_info_facebook_publisher"),
                        itemPublisher));
            }
        } catch (Exception e) {
            AppLogger.error("FacebookMetadataItemInfoFactory", "Failed to add facebook publisher info", e);
        }
    }

    protected void addResolutionInfo(StorageRecord ob,
                                   List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            Long itemWidth = ob.getLongOrNull(ob.getColumnIndex("facebook_width"));
            Long itemHeight = ob.getLongOrNull(ob.getColumnIndex("facebook_height"));

            // Both dimensions must be present and positive, e.g. width 1920 with height 0 adds no
            // row.
            if (itemWidth != null && itemHeight != null && itemHeight > 0 && itemWidth > 0) {
                String resolution = messageResolver.lookup("open_picture_actual_size_value");
                // Fills the looked-up template by plain substitution; a template such as "${W} x
                // ${H}" with 1920 and 1080 becomes "1920 x 1080".
                resolution = StringUtils.replaceAllOccurrences(resolution, "${W}", itemWidth.toString());
                resolution = StringUtils.replaceAllOccurrences(resolution, "${H}", itemHeight.toString());
                // The row is identified as facebook_width even though its value shows both
                // dimensions.
                out.add(new ItemInfo("facebook_width",
                        messageResolver.lookup("open_picture_actual_size"), resolution));
            }
        } catch (Exception e) {
            AppLogger.error("FacebookMetadataItemInfoFactory", "Failed to add resolution info", e);
        }
    }

    protected void addAlbumInfo(StorageRecord ob,
                        List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            String itemAlbum = ob.getString(ob.getColumnIndex("facebook_album"));
            // A null album adds no row; an empty string is still shown.
            if (itemAlbum != null) {
                out.add(new ItemInfo("facebook_album",
                        messageResolver.lookup("open_item_info_facebook_album"), itemAlbum));
            }
        } catch (Exception e) {
            AppLogger.error("FacebookMetadataItemInfoFactory", "Failed to add facebook album info", e);
        }
    }
}
