/*
 * Declares mapping one media item to a list of scored time ranges.
 */
package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public interface MediaItemMapper {
    public List<ScoredTimeRange> mapItem(MediaItem mediaItem);
}
