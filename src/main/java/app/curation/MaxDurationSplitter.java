package app.curation;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A MediaItem mapper which produces a single range from the start of the item, capped at a maximum length
 */
public class MaxDurationSplitter implements MediaItemMapper {

	private long maxDuration;

	public MaxDurationSplitter(long maxDuration) {
		this.maxDuration = maxDuration;
	}

	@Override
	public List<ScoredTimeRange> mapItem(MediaItem item) {
		List<ScoredTimeRange> scoredTimeRanges = new ArrayList<ScoredTimeRange>();
		long duration = item.getDuration();
		long date = item.getCreationDate().getTime();
		scoredTimeRanges.add(new ScoredTimeRange(item, 0, Math.min(duration, maxDuration), 1.0, date));
		return scoredTimeRanges;
	}

}
