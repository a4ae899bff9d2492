/*
 * A curation filter that drops photos whose shorter side is below minSize or whose long-to-short
 * side ratio exceeds maxRatio. Sizes come from the item, or from decoding only the bounds of a
 * local file when both are zero. Unknown sizes and errors keep the item. removeIfCurated records
 * each dropped item and removes it through the caller's iterator.
 */
package app.curation;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.util.Iterator;
import java.util.List;

/**
 * This curation filter removes photos if they are too small, or too elongate.
 */
public class SizeAspectClassifier extends CurationFilter {

	private int minSize;
	private float maxRatio;

	public SizeAspectClassifier(int minSize, float maxRatio) {
		this.minSize = minSize;
		this.maxRatio = maxRatio;
	}

	@Override
	protected void removeIfCurated(List<MediaItem> removedItems, Iterator<MediaItem> iterator, MediaItem item, CurationInfo curationInfo) {
		if (shouldRemove(item, curationInfo)) {
			RtLogger.debug("RT-PhotoBook", "Removed item " + item.getAssetUri() + " - width=" + item.getWidth() + ", height : " + item.getHeight());
			removedItems.add(item);
			// Removes through the iterator so the caller's walk over the list stays valid.
			iterator.remove();
		}
	}

	@Override
	public boolean shouldRemove(MediaItem item, CurationInfo curationInfo) {
		try {
			int mediaWidth;
			int mediaHeight;
			if (item.getWidth() == 0 && item.getHeight() == 0) {
				Point pixelSize = decodePixelSize(item);
				// Sides are sorted so orientation does not matter. For example, 1000x4000 and
				// 4000x1000 both give a shorter side of 1000 and a ratio of 4, which is removed
				// when maxRatio is 3.
				mediaWidth = Math.min(pixelSize.x, pixelSize.y);
				mediaHeight = Math.max(pixelSize.x, pixelSize.y);
			} else {
				mediaWidth = Math.min(item.getWidth(), item.getHeight());
				mediaHeight = Math.max(item.getWidth(), item.getHeight());
			}
			// Items whose size is unknown are kept
			if (mediaWidth == 0 && mediaHeight == 0) {
				// A size of 0x0, including any non-file URI, means the size is unknown.
				return false;
			}
			// With minSize 500, a 400x1200 photo goes because 400 < 500. An item with only one
			// zero side is removed before the division happens.
			if (mediaWidth == 0 || (mediaWidth < minSize || (float) mediaHeight / mediaWidth > maxRatio)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			RtLogger.error("RT-PhotoBook", "Error detecting photo size - ignoring photo. Error: " + e.getMessage());
			// Any failure, such as an unreadable file, keeps the item.
			return false;
		}
	}

	private Point decodePixelSize(MediaItem item) {
		String filepath = item.getAssetUri().getPath();
		// Only file URIs are decoded. Other schemes give 0x0, which shouldRemove treats as
		// unknown.
		if ("file".equals(item.getAssetUri().getScheme())) {
			BitmapFactory.Options optionsWithSize = new BitmapFactory.Options();
			optionsWithSize.inJustDecodeBounds = true;
			// inJustDecodeBounds makes BitmapFactory fill in outWidth and outHeight without
			// allocating pixels.
			BitmapFactory.decodeFile(filepath, optionsWithSize);
			return new Point(optionsWithSize.outWidth, optionsWithSize.outHeight);
		} else {
			return new Point(0, 0);
		}
	}

	@Override
	public String getName() {
		return "SizeARClassifier";
	}

}
