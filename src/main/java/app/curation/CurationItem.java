package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * One scored segment of a media item: where it starts in the item (offset, ms), how long it is
 * (ms), its score, and when it happened (absolute time, ms since the epoch).
 */
public class CurationItem {
    private final MediaItem source;
    private final long offset;
    private final long duration;
    private final double score;
    private final long timestamp;

    public CurationItem(MediaItem source, long offset, long duration, double score, long timestamp) {
        this.source = source;
        this.offset = offset;
        this.duration = duration;
        this.score = score;
        this.timestamp = timestamp;
    }

    public MediaItem getSource() {
        return source;
    }

    public long getOffset() {
        return offset;
    }

    public long getDuration() {
        return duration;
    }

    public double getScore() {
        return score;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
