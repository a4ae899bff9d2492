package com.altarel.util;

/**
 * To be immutable...
 * 
 */
public final class FloatRange {

	public final float min;
	public final float max;
	public final float mid;

	public FloatRange(float min, float max) {
		if(min >= max) {
			throw new IllegalArgumentException("Range: Invalid range");
		}

		this.min = min;
		this.max = max;
		// The midpoint is the arithmetic mean: min 0, max 10 gives 5.
		this.mid = min + ((max - min) / 2);
	}

	/**
	 * The third argument becomes mid and may lie anywhere in [min, max]. When it equals min or
	 * max, one half has zero width and dividing by it yields NaN or infinity.
	 */
	public FloatRange(float min, float max, float mid) {
		if(min >= max || mid < min || mid > max) {
			throw new IllegalArgumentException("Range: Invalid range");
		}

		this.min = min;
		this.max = max;
		this.mid = mid;
	}

	public float getMid() {
		return mid;
	}
	
	// Maps a value of this range to newRange, the lower half [min, mid] onto the lower
	// half of newRange and the upper half [mid, max] onto its upper half
	public float remap(float val, FloatRange newRange) {
		// Example: this range is 0..10 with mid 2 and newRange is 0..100 with mid 50; val 1 gives
		// 0.25 and then 25, and val 6 gives 0.75 and then 75. Values outside the range extrapolate
		// linearly.
		float norm = toNormalized(val);// [0, 0.5) in the lower half, [0.5, 1] in the upper half
		return newRange.fromNormalized(norm);
	}
	
	float fromNormalized(float val) {// val in [0, 1] 
		float from;
		float to;
		float t;
		
		if(val <= 0.5f) {
			from = min;
			to = mid;
			t = val / 0.5f;
		}
		else {
			from = mid;
			to = max;
			t = (val - 0.5f) / 0.5f;
		}
		return from + ((to - from) * t);
	}
	
	float toNormalized(float val) {// val is in this range
		float norm;
		if(val < mid) {
			norm = (val - min) / (mid - min);
			norm *= 0.5f; // bottom half
		}
		else {
			norm = (val - mid) / (max - mid);
			norm = (norm * 0.5f) + 0.5f;// top half
		}
		
		return norm;
	}
}
