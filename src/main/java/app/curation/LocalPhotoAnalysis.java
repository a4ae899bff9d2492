/*
 * Exposes precomputed photo features through TrackInfo. getFaces treats each entry of
 * probabilities as an independent chance of a face and returns the chance that at least one is
 * present. getVivacity undoes the sharpness normalization of BitmapSharpnessAnalyzer, multiplies
 * by weight and standardizes the product.
 */
package app.curation;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements TrackInfo {

	private float sharpness;
	private float weight;
	private Signature signature;
	private float[] probabilities;

	public LocalPhotoAnalysis(float sharpness, float weight, Signature signature, float[] probabilities) {
		this.sharpness = sharpness;
		this.weight = weight;
		this.signature = signature;
		this.probabilities = probabilities;
	}

	private float computeRawScore() {
		// (sharpness * 0.157 + 0.730) is the inverse of BitmapSharpnessAnalyzer.normalizeScore,
		// which restores the raw ratio before weighting.
		return (sharpness * 0.157f + 0.730f) * weight;
	}

	@Override
	public String getVersion() {
		return "1c";
	}

	@Override
	public float getSharpness() {
		return sharpness;
	}

	@Override
	public Signature getSignature() {
		return signature;
	}

	@Override
	public float getFaces() {
		// For example, {0.5, 0.4} gives a product of 0.5 * 0.6 = 0.3 and a result of 0.7; a null
		// or empty array gives 0.
		float product = 1.0f;
		if (probabilities != null) {
			for (float f : probabilities) {
				product *= (1.0f - f);
			}
		}
		return 1.0f - product;
	}

	@Override
	public float getVivacity() {

		float raw = computeRawScore();
		
		float mean = 15.829f;
		float stddev = 9.119f;
		// A raw score of 15.829 maps to 0, and 25 maps to (25 - 15.829) / 9.119 ≈ 1.006.
		float norm = normalize(raw, mean, stddev);
		return norm;
	}
	
	@Override
	public boolean hasFaces() {
		return getFaces() > 0.5;
	}

	@Override
	public String toString() {
		return "LocalPhotoAnalysis [sharpness=" + sharpness + ", total="
				+ (sharpness * weight) + "]";
	}
	
	private float normalize(float x, float mean, float stddev) {
		return (x - mean) / stddev;
	}
}
