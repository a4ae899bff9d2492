package app.curation;

import android.graphics.Bitmap;

/**
 * Sharpness of a photo: the score of its sharpest grid tile, so a sharp subject on a soft
 * background still counts as sharp. The score is normalized (about 0 for an average photo).
 */
public class FrameScorer extends BitmapSharpnessAnalyzer {

	// every second pixel of a tile is sampled for the strongest gradient
	private static final int SAMPLE_STEP = 2;

	private Float cachedRatio;

	public FrameScorer(Bitmap b) {
		super(b, SAMPLE_STEP);
	}

	@Override
	public float getRatio() {
		if (cachedRatio == null) {
			float best = -Float.MAX_VALUE;
			for (float score : sampleGrid()) {
				best = Math.max(best, score);
			}
			cachedRatio = best;
		}
		return cachedRatio;
	}
}
