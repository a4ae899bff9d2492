/*
 * Declares a named source that builds a story batch from media items.
 */
package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public interface MediaSourceProvider {
    String getName();
    
    StoryBatch buildCollection(List<MediaItem> itemList);
}
