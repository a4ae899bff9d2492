/*
 * Scores how colourful a bitmap is by sampling a grid of about 11 by 11 points over its central
 * area, measuring each point's spread between its strongest and weakest colour channel, and
 * averaging the top third of those values. The score is computed on the first getContrast call and
 * cached in a nullable Float, so later pixel changes are not reflected.
 */
package app.curation;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static com.altarel.realtimes.internal.IntMinMax.max;
import static com.altarel.realtimes.internal.IntMinMax.min;

public class BitmapContrastScorer
{
	private Bitmap bitmap;
	private Float cachedScore;

	public BitmapContrastScorer(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public float getContrast()
	{
		if (cachedScore == null)
		{
			// Each axis covers its middle three fifths in about ten steps. For a height of 100,
			// minY is 20, maxY is 81 and stepY is 6, giving rows 20, 26 … 80, which is 11 rows.
			// The step is at least 1 so tiny bitmaps still advance.
			int minY = bitmap.getHeight() / 5;
			int maxY = 1 + (bitmap.getHeight() * 4 / 5);
			int stepY = Math.max((maxY - minY) / 10, 1);
			int minX = bitmap.getWidth() / 5;
			int maxX = 1 + (bitmap.getWidth() * 4 / 5);
			int stepX = Math.max((maxX - minX) / 10, 1);
			cachedScore = averageTopContrast(minY, maxY, stepY, minX, maxX, stepX);
		}

		return cachedScore;
	}

	private float averageTopContrast(int minY, int maxY, int stepY, int minX, int maxX, int stepX)
	{
		final int takeTopNElements = 3;
		List<Double> xSampleList = new ArrayList<>();

		for (; minY < maxY; minY += stepY)
		{
			for (int minX2 = minX; minX2 < maxX; minX2 += stepX)
			{
				double pixelContrast = pixelContrast(minX2, minY);
				xSampleList.add(pixelContrast);
			}
		}

		double sum = 0;
		// The sum of the largest third, rounded down, is divided by the full sample count. With
		// 121 samples, the 40 largest are summed and the sum is divided by 121.
		int elementsToTake = xSampleList.size() / takeTopNElements;

		Collections.sort(xSampleList, Collections.reverseOrder());

		Iterator<Double> iterator = xSampleList.iterator();

		for (int i = 0; i < elementsToTake; i++)
		{
			double next = iterator.next();
			sum += next;
		}

		return (float) sum / xSampleList.size();
	}

	/**
	 * Returns a numeric measure of contrast for a single pixel.
	 * @param x pixel x-value
	 * @param y pixel y-value
	 * @return max(R,G,B) - min(R,G,B)
	 */
	private double pixelContrast(int x, int y)
	{
		int pixel = bitmap.getPixel(x, y);
		// Shift binds tighter than &, so this is (pixel >> 16) & 0xFF, the red byte of the ARGB
		// colour; alpha is never read.
		int r = pixel >> 16 & 0xFF;
		int g = pixel >> 8 & 0xFF;
		int b = pixel & 0xFF;

		return (double) max(r, g, b) - min(r, g, b);
	}
}
