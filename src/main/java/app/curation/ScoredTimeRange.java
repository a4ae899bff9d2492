package app.curation;

import com.altarel.realtimes.MediaItem;

public class ScoredTimeRange {
    private long end;
    private double score;
    private long start;

    /**
     * mediaItem and timeScale are ignored. start and end take elementIndex and timeRange as given.
     */
    public ScoredTimeRange(MediaItem mediaItem, long elementIndex, long timeRange, double score, long timeScale) {
        this.start = elementIndex;
        this.end = timeRange;
        this.score = score;
    }

    public long getEnd() {
        return this.end;
    }

    public double getScore() {
        return this.score;
    }

    public long getStart() {
        return this.start;
    }
}
