package com.altarel.realtimes.photoutils;

/**
 * Auto adjust transformation information of a photo: whether it needs adjusting, and the levels
 * that the adjustment maps to black and white (0..255) with the gamma it applies in between.
 */
public final class AutoAdjustInfo {
	public final boolean needsAdjustment;
	public final float blackLevel;
	public final float whiteLevel;
	public final float gamma;

	public AutoAdjustInfo(boolean needsAdjustment, float blackLevel, float whiteLevel, float gamma) {
		this.needsAdjustment = needsAdjustment;
		this.blackLevel = blackLevel;
		this.whiteLevel = whiteLevel;
		this.gamma = gamma;
	}
}
