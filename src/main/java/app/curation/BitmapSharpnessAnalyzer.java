/*
 * Scores how sharp a bitmap is from a copy of its ARGB pixels. sampleGrid splits the central
 * two-thirds of the image into 12 tiles and calls computeScore on each tile. computeScore samples
 * every step-th pixel and uses gradientAt to find the strongest jump to a neighbor. It divides
 * that jump by the color spread around the same point, taken from localColorRange, then shifts and
 * scales the result in normalizeScore. Every read goes through the pixels array, which the
 * constructor fills once.
 */
package app.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.internal.IntMinMax;

public abstract class BitmapSharpnessAnalyzer implements RatioSource {
	private int width;
	private int height;
	private int step;
	/**
	 * Row-major copy of the bitmap, indexed as y * width + x; written only by the constructor and
	 * read by every scoring method.
	 */
	private int[] pixels;
	/**
	 * Added to the local color range in computeScore's divisor and also raises its scale factor;
	 * the two-argument constructor passes 57.
	 */
	private float baseLevel;

	public BitmapSharpnessAnalyzer(Bitmap b, int step) {
		this(b, step, 57.0f);
	}

	/**
	 * Tile bounds are half-open, [x1, x2) by [y1, y2). step must be positive or the loops never
	 * advance. If no sampled pixel beats 0, mx and my stay at the origin and the local range is
	 * measured there.
	 */
	private float computeScore(int x1, int x2, int y1, int y2) {
		int maxDiff = 0;
		int mx = 0;
		int my = 0;
		// just sample the interior a bit
		for (int x = x1; x < x2; x += step) {
			for (int y = y1; y < y2; y += step) {
				int diff = gradientAt(x, y);
				if (diff > maxDiff) {
					maxDiff = diff;
					mx = x;
					my = y;
				}
			}
		}

		// normalize the diff score by the local color range
		int localDiff = localColorRange(mx, my);
		// For example, with baseLevel 57: scale = 57/255 + 1 ≈ 1.224. maxDiff 100 with localDiff 43
		// gives 100/100 * 1.224 ≈ 1.22 before normalization.
		double scale = baseLevel / 255f + 1.0d;
		// Dividing the int maxDiff by the float sum gives floating division, and a positive
		// baseLevel keeps the divisor above zero even where localDiff is 0.
		float normMax = (float) (maxDiff / (baseLevel + localDiff) * scale);
		return normalizeScore(normMax);
	}

	protected float[] sampleGrid() {
		final int TILES_MN = 12;
		// TODO support arbitrary N
		float[] scores = new float[TILES_MN];

		int M = 4;
		int N = 3;
		if (width > height) { // flip
			M = 3;
			N = 4;
		}
		// Tiles span from one sixth to five sixths of each side. For example, height 600 with M 4
		// gives y1 100 and rows 2*600/12 = 100 high, covering 100 to 500; integer division can
		// leave the last edge a few pixels short.
		int y1 = height / 6;
		int y2 = y1 + ((2 * height) / (3 * M));
		for (int i = 0; i < M; ++i) {
			int x1 = width / 6;
			int x2 = x1 + ((2 * width) / (3 * N));
			for (int j = 0; j < N; ++j) {
				// Scores are stored row by row, N per row, and M * N is 12 in both orientations,
				// so the array fills exactly.
				scores[i * N + j] = computeScore(x1, x2, y1, y2);
				x1 = x2;
				x2 += (2 * width) / (3 * N);
			}
			y1 = y2;
			y2 += (2 * height) / (3 * M);
		}
		return scores;
	}

	public BitmapSharpnessAnalyzer(Bitmap b, int step, float baseLevel) {
		this.width = b.getWidth();
		this.height = b.getHeight();
		this.step = step;
		this.pixels = new int[width * height];
		this.baseLevel = baseLevel;
		b.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Return the largest color difference between the pixel at x, y
	 * and its 4 connected neighbors
	 */
	private int gradientAt(int x, int y) {

		// compute the largest pixel delta across the 4 connected neighbors

		int dright = 0;
		int ddown = 0;
		int dleft = 0;
		int dup = 0;

		// Neighbors outside the bitmap are not compared and count as 0, so edge pixels use only
		// their in-bounds sides.
		if ((x + 1) < width) {
			dright = colorDifference(x, y, x + 1, y);
		}
		if ((y + 1) < height) {
			ddown = colorDifference(x, y, x, y + 1);
		}
		if ((x - 1) >= 0) {
			dleft = colorDifference(x, y, x - 1, y);
		}
		if ((y - 1) >= 0) {
			dup = colorDifference(x, y, x, y - 1);
		}
		return IntMinMax.max(dright, ddown, dleft, dup);
	}

	/**
	 * The window runs from x-4 to x+3 and from y-4 to y+3, skipping out-of-bounds pixels and the
	 * center. The result is the widest per-channel spread, from 0 to 255.
	 */
	private int localColorRange(int x, int y) {
		// find the min/max/distance of the nearby pixels
		int rmax = 0;
		int gmax = 0;
		int bmax = 0;
		int rmin = Integer.MAX_VALUE;
		int gmin = Integer.MAX_VALUE;
		int bmin = Integer.MAX_VALUE;

		int x1 = x - 4;
		int x2 = x + 4;
		int y1 = y - 4;
		int y2 = y + 4;

		for (int i = x1; i < x2; i++) {
			for (int j = y1; j < y2; j++) {
				if (i < 0 || i >= width || j < 0 || j >= height) 
					continue;
				if (i == x && j == y)
					continue;

				int p = pixels[j * width + i];
				int r = (p >> 16) & 0x0000ff;
				int g = (p >> 8)  & 0x0000ff;
				int b = (p >> 0)  & 0x0000ff;
				if (r < rmin)
					rmin = r;
				if (r > rmax)
					rmax = r;
				if (g < gmin)
					gmin = g;
				if (g > gmax)
					gmax = g;
				if (b < bmin)
					bmin = b;
				if (b > bmax)
					bmax = b;
			}
		}
		return IntMinMax.max(rmax - rmin, gmax - gmin, bmax - bmin);
	}

	/**
	 * The largest absolute difference among red, green and blue, from 0 to 255; the alpha byte is
	 * never read.
	 */
	private int colorDifference(int x1, int y1, int x2, int y2) {
		int p1 = pixels[y1 * width + x1];
		int p2 = pixels[y2 * width + x2];
		int r1 = (p1 >> 16) & 0x0000ff;
		int g1 = (p1 >> 8)  & 0x0000ff;
		int b1 = (p1 >> 0)  & 0x0000ff;
		int r2 = (p2 >> 16) & 0x0000ff;
		int g2 = (p2 >> 8)  & 0x0000ff;
		int b2 = (p2 >> 0)  & 0x0000ff;
		return IntMinMax.max(Math.abs(r2 - r1), Math.abs(g2 - g1), Math.abs(b2 - b1));
	}

	// should be approx. mean/std
	private float normalizeScore(float score) {
		// A raw 1.22 becomes (1.22 - 0.730) / 0.157 ≈ 3.12; LocalPhotoAnalysis.computeRawScore
		// applies the inverse of this mapping.
		float local = (score - 0.730f);
		local /= 0.157f;
		return local;
	}
}
