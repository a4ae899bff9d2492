package app.curation;

import android.graphics.Bitmap;
import android.graphics.Rect;

import static java.lang.Math.max;
import static java.lang.Math.min;

public class BitmapUtils
{
	/**
	 * Crops the bitmap to the specified Rect.
	 */
	public static Bitmap cropToRect(Bitmap bitmap, Rect rect)
	{
		return cropRegion(bitmap, rect.left, rect.top, rect.width(), rect.height());
	}

	/**
	 * Crop helper that always returns a new instance.
	 *
	 * @see #cropRegion(Bitmap bitmap, int x, int y, int width, int height)
	 */
	private static Bitmap cropCopy(Bitmap bitmap, int x, int y, int width, int height)
	{
		Bitmap source = Bitmap.createBitmap(bitmap, x, y, width, height);

		// createBitmap can return the same image instead of a crop, so make a copy here.
		if (source == bitmap)
		{
			// The copy is mutable regardless of the source.
			source = bitmap.copy(bitmap.getConfig(), true);
		}
		return source;
	}

	/**
	 * Crops the bitmap to the specified region with the following constraints.<br>
	 * - x and y are clamped into the image, the region is cut to remove any overflow.<br>
	 * - a resulting crop always has 1, 1 or greater width and height.<br>
	 * - the result is always a new instance.
	 */
	public static Bitmap cropRegion(Bitmap bitmap, int x, int y, int width, int height)
	{
		// Clamping guarantees a valid region; e.g. x=500 on a 100-wide image becomes 99 with width
		// 1.
		x = max(min(x, bitmap.getWidth() - 1), 0); // x is in [0, w)
		y = max(min(y, bitmap.getHeight() - 1), 0); // y is in [0, h)
		width = max(min(width, bitmap.getWidth() - x), 1);
		height = max(min(height, bitmap.getHeight() - y), 1);
		return cropCopy(bitmap, x, y, width, height);
	}

	public static Bitmap scaleTo(Bitmap bitmap, int newWidth, int newHeight, boolean filter)
	{
		Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
		// note: in case the result is the same bitmap, explicitly create a new instance
		if (result == bitmap)
		{
			// The caller always receives a separate instance it may recycle.
			result = bitmap.copy(bitmap.getConfig(), true);
		}
		return result;
	}

	public static Bitmap scaleByFactor(Bitmap bitmap, float factor)
	{
		// Each side is at least 1 pixel, so tiny factors still give a valid bitmap.
		return scaleTo(bitmap, max((int)(bitmap.getWidth() * factor), 1), max((int)(bitmap.getHeight() * factor), 1), true);
	}

	public static Bitmap scaleToSquare(Bitmap bitmap, int sideLength)
	{
		return scaleToFit(bitmap, sideLength, sideLength);
	}

	public static Bitmap scaleToFit(Bitmap image, int maxWidth, int maxHeight)
	{
		int width = maxWidth;
		int height = maxHeight;
		float ratio = (float)image.getWidth() / (float)image.getHeight();
		// Check whether image has to be scaled to fit horizontally or vertically
		if (((float)maxWidth / (float)maxHeight) < ratio)
		{
			height = max((int)((float)maxWidth / ratio), 1);
		}
		else
		{
			width = max((int)((float)maxHeight * ratio), 1);
		}
		return scaleTo(image, width, height, true);
	}
}
