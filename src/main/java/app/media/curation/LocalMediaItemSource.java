/*
 * Builds the media items for a label or a list of ids from the local store first, and falls back
 * to the remote service for records that cannot become a local item. Each method passes the local
 * records through MediaItemFactory.createFromLocal and collects the guids of those it rejects. It
 * then fetches only those guids remotely and converts them with createFromRemote. Local items come
 * first in the returned list and remote ones after.
 */
package app.media.curation;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONArray;
import com.altarel.realtimes.MediaItem;

import app.db.SourceContext;
import app.remote.ItemProvider;
import app.remote.RemoteItemsProvider;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaItemSource implements MediaItemSource {

    private final ItemProvider localStore;
    private final RemoteItemsProvider remoteService;

    public LocalMediaItemSource(ItemProvider localStore, RemoteItemsProvider remoteService) {
        this.localStore = localStore;
        this.remoteService = remoteService;
    }

    @Override
    public List<MediaItem> getMediaItems(Label label) {

        RecordCursor cursor = localStore.findByLabel(label);

        // A null cursor is reported as null, the interface's signal that items could not be read,
        // rather than as an empty list.
        if(cursor != null) {
            List<MediaItem> mediaItems = new ArrayList<>();
            List<String> missingLocalItems = new ArrayList<>();

            try {
                while (cursor.hasMoreElements()) {
                    StorageRecord r = cursor.nextElement();
                    OptionalValue<MediaItem> mediaItem = MediaItemFactory.createFromLocal(r);
                    if (mediaItem.isPresent()) {
                        mediaItems.add(mediaItem.get());
                    } else {
                        // Rejected records include movies, .mov names and photos with no file on
                        // disk, so these are the ones requested from the remote service.
                        missingLocalItems.add(MediaMetadataUtils.getGuid(r));
                    }
                }

                if (!missingLocalItems.isEmpty()) {
                    // The label's guid is sent only for collaborative labels; otherwise the group
                    // argument is null.
                    JSONArray items = this.remoteService.fetchRemoteItems(missingLocalItems, label.isCollaborative() ? label.getGuid() : null);

                    if (items != null) {
                        for (int i=0; i<items.length(); i++) {
                            // Remote entries that are not objects or that fail conversion are
                            // dropped silently, so the result may hold fewer items than the label.
                            OptionalValue<MediaItem> remoteOptionalMediaItem = MediaItemFactory.createFromRemote(items.optJSONObject(i));
                            if (remoteOptionalMediaItem.isPresent()) {
                                mediaItems.add(remoteOptionalMediaItem.get());
                            }
                        }
                    }
                }

            } finally {
                // The cursor is closed in finally so that it is released even if the remote fetch
                // or a conversion throws.
                cursor.close();
            }

            return mediaItems;
        }else {
            return null;
        }
    }

    @Override
    public List<MediaItem> getMediaItemsByIds(List<Long> ids, SourceContext context) {
        // Unlike getMediaItems, this never returns null; with no ids it returns an empty list
        // without calling the remote service.
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        List<String> missingLocalItems = new ArrayList<String>();

        for (Long id: ids) {
            StorageRecord item = localStore.findItem(id, context);
            OptionalValue<MediaItem> mediaItem = MediaItemFactory.createFromLocal(item);
            if (mediaItem.isPresent()) {
                mediaItems.add(mediaItem.get());
            } else {
                missingLocalItems.add(MediaMetadataUtils.getGuid(item));
            }
        }

        if (!missingLocalItems.isEmpty()) {
            // No group guid is passed for lookups by id.
            JSONArray items = this.remoteService.fetchRemoteItems(missingLocalItems, null);

            if (items != null) {
                for (int i=0; i<items.length(); i++) {
                    OptionalValue<MediaItem> remoteOptionalMediaItem = MediaItemFactory.createFromRemote(items.optJSONObject(i));
                    if (remoteOptionalMediaItem.isPresent()) {
                        mediaItems.add(remoteOptionalMediaItem.get());
                    }
                }
            }
        }

        return mediaItems;
    }



}
