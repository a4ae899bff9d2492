/*
 * Variant of the Facebook item info factory that shows name and origin rows. When an origin row
 * exists, it adds duration, posting date, publisher and album; it never adds geolocation or
 * resolution.
 */
package com.gallavio.client.source.facebook;

import app.messages.MessageResolver;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.FileTupleBuilder;

import java.util.ArrayList;
import java.util.List;

public class FacebookPictureMetadataItemInfoFactory extends FacebookMetadataItemInfoFactory {

    public FacebookPictureMetadataItemInfoFactory(OriginStore source) {
        super(source);
    }

    @Override
    public List<ItemInfo> create(StorageRecord record, String localizedNotAvailable,
                                          MessageResolver messageResolver) {

        ArrayList<ItemInfoFactory.ItemInfo> out = new ArrayList<ItemInfo>();
        FileTupleBuilder.addName(record, out, messageResolver);
        FileTupleBuilder.addOrigin(record, out, messageResolver);
        // Same Long key cast as the parent, with the same requirement on the record key.
        StorageRecord originRecord = source.getOriginItem((Long) record.getKey());
        if (originRecord != null) {
            // Duration is read from the media record, not the origin row, yet it is added only
            // when an origin row exists.
            FileTupleBuilder.addDuration(record, out, messageResolver);
            addPostingDateInfo(originRecord, out, messageResolver);
            addPublisherInfo(originRecord, out, messageResolver);
            addAlbumInfo(originRecord, out, messageResolver);
        }
        return out;
    }
}
