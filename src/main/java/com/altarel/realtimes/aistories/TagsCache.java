/*
 * Memoizes tags per media identifier for one story and caps how many fetches reach the provider.
 * getTags returns the stored list or fetches it. getHashMapCache builds a lowercase name index
 * over that list for lookups.
 */
package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TagsCache
{
	private static final String TAG = TagsCache.class.getSimpleName();

	private final TagsProvider provider;
	private final HashMap<String, List<Tag>> tagsByItem;
	private final HashMap<String, HashMap<String, Tag>> tagMapsByItem;
	/**
	 * Goes down by one on each uncached getTags call and can fall below zero.
	 */
	private int remainingFetches;
	
	public TagsCache(TagsProvider provider, int maxTaggingRequests)
	{
		this.provider = provider;
		this.remainingFetches = maxTaggingRequests;
		tagsByItem = new HashMap<>();
		tagMapsByItem = new HashMap<>();
	}
	
	public HashMap<String, Tag> getHashMapCache(MediaItem item)
	{
		if (tagMapsByItem.containsKey(item.getIdentifier())) {
			return tagMapsByItem.get(item.getIdentifier());
		}
		
		List<Tag> tags = getTags(item);
		HashMap<String, Tag> tagMap = new HashMap<>();
		for (Tag tag : tags) {
			// If two tags differ only in case, the later one replaces the earlier.
			tagMap.put(tag.name.toLowerCase(Locale.ENGLISH), tag);
		}
		tagMapsByItem.put(item.getIdentifier(), tagMap);
		return tagMap;
	}
    
	public List<Tag> getTags(MediaItem item)
	{
		if (tagsByItem.containsKey(item.getIdentifier())) {
			return tagsByItem.get(item.getIdentifier());
		}
		
		List<Tag> tags;
		// Post-decrement: with a limit of 3, the first three uncached items are fetched and later
		// ones get an empty list. That empty list is stored, so those items are not retried.
		if (remainingFetches-- > 0) {
			tags = provider.getTags(item);
		}
		else {
			RtLogger.debug(TAG,  "Max tagged image limit reached for this story. Tags not fetched from TagsProvider");
			tags = new ArrayList<>();
		}
		tagsByItem.put(item.getIdentifier(), tags);
		
		return tags;
	}
	

}
