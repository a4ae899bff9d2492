/*
 * Upgrades a Story into a tag-themed story when its hero photos fit one of the fixed templates.
 * The constructor keeps only the photo hero items and loads a title rotation map from a serialized
 * file. enhanceWithTags checks eligibility, sorts the photos by curation score, and tries each
 * template in order with one shared TagsCache and matcher, so tags fetched during matching are
 * reused later. On the first match it drops undesirable and unrelated photos, restores date order,
 * writes photos, title and template name back into the story, and saves the advanced title index.
 */
package com.altarel.realtimes.aistories;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.altarel.IMP.ui.application.AppSession;
import app.curation.PhotoCuration;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryTitles;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EnhancedStoryBuilder
{
	final static String LOG_TAG = EnhancedStoryBuilder.class.getSimpleName();
	
	private final Story story;
	private final List<MediaItem> heroPhotos;
	private final TagsProvider tagsProvider;
	private final int maxTaggingRequests;
	/**
	 * Maps a template name to the index of the title last used for it; it is non-null after the
	 * constructor because loading starts from an empty map.
	 */
	private HashMap<String, Integer> titleUsage;
	
	public EnhancedStoryBuilder(Story story)
	{
		this.story = story;
		tagsProvider = TagsProviderServiceLocator.getTagsProvider();
		// Zero when no provider exists; canEnhanceStory refuses in that case anyway.
		maxTaggingRequests = tagsProvider != null ? tagsProvider.getMaxTaggingServiceRequestsPerStory() : 0;
		// A new list holding only PHOTO items, so sorting and removal here leave the story
		// untouched until applyTemplate writes it back.
		heroPhotos = keepPhotos(story.getHeroItems());
		getTitleUsageFile();
		loadTitleUsage();
	}
	
	/**
	 * Returns null if the session, the config or the context is missing, or if the lookup throws;
	 * load and save then skip file I/O.
	 */
	private File getTitleUsageFile()
	{
		try {
			AppSession session = AppSession.getInstance();
			AppConfig config = AppConfigProvider.getAppConfig();
			if (session != null && config != null) {
				Context context = session.getApplicationContext();
				if (context != null) {
					return config.getTemplateUsageFile(context);
				}
			}
		}
		catch (Exception exc) {
			RtLogger.error(LOG_TAG, "Error getting title usage file.");
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private void loadTitleUsage()
	{
		// Starting empty means a missing, unreadable or corrupt file makes every template begin at
		// its first title.
		titleUsage = new HashMap<String, Integer>();
		
		FileInputStream fileIn;
		try {
			File file = getTitleUsageFile();
			if (file != null && file.exists()) {
				fileIn = new FileInputStream(file);
				ObjectInputStream obin = new ObjectInputStream(fileIn);

				titleUsage = (HashMap<String, Integer>) obin.readObject();

				obin.close();
			}
		}
		catch (Exception exc) {
			RtLogger.error(LOG_TAG, "Error loading title usage");
		}
	}

	private void saveTitleUsage()
	{
		FileOutputStream fileOut;
		try {
			File file = getTitleUsageFile();
			if (file != null) {
				fileOut = new FileOutputStream(file);
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

				// Writes the whole map with Java serialization, replacing the file's previous
				// contents.
				objectOut.writeObject(titleUsage);

				objectOut.close();
			}
		}
		catch (Exception exc) {
			RtLogger.error(LOG_TAG, "Error saving title usage");
		}
	}
	
	public boolean canEnhanceStory()
	{

		if (tagsProvider == null || !tagsProvider.isTaggingAvailable()) {
			RtLogger.debug(LOG_TAG, "Tagging not available");
			return false;
		}
		else if (heroPhotos.size() < 5) {
			RtLogger.debug(LOG_TAG, "Not enough photos to enhance");
			return false;
		}
		else if (!allCurated(heroPhotos)) {
			RtLogger.debug(LOG_TAG, "Photos not curated. Returning standard story with random item selection");
			return false;
		}
		
		return true;
	}

	public boolean enhanceWithTags()
	{
		if (!canEnhanceStory()) {
			return false;
		}

		// Order matters here: the matcher scores only the first ten items, and
		// removeMatchingPhotos walks from the end of this order.
		Collections.sort(heroPhotos, PhotoCuration.BY_SCORE);

		TagsCache tagsCache = new TagsCache(tagsProvider, maxTaggingRequests);
		TagEnhancedStoryTemplateMatcher matcher = new TagEnhancedStoryTemplateMatcher(tagsCache, TagsProviderServiceLocator.getIgnoreConfidence());
		// The first matching template wins, so earlier entries take priority when date windows or
		// tags overlap.
		for (TagsEnhancedStoryTemplate template : StoryTemplates.getTemplates()) {
			if (matcher.matches(template, heroPhotos, story.getStartDate(), story.getEndDate())) {
				applyTemplate(tagsCache, matcher, template);
				return true;
			}
		}
		
		return false;
	}
    
	private boolean allCurated(List<MediaItem> items)
	{
		for (MediaItem item : items) {
			if (item.getCurationInfo() == null) {
				return false;
			}
		}
		
		return true;
	}

	private void applyTemplate(TagsCache tagsCache, TagEnhancedStoryTemplateMatcher matcher, TagsEnhancedStoryTemplate template)
	{
		// Undesirable photos are removed first with no lower limit, so the unrelated-photo cap is
		// computed from what remains.
		removeUndesirablePhotos(tagsCache);
		removeMatchingPhotos(template, matcher);
		Collections.sort(heroPhotos, PhotoCuration.BY_DATE); // put back in date order for display
		// Non-photo hero items were never in this list, so they drop out of the story's hero
		// items.
		story.setHeroItems(heroPhotos);
		updateTitle(template);
		story.setTemplateName(template.getTemplateName());
	}

	private void updateTitle(TagsEnhancedStoryTemplate template)
	{
		List<String> titles = template.getTitles();
		int nextTitleIndex = nextTitleIndex(template);
		String location = StoryTitles.getLocationTitle(story);
		String storyTitle = titles.get(nextTitleIndex);
		// The bare template title is stored apart from the display title, which may get a location
		// suffix, e.g. "Holly Jolly" becomes "Holly Jolly in Lakeside".
		story.setTemplateTitle(storyTitle);
		if (location != null && location.length() > 0) {
			storyTitle = String.format("%s in %s", storyTitle, location);
		}
		
		story.setTitle(storyTitle);
	}
	
	private int removeMatchingPhotos(TagsEnhancedStoryTemplate template, TagEnhancedStoryTemplateMatcher matcher)
	{
		// Caps removal at two and never goes below five photos: 8 photos allow 2, 6 allow 1, and 5
		// or fewer give zero or a negative cap, so the loop never runs.
		int maxRemove = Math.min(2, heroPhotos.size() - 5);
		int itemsRemoved = 0;
		// Walking backward keeps the indices of unvisited items valid after remove(i).
		for (int i = heroPhotos.size() - 1; i >= 0 && maxRemove > 0; i--) {
			MediaItem item = heroPhotos.get(i);
			if (isUnrelated(item, template, matcher)) {
				heroPhotos.remove(i);
				itemsRemoved += 1;
				maxRemove -= 1;
			}
		}
		
		if (itemsRemoved > 0) {
			RtLogger.debug(LOG_TAG, "Enhanced story - removed " + itemsRemoved + " photos.");
		}
		return itemsRemoved;
	}
	
	private static List<MediaItem> keepPhotos(List<MediaItem> items)
	{
		List<MediaItem> photos = new ArrayList<>();
		for (MediaItem item : items) {
			if (item.getMediaType() == MediaType.PHOTO) {
				photos.add(item);
			}

		}
		
		return photos;
	}
	
	private boolean isUnrelated(MediaItem item, TagsEnhancedStoryTemplate template, TagEnhancedStoryTemplateMatcher matcher)
	{
		int importantCount = matcher.countMatchingTags(item, template.getImportantTags());
		int optionalCount = matcher.countMatchingTags(item, template.getOptionalTags());
		// An item is unrelated when no important or optional tag passes the matcher's confidence
		// rule.
		return importantCount == 0 && optionalCount == 0;
	}

	private int removeUndesirablePhotos(TagsCache tagsCache)
	{
		int itemsRemoved = 0;
		UndesirablePhotoFilter photoFilter = new UndesirablePhotoFilter(tagsCache);
		// Filtering can fetch tags for photos the matcher never scored, using up the cache's
		// remaining requests.
		for (int i = heroPhotos.size() - 1; i >= 0; i--) {
			MediaItem item = heroPhotos.get(i);
			if (photoFilter.isUndesirable(item)) {
				heroPhotos.remove(i);
				itemsRemoved += 1;
			}
		}
		
		if (itemsRemoved > 0) {
			RtLogger.error(LOG_TAG, "Enhanced story - removed " + itemsRemoved + " undesirable photos.");
		}
		return itemsRemoved;
	}
	
	/**
	 * Rotates through a template's titles across stories: the first use gives 0, and later calls
	 * advance and wrap, e.g. four titles with a stored 3 give (3+1)%4 = 0. The index is saved at
	 * once, so the rotation survives restarts.
	 */
	private int nextTitleIndex(TagsEnhancedStoryTemplate template)
	{
		List<String> titles = template.getTitles();
		Integer index = titleUsage.get(template.getTemplateName());
		int nextIndex = 0;
		if (index != null) {
			nextIndex = (index + 1) % titles.size();
		}
		
		titleUsage.put(template.getTemplateName(), nextIndex);
		saveTitleUsage();
		
		return nextIndex;
	}
	
}
