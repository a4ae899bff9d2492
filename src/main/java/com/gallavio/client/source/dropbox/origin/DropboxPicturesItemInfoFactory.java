/*
 * Builds info entries for a Dropbox picture. Name, size, creation date and origin come from the
 * item, then the Dropbox path from its origin record when present. The creation date takes the
 * place of the modification date used for files and videos, and no exported entry is added.
 */
package com.gallavio.client.source.dropbox.origin;

import com.gallavio.client.source.dropbox.OriginStore;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileTupleBuilder;

import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.List;

public class DropboxPicturesItemInfoFactory implements ItemInfoFactory {

    private final OriginStore store;

    public DropboxPicturesItemInfoFactory(OriginStore store) {
        this.store = store;
    }

    @Override
    public List<ItemInfo> create(StorageRecord item, String syncState, MessageResolver messageResolver) {
        List<ItemInfo> infos = new ArrayList<ItemInfo>();

        FileTupleBuilder.addName(item, infos, messageResolver);
        FileTupleBuilder.addSize(item, infos, messageResolver);
        FileTupleBuilder.addCreationDate(item, infos, messageResolver);
        FileTupleBuilder.addOrigin(item, infos, messageResolver);

        // The key must be a Long matching metadata_item_id in the origin table, or the cast
        // throws; with no origin record the path is skipped.
        StorageRecord metadataItem = store.getOriginItem((Long) item.getKey());
        if (metadataItem != null) {
            addDropboxPath(metadataItem, infos, messageResolver);
        }
        return infos;
    }

    private void addDropboxPath(StorageRecord metadataItem, List<ItemInfo> infos, MessageResolver messageResolver) {
        // Failures are logged and swallowed, leaving the list without the path; a null path adds
        // nothing either.
        try {
            int fieldIndex = metadataItem.getColumnIndex("dropbox_path");
            String val = metadataItem.getStringField(fieldIndex);
            if (val != null) {
                infos.add(new ItemInfo(
                        "dropbox_path",
                        messageResolver.lookup("open_item_info_dropbox_path"), val));
            }
        } catch (Exception e) {
            AppLogger.error("DropboxPicturesMetadataItemInfoFactory", "Failed to add dropbox path info", e);
        }
    }
}
