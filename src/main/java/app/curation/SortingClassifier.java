package app.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Splits photos into kept and low-scored ones, each sorted by score.
 **/
public class SortingClassifier implements ItemPartitioner
{
	protected Comparator<MediaItem> dateComparator = new Comparator<MediaItem>()
	{
		@Override
		public int compare(MediaItem lhs, MediaItem rhs)
		{
			return lhs.getReleaseDate().compareTo(rhs.getReleaseDate());
		}
	};

	protected Comparator<MediaItem> scoreComparator = new Comparator<MediaItem>()
	{
		@Override
		public int compare(MediaItem lhs, MediaItem rhs)
		{
			// Arguments are swapped so higher scores sort first.
			return Double.compare(score(rhs), score(lhs));           // note order for specifying descending
		}

		private double score(MediaItem item)
		{
			double score = (double) item.getVivacity();
			double faces = (double) item.getFaces();

			score += faces;

			// Above 0.4 the face score counts 2.5 times plus 0.3; e.g. quality 0.2, faces 0.6
			// gives 0.2+0.6+1.2=2.0.
			if (faces > 0.4)
				score += 1.5 * faces + 0.3;

			return score;
		}
	};

	/**
	 * Gets the highlights from all the assets.
	 * Precondition: assets is sorted by their date.
	 *
	 * @param assets - all assets worth considering
	 * @return highlights
	 */
	protected List<MediaItem> getHighlights(List<MediaItem> assets)
	{
		return new ArrayList<>();
	}

	/**
	 * Splits the assets into the kept ones, the low-scored ones and the highlights.
	 *
	 * @param assets - assets to classify
	 * @return the partition
	 */
	@Override
	public Partition partition(List<MediaItem> assets)
	{
		// getHighlights requires date order, so this sort must come before it and before removal
		// reorders anything.
		Collections.sort(assets, dateComparator);
		List<MediaItem> highlights = getHighlights(assets);
		// Mutates assets in place; afterwards assets holds only the kept items.
		List<MediaItem> lowScored = removeLowScored(assets);

		Collections.sort(assets, scoreComparator);
		Collections.sort(lowScored, scoreComparator);

		return new Partition(assets, lowScored, highlights);
	}

	/**
	 * Removes the assets with sub-threshold score and returns them.
	 *
	 * @param assets - all assets worth considering
	 * @return the removed assets
	 */
	protected List<MediaItem> removeLowScored(List<MediaItem> assets)
	{
		List<MediaItem> removed = new ArrayList<>();
		Iterator<MediaItem> iterator = assets.iterator();
		while (iterator.hasNext())
		{
			MediaItem asset = iterator.next();
			if (!isLowScored(asset)) continue;

			removed.add(asset);
			// Removing through the iterator avoids a ConcurrentModificationException.
			iterator.remove();
		}
		return removed;
	}

	/** Score threshold below which an item counts as low scored; it depends on the curation version
	 * or, when that is missing, on the item's device type.
	 */
	private float getThreshold(MediaItem item)
	{
		if (item.getCurationVersion() != null)
		{
			// Curation versions ending in "s" get the stricter threshold -0.383; all others -0.7.
			return item.getCurationVersion().endsWith("s") ? -.383f : -.7f;
		}

		int deviceTypeMask = item.getDeviceTypeMask();

		return (deviceTypeMask & 8) != 0 ? -.383f : -.7f;
	}

	private boolean isLowScored(MediaItem asset)
	{
		final float coreScore = asset.getSharpness();
		// a face score above 0.5 adds itself plus a bonus of 0.5
		float additionalScore = asset.getFaces() > 0.5f ?
				asset.getFaces() + 0.5f :
				0.0f;
		// For example core -0.5 with face 0.6 gives 0.6, above either threshold; with face 0.5 it
		// stays -0.5.
		final float score = coreScore + additionalScore;
		return score < getThreshold(asset);
	}
}
