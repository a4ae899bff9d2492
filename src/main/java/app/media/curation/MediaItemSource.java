package app.media.curation;

import com.gallavio.client.source.Label;
import com.altarel.realtimes.MediaItem;

import app.db.SourceContext;

import java.util.List;

/**
 * Supplies MediaItems for a label or for record ids, either from the local store or from the
 * server.
 */
public interface MediaItemSource {

    /**
     * @return null if the items could not be read
     */
    List<MediaItem> getMediaItems(Label label);

    List<MediaItem> getMediaItemsByIds(List<Long> ids, SourceContext context);
}
