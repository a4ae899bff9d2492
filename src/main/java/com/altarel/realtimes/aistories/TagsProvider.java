package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * The application's tagging service, registered with
 * {@link com.altarel.realtimes.RealTimesSDK#initTaggingProvider(TagsProvider)}; tag enhanced stories
 * are built from its tags.
 */
public interface TagsProvider
{
	/**
	 * True when the tagging service can be asked now.
	 */
	boolean isTaggingAvailable();

	/**
	 * The most items of one story that may be sent to the tagging service.
	 */
	int getMaxTaggingServiceRequestsPerStory();

	/**
	 * Returns the tags of the given photo, an empty list when it has none.
	 */
	List<Tag> getTags(MediaItem item);
}
