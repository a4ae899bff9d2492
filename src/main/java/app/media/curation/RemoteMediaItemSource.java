/*
 * Fetches media items purely from the remote service. It turns a label or a list of local ids into
 * item guids, requests them in one call, and converts each result with
 * MediaItemFactory.createFromRemote.
 */
package app.media.curation;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONArray;
import com.altarel.realtimes.MediaItem;

import app.db.SourceContext;
import app.remote.RemoteItemsProvider;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaItemSource implements MediaItemSource {

    private final RemoteItemsProvider remoteService;

    public RemoteMediaItemSource(RemoteItemsProvider remoteService) {
        this.remoteService = remoteService;
    }

    @Override
    public List<MediaItem> getMediaItems(Label label) {
        // The guids come from the label store, reached through the Controller singleton, not from
        // the local media records.
        List<String> guids = Controller.getInstance().getLabels().getStore().findItemGuidsByLabelId(Long.valueOf(label.getId()));
        // The label's guid is always sent as the group, whether or not the label is collaborative.
        return fetchMediaItems(guids, label.getGuid());
    }

    @Override
    public List<MediaItem> getMediaItemsByIds(List<Long> ids, SourceContext context) {
        List<String> guids = MediaMetadataUtils.getGuidsByIds(ids, context.getTable());
        return fetchMediaItems(guids, null);
    }

    private List<MediaItem> fetchMediaItems(List<String> guids, String groupGuid) {
        JSONArray items = this.remoteService.fetchRemoteItems(guids, groupGuid);

        // A null response becomes null for the caller, while entries that fail conversion are
        // skipped.
        if (items != null) {
            List<MediaItem> mediaItems = new ArrayList<MediaItem>();

            for (int i=0; i<items.length(); i++) {
                OptionalValue<MediaItem> mediaItem = MediaItemFactory.createFromRemote(items.optJSONObject(i));
                if (mediaItem.isPresent()) {
                    mediaItems.add(mediaItem.get());
                }
            }
            return mediaItems;
        } else {
            return null;
        }
    }
}
