/*
 * Turns one media item into a single curation item that starts at 0, lasts the item's duration
 * capped at the configured maximum, has score 1.0 and carries the item's release time.
 */
package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class DurationSegmenter implements FeatureExtractor {
    private long maxDuration;
    
    public DurationSegmenter(long maxDuration) {
        this.maxDuration = maxDuration;
    }
    
    @Override
    public List<CurationItem> extract(MediaItem mediaItem) {
        List<CurationItem> currationItems = new ArrayList<>();
        
        // Playback duration is scaled by 1000 and truncated, so 2.5 becomes 2500, which is then
        // capped by maxDuration.
        long mediaDuration = (long)(mediaItem.getPlaybackDuration() * 1000.0);
        
        long maxSegmentDuration = Math.min(mediaDuration, maxDuration);
        
        currationItems.add(new CurationItem(mediaItem, 0, maxSegmentDuration, 1.0, mediaItem.getReleaseDate().getTime()));
        
        return currationItems;
    }
}
