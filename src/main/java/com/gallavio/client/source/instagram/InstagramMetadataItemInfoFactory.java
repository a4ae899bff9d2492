/*
 * Builds detail rows for an Instagram-sourced item. Name, origin and geolocation come from the
 * item record. Posting date and publisher are then added from the matching origin row, when the
 * store has one. Each helper skips missing values and logs any exception it catches, so a failing
 * column drops only its own row.
 */
package com.gallavio.client.source.instagram;

import app.messages.MessageResolver;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileTupleBuilder;

import java.util.ArrayList;
import java.util.List;

public class InstagramMetadataItemInfoFactory implements ItemInfoFactory {

    /**
     * Store used to look up the item's origin row by its key.
     */
    private final OriginStore source;

    public InstagramMetadataItemInfoFactory(OriginStore source) {
        this.source = source;
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord record, String localizedNotAvailable,
                                          MessageResolver messageResolver) {

        ArrayList<ItemInfoFactory.ItemInfo> out = new ArrayList<ItemInfo>();
        FileTupleBuilder.addName(record, out, messageResolver);
        FileTupleBuilder.addOrigin(record, out, messageResolver);
        FileTupleBuilder.addGeolocation(record, out, messageResolver, localizedNotAvailable);
        // The record key must be a Long; any other type throws here, outside every catch block.
        StorageRecord originRecord = source.getOriginItem((Long) record.getKey());
        // Without an origin row only the three item-record rows are returned.
        if (originRecord != null) {
            addPostingDateInfo(originRecord, out, messageResolver);
            addPublisherInfo(originRecord, out, messageResolver);
        }
        return out;
    }

    private void addPostingDateInfo(StorageRecord ob,
                                   List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            Long itemDate = ob.getLongOrNull(ob.getColumnIndex("instagram_posting_date"));
            // Zero or negative dates count as unset and add no row.
            if (itemDate != null && itemDate > 0) {
                out.add(new ItemInfo("instagram_posting_date",
                        messageResolver.lookup("open_item_info_instagram_date"),
                        messageResolver.getFallbackForId(itemDate.longValue())));
            }
        } catch (Exception e) {
            // The exception is logged and only the date row is skipped.
            AppLogger.error("InstagramMetadataItemInfoFactory", "Failed to add instagram date info", e);
        }
    }

    private void addPublisherInfo(StorageRecord ob,
                               List<ItemInfo> out, MessageResolver messageResolver) {
        try {
            String itemPublisher = ob.getString(ob.getColumnIndex("instagram_publisher"));
            // Only null is skipped; an empty publisher string still produces a row.
            if (itemPublisher != null) {
                out.add(new ItemInfo("instagram_publisher",
                        messageResolver.lookup("open_item_info_instagram_publisher"), itemPublisher));
            }
        } catch (Exception e) {
            AppLogger.error("InstagramMetadataItemInfoFactory", "Failed to add instagram publisher info", e);
        }
    }
}
