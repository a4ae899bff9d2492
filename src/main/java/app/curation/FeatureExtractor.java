package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Splits a media item into scored curation items.
 */
public interface FeatureExtractor {
    public List<CurationItem> extract(MediaItem mediaItem);
}
