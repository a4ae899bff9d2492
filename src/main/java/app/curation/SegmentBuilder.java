package app.curation;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a sampled value timeline into scored segments. inSegment[i] true marks a sample
 * inside a segment and false marks a gap. times and values are read pairwise up to
 * the shorter array.
 */
public class SegmentBuilder {
	public class Segment {

		private long startTime;
		private long endTime;
		private long absoluteStart;
		private long duration; //endTime - startTime
		private int peakValue;
		private long peakTime;
		private int leadInGap; // peakValue - lowest value before the segment
		private int tailOutGap; // peakValue - lowest value after the segment
		private double rawScore;
		private double score; // rawScore / maxValue
		private long clipLength;
		private long clipStart;
		private long clipEnd;
		public double getScore() {
			return score;
		}
		public long getClipStart() {
			return clipStart;
		}
		public long getAbsoluteStart() {
			return absoluteStart;
		}
		public long getClipLength() {
			return clipLength;
		}
	}

	private long[] times;
	private int[] values;
	private boolean[] inSegment;
	private long maxEnd;
	private long minSegmentLength;
	private long maxSegmentLength;
	private long baseOffset;
	// the constants determined from data
	private int leadInLimit; // (Max - Min)/4
	private int tailOutLimit; // (Max - Min)/4
	private int stepSize; // stepSize = (Max - Min)/6
	// constant value used to uniformize beginning and ending of the timeline
	private int floorValue;
	private int ceilingValue;
	private int totalSpan;
	/**
	 * -1 means "not yet set". A negative sample therefore restarts the min/max search on the next
	 * sample.
	 */
	private int minValue = -1;
	private int maxValue = -1;

	public SegmentBuilder(long[] times, int[] values, long baseOffset, long maxEnd, long minSegmentLength, long maxSegmentLength) {
		this.times = times;
		this.values = values;
		this.baseOffset = baseOffset;
		this.maxEnd = maxEnd;
		this.minSegmentLength = minSegmentLength;
		this.maxSegmentLength = maxSegmentLength;
	}

	public List<Segment> computeSegments() {
		List<Segment> segments = new ArrayList<>();
		// Step 1 : retrieve max and min
		for (int i = 0; i < count(); i++) {
			int val = valueAt(i);
			if (this.minValue == -1 || val < this.minValue) {
				this.minValue = val;
			}
			if (this.maxValue == -1 || val > this.maxValue) {
				this.maxValue = val;
			}
		}
		// Step 2 : derive "constants"
		this.totalSpan = this.maxValue - this.minValue;
		// Integer division: a span of 100 gives limits of 25 and a step of 16.
		this.leadInLimit = this.tailOutLimit = this.totalSpan/4;
		this.stepSize = this.totalSpan/6;
		// to uniformize timeline, begin and end are lowered by a quarter of the span, but not below min
		this.floorValue = Math.max(this.minValue, valueAt(0) - this.leadInLimit);
		this.ceilingValue = Math.max(this.minValue, valueAt(count() - 1) - this.tailOutLimit);
		// Step 3 : mark the in-segment samples
		this.inSegment = new boolean[count()];
		// Index 0 always starts a segment, and an empty timeline throws here. A totalSpan of 0
		// makes the ratios below NaN or infinite.
		this.inSegment[0] = true; // the intro always opens a segment
		for (int i = 1; i < count(); i++) {
			int val = valueAt(i);
			if (i > 0 && this.inSegment[i - 1]) {
				int prevPrevMax = this.maxValueWithin(i, 3500);
				int prevCount = this.runLength(i);
				long prevTime = previousTime(i);
				long nextTime = nextTime(i);
				int prevVal = previousValue(i);
				int nextVal = nextValue(i);
				double riseNext = (double) (nextVal - prevVal)/this.totalSpan;
				long timeAfterPrev = gapBefore(i);
				int nextMax = this.maxValueWithin(i, 3500);
				double riseAfter = (double) (nextVal - nextMax)/this.totalSpan;
				double rise = (double) (nextVal - val)/this.totalSpan;
				boolean secondSilent =
						(prevPrevMax > 0) 
						&& (((double) (prevPrevMax - valueAt(i))/this.totalSpan > 0.08) 
								&& ((prevCount >= 2) || ((prevTime > 0) && (nextTime > 0) && (nextTime - prevTime > 3500)) || (riseNext <= 0.08)))
						&& (
							((prevTime > 0) && (nextTime > 0) && (nextTime - prevTime > 3500)) 
							|| ((prevPrevMax > 0) && (((double) (prevPrevMax - nextVal)/this.totalSpan >= 0.02))) 
							|| (rise >= 0.2));
				boolean thirdSilent =
						((timeAfterPrev > 500) && (riseAfter > 0.6) 
						|| (timeAfterPrev > 1500) && (nextVal > 0) && (nextMax > 0) && (((double) (nextVal - nextMax)/this.totalSpan > 0.2)))
						&& (rise >= 0.2);
				// A sample that follows an in-segment sample stays in the segment unless one of
				// the two end tests fires.
				this.inSegment[i] = !secondSilent && !thirdSilent;
			}
			else {
				int prevMin = lowestValueBefore(i);
				// A sample opens a segment when it rises more than 8% of the span above the recent
				// minimum. For example, a span of 100 needs a rise of more than 8.
				this.inSegment[i] = ((double) (val - prevMin)/this.totalSpan > 0.08);
			}
		}
		// Step 4 : build segments
		for (int i = 0; i < count();) {
			// Skips gap samples. If the scan runs off the end, start equals end, indexOfMax
			// returns -1, and the segment's peak reads floorValue.
			while (i < count() && !this.inSegment[i]) {
				i++;
			}
			int start = i;
			while (i < count() && this.inSegment[i]) {
				i++;
			}
			int end = i;
			Segment s = new Segment();
			int peakIndice = indexOfMax(start, end);
			int prevMin = lowestValueBefore(start);
			// end may equal count(), and timeAt then returns maxEnd.
			int nextMin = lowestValueAfter(end);
			s.startTime = timeAt(start);
			s.endTime = timeAt(end);
			s.absoluteStart = this.baseOffset + s.startTime;
			s.duration = s.endTime - s.startTime;
			s.peakValue = valueAt(peakIndice);
			s.peakTime = timeAt(peakIndice);
			if (start == 0) { // intro
				s.leadInGap = leadInLimit;
			}
			else {
				s.leadInGap = s.peakValue - prevMin;
			}
			s.tailOutGap = s.peakValue - nextMin;
			// The integer division counts only whole seconds, capped at 4. For example, 2700 ms
			// adds 2 * stepSize.
			s.rawScore = s.peakValue + s.leadInGap * 0.75 + s.tailOutGap * 0.33 + (Math.min(s.duration, 4000)/1000)*stepSize;
			s.score = s.rawScore / this.maxValue;
			// Clamps the duration into [minSegmentLength, maxSegmentLength]. Segments whose clip
			// would run past maxEnd are dropped.
			s.clipLength = Math.max(Math.min(s.duration, this.maxSegmentLength), this.minSegmentLength);
			s.clipStart = s.startTime;
			s.clipEnd = s.clipStart + s.clipLength;
			if ((s.clipEnd <= this.maxEnd)) {
				segments.add(s);
			}
		}
		return segments;
	}

	private int valueAt(int i) {
		if (i < 0) {
			return this.floorValue;
		}
		else if (i > count() - 1) {
			return this.ceilingValue;
		}
		else {
			return this.values[i];	
		}
	}

	private long timeAt(int i) {
		if ((i >= 0) && (i < count())) {
			return this.times[i];
		}
		else if (i == count()) {
			return this.maxEnd;
		}
		else {
			// Callers compare against this -1 with a positivity check.
			return -1;
		}
	}

	private int count() {
		return Math.min(times.length, values.length);
	}

	private int lowestValueBefore(int i) {
		// ignoring silent amplitude before previous silence
		int j = i - 1;
		while ((j >= 0) && (this.inSegment[j])) {
			j--;
		}
		if (j < 0) {
			return this.floorValue;
		}
		long endTime = timeAt(j + 1);
		int min = -1;
		// Walks back over the gap samples before the previous segment, keeping only those within
		// 3500 ms of where that gap ends.
		for (int k = j; ((k >= 0) && (!this.inSegment[k])) && ((j <= k) || (endTime - timeAt(k) <= 3500)) ; k--) {
			int curMin = valueAt(k);
			if ((min == -1) || (curMin < min)) {
				min = curMin;
			}
		}
		return min;
	}

	private int lowestValueAfter(int i) {
		// ignoring silent amplitude after next silence
		int j = i;
		int min = valueAt(j);
		// Includes the virtual index count(), which reads ceilingValue at time maxEnd. The window
		// is limited to 3500 ms after the sample before i.
		while (((j < count() && !this.inSegment[j]) || (j == count())) && (timeAt(j) - timeAt(i - 1) <= 3500)) {
			int ampl = valueAt(j);
			min = Math.min(min, ampl);
			j++;
		}
		return min;
	}

	private int maxValueWithin(int i, long timespan) {
		int max = -1;
		// Takes the maximum over the in-segment run just before i, within the timespan. It returns
		// -1 when sample i-1 is a gap.
		for (int j = i - 1; ((j >= 0) && (timeAt(i - 1) - timeAt(j) <= timespan) && this.inSegment[j]); j--) {
			int curr = this.valueAt(j);
			max = Math.max(max, curr);
		}
		return max;
	}

	private int nextValue(int i) {
		return valueAt(i + 1);
	}

	private long nextTime(int i) {
		return timeAt(i + 1);
	}

	private int previousValue(int i) {
		return valueAt(i - 1);
	}

	private long previousTime(int i) {
		return timeAt(i - 1);
	}

	private int runLength(int i) {
		int j = i - 1;
		int ret = 0;
		while ((j >= 0) && this.inSegment[j]) {
			j--;
			ret++;
		}
		return ret;
	}

	private long gapBefore(int i) {
		int j = i - 1;
		while ((j >= 0) && this.inSegment[j]) {
			j--;
		}
		long endTime = timeAt(i);
		long startTime = timeAt(j + 1);
		return endTime - startTime;
	}

	private int indexOfMax(int start, int end) {
		// Returns -1 when the range is empty or all values are negative.
		int maxIndice = -1;
		int maxValue = -1;
		for (int i = start; i < end; i++) {
			int cur = valueAt(i);
			if (cur > maxValue) {
				maxValue = cur;
				maxIndice = i;
			}
		}
		return maxIndice;
	}

}
