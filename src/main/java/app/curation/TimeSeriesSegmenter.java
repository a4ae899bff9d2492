/*
 * Splits a sampled series of times and integer values into runs of consecutive samples that stand
 * out from their surroundings, and scores each run. buildSegments first derives the value range
 * and padded edge bounds. It then marks each sample in or out of a segment in one left-to-right
 * pass, where each decision reads the marks already made. Finally it turns each marked run into a
 * Segment with a peak, rises on both sides, a weight and a clamped duration. The helpers read
 * range, bounds and inSegment, so they are only meaningful during or after buildSegments.
 */
package app.curation;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesSegmenter {
    /**
     * relStart, relEnd, start and end are on the series time scale; only absStart adds the series
     * startTime.
     */
    public class Segment {
        private long relStart;
        private long relEnd;
        private long absStart;
        private long span;
        private int peakValue;
        private long peakTime;
        private int leadDelta;
        private int tailDelta;
        private double weight;
        private double normScore;
        private long clampedDuration;
        private long start;
        private long end;

        public long getAbsStart() {
            return this.absStart;
        }

        public long getClampedDuration() {
            return this.clampedDuration;
        }

        public double getNormScore() {
            return this.normScore;
        }

        public long getStart() {
            return this.start;
        }
    }

    private int range;
    private int pad;
    private int padEnd;
    private int stepSize;
    private int lowerBound;
    private int upperBound;
    private boolean[] inSegment;
    /**
     * -1 marks min and max as not yet seen.
     */
    private int minValue = -1;
    private int maxValue = -1;
    private long[] times;
    private int[] values;
    private long startTime;
    private long endTime;
    private long minDuration;
    private long maxDuration;

    public TimeSeriesSegmenter(long[] times, int[] values, long startTime, long endTime, long minDuration, long maxDuration) {
        this.times = times;
        this.values = values;
        this.startTime = startTime;
        this.endTime = endTime;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    private int valueAt(int i) {
        // Indices before or after the series return the padded lowerBound or upperBound, so
        // neighbor lookups at the edges need no special case.
        if (i < 0) {
            return this.lowerBound;
        }
        if (i > size() - 1) {
            return this.upperBound;
        }
        return this.values[i];
    }

    private long timeAt(int i) {
        if (i >= 0 && i < size()) {
            return this.times[i];
        }
        // The position just past the last sample maps to endTime, giving a run that reaches the
        // end an end time; any other out-of-range index gives -1.
        if (i == size()) {
            return this.endTime;
        }
        return -1;
    }

    private int nextValue(int index) {
        return valueAt(index + 1);
    }

    private long nextTime(int index) {
        return timeAt(index + 1);
    }

    private int prevValue(int index) {
        return valueAt(index - 1);
    }

    private long prevTime(int index) {
        return timeAt(index - 1);
    }

    // Lowest value among the samples outside a segment that precede the segment ending before index.
    private int leftBound(int index) {
        int left = -1;
        int i = index - 1;
        while (i >= 0 && this.inSegment[i]) {
            i--;
        }
        if (i < 0) {
            return this.lowerBound;
        }
        long t = timeAt(i + 1);
        int last = i;
        // The first outside sample is always taken, since last <= i holds only for it, so the
        // result is never -1. Earlier samples are taken only while within 3500 of the run's first
        // sample time.
        while (i >= 0 && !this.inSegment[i] && (last <= i || t - timeAt(i) <= 3500)) {
            int v = valueAt(i);
            if (left == -1 || v < left) {
                left = v;
            }
            i--;
        }
        return left;
    }

    private int rightBound(int index) {
        int right = valueAt(index);
        int i = index;
        // Walks forward over outside samples, and over the virtual sample at size with upperBound
        // and endTime, while they lie within 3500 of the run's last sample; the value at index is
        // included even outside that window.
        while ((i >= size() || !this.inSegment[i]) && i <= size() && timeAt(i) - timeAt(index - 1) <= 3500) {
            right = Math.min(right, valueAt(i));
            i++;
        }
        return right;
    }

    private int runLength(int index) {
        int len = 0;
        int i = index - 1;
        while (i >= 0 && this.inSegment[i]) {
            len++;
            i--;
        }
        return len;
    }

    private long gapBefore(int index) {
        int i = index - 1;
        while (i >= 0 && this.inSegment[i]) {
            i--;
        }
        long t = timeAt(index);
        // Time from the first sample of the run preceding index to index itself, or 0 when no run
        // precedes it.
        return t - timeAt(i + 1);
    }

    private int size() {
        // Extra entries in the longer array are ignored.
        return Math.min(this.times.length, this.values.length);
    }

    private int peakIndex(int start, int end) {
        int peak = -1;
        int max = -1;
        // Returns the first index holding the largest value in [start, end), or -1 for an empty
        // range.
        while (start < end) {
            int v = valueAt(start);
            if (v > max) {
                peak = start;
                max = v;
            }
            start++;
        }
        return peak;
    }

    public List<Segment> buildSegments() {
        int i;

        List<Segment> segments = new ArrayList();
        for (i = 0; i < size(); i++) {
            int v = valueAt(i);
            if (this.minValue == -1 || v < this.minValue) {
                this.minValue = v;
            }
            if (this.maxValue == -1 || v > this.maxValue) {
                this.maxValue = v;
            }
        }

        // When all values are equal, range is 0 and the ratios below divide by zero. Double
        // division then gives NaN or Infinity.
        this.range = this.maxValue - this.minValue;
        this.pad = this.range / 4;
        this.padEnd = this.pad;
        this.stepSize = this.range / 6;
        // Before the series the baseline sits a quarter of the range below the first value, but
        // never below the minimum; the end uses the last value the same way. Example: range 100,
        // min 10, first value 30 gives max(10, 30 - 25) = 10.
        this.lowerBound = Math.max(this.minValue, valueAt(0) - this.pad);
        this.upperBound = Math.max(this.minValue, valueAt(size() - 1) - this.padEnd);

        this.inSegment = new boolean[size()];
        // Needs at least one sample; the first sample always opens a segment.
        this.inSegment[0] = true;
        for (i = 1; i < size(); i++) {
            boolean gapBig;
            boolean freefall2;
            int v = valueAt(i);
            if (i > 0 && this.inSegment[i - 1]) {
                // Decide whether the current segment continues through this sample.
                int nb = maxNeighborValue(i, 3500);
                int run = runLength(i);
                // backGap and fwdGap hold the previous and next sample times, not differences, so
                // fwdGap - backGap is the time spanned across i; nb and localMax are the same
                // recent in-segment maximum.
                long backGap = prevTime(i);
                long fwdGap = nextTime(i);
                int backVal = prevValue(i);
                int fwdVal = nextValue(i);
                long gapBefore = gapBefore(i);
                int localMax = maxNeighborValue(i, 3500);
                boolean delta1 = nb > 0 && (((double) nb) - ((double) valueAt(i))) / ((double) this.range) > 0.08d;
                boolean backFlat = run >= 2;
                boolean fwdFlat = backGap > 0 && fwdGap > 0 && fwdGap - backGap > 3500;
                boolean noHump = (((double) fwdVal) - backVal) / ((double) this.range) <= 0.08d;
                boolean plateau = (backGap > 0 && fwdGap > 0) && fwdGap - backGap > 3500;
                boolean nearPeak = nb > 0 && (nb - ((double) fwdVal)) / ((double) this.range) >= 0.02d;
                boolean gapBig2 = gapBefore > 500;
                // double division
                boolean peakRise = (((double) fwdVal) - localMax) / ((double) this.range) > 0.6d;
                gapBig = gapBefore > 1500;
                boolean freefall = (fwdVal > 0 && localMax > 0) && (((double) fwdVal) - localMax) / ((double) this.range) > 0.2d;
                boolean dropped = (((double) fwdVal) - v) / ((double) this.range) >= 0.2d;
                // freefall2 is false, ending the segment, only when the sample is over 8% of the
                // range below the recent maximum and one flatness test and one drop or plateau
                // test also hold. Example: range 100, recent maximum 90, value 80 gives 0.10 >
                // 0.08.
                freefall2 = !delta1 || !(backFlat || fwdFlat || noHump) || !(nearPeak || plateau || dropped);
                // Even when freefall2 allows it, the segment continues only if neither
                // gap-plus-jump rule fires, or if the next value has not risen by 20% of the
                // range.
                this.inSegment[i] = freefall2 && ((!gapBig2 || !peakRise) && (!gapBig || !freefall) || !dropped);
            } else {
                // A new segment opens when the value rises more than 8% of the range above the
                // nearby outside minimum. Example: range 100, leftBound 20, value 30 gives 0.10.
                this.inSegment[i] = (((double) v) - ((double) leftBound(i))) / ((double) this.range) > 0.08d;
            }
        }

        int start = 0;
        while (start < size()) {
            // When only outside samples remain, start reaches size and an empty run at endTime is
            // formed; with a positive minDuration its end passes endTime and it is not added.
            while (start < size() && !this.inSegment[start]) {
                start++;
            }
            int end = start;
            while (end < size() && this.inSegment[end]) {
                end++;
            }
            Segment segment = new Segment();
            int peak = peakIndex(start, end);
            int left = leftBound(start);
            int right = rightBound(end);
            segment.relStart = timeAt(start);
            segment.relEnd = timeAt(end);
            segment.absStart = this.startTime + segment.relStart;
            segment.span = segment.relEnd - segment.relStart;
            segment.peakValue = valueAt(peak);
            segment.peakTime = timeAt(peak);
            // A run starting at index 0 has no left neighbour, so the start padding stands in for
            // its rise.
            segment.leadDelta = start == 0 ? this.pad : segment.peakValue - left;
            segment.tailDelta = segment.peakValue - right;
            // Span adds whole seconds, at most four, each worth one sixth of the range. Example:
            // peak 90, lead 40, tail 30, span 2500, range 100: 90 + 30 + 9.9 + 2 * 16 = 161.9, and
            // with max 100 normScore is 1.619, so scores can exceed 1.
            segment.weight = ((((double) segment.peakValue) + (((double) segment.leadDelta) * 0.75d)) + (((double) segment.tailDelta) * 0.33d)) + ((double) ((Math.min(segment.span, 4000) / 1000) * ((long) this.stepSize)));
            segment.normScore = segment.weight / ((double) this.maxValue);
            // If minDuration exceeds maxDuration, minDuration wins.
            segment.clampedDuration = Math.max(Math.min(segment.span, this.maxDuration), this.minDuration);
            segment.start = segment.relStart;
            segment.end = segment.start + segment.clampedDuration;
            // Segments whose clamped end would pass endTime are dropped, not shortened.
            if (segment.end <= this.endTime) {
                segments.add(segment);
            }
            start = end;
        }
        return segments;
    }

    private int maxNeighborValue(int index, long threshold) {
        int max = -1;
        int i = index - 1;
        long tNb = timeAt(i);
        // Distances are measured from the previous sample's time, not from index; the result is -1
        // when the previous sample is outside a segment or does not exist.
        while (i >= 0 && tNb - timeAt(i) <= threshold && this.inSegment[i]) {
            max = Math.max(max, valueAt(i));
            i--;
        }
        return max;
    }
}
