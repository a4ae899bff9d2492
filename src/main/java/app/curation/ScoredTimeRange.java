/*
 * Holds one scored time range, a start, a duration and a score, exposed through getters and never
 * changed after construction.
 */
package app.curation;

import com.altarel.realtimes.MediaItem;

public class ScoredTimeRange {
    private long duration;
    private double score;
    private long start;

    /**
     * mediaItem and absoluteStart are ignored; start and duration are kept as given.
     */
    public ScoredTimeRange(MediaItem mediaItem, long start, long duration, double score, long absoluteStart) {
        this.start = start;
        this.duration = duration;
        this.score = score;
    }

    public long getDuration() {
        return this.duration;
    }

    public double getScore() {
        return this.score;
    }

    public long getStart() {
        return this.start;
    }
}
