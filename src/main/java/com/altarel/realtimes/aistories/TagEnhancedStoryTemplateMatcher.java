/*
 * Decides whether a list of photos fits a template by date window and tag scores. matches first
 * rejects stories outside the template's dates. scoreItems then scores the first ten items: one
 * point for each item with any important tag, plus up to two points per item from optional tags.
 * The totals are compared with thresholds that scale with the item count. Tag lookups go through
 * the shared TagsCache, so each item's tags are fetched at most once.
 */
package com.altarel.realtimes.aistories;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.realtimes.MediaItem;
import com.altarel.util.RtLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TagEnhancedStoryTemplateMatcher
{
    public static int MAX_TAGGED_ITEMS_COUNT = 10;
    public static int INITIAL_SCORE_COUNT = 4;
    public static float MIN_CONFIDENCE = 75.0f;		// only tags with confidence above this will count
    public static String TAG = "EnhancedStory";

    private final TagsCache tagsCache;
    /**
     * When true, a tag counts whenever it is present, whatever its confidence.
     */
    private final boolean ignoreConfidence;
    
    public TagEnhancedStoryTemplateMatcher(TagsCache tagsCache, boolean ignoreConfidence)
    {
    	this.tagsCache = tagsCache;
    	this.ignoreConfidence = ignoreConfidence;
    }

    private boolean isWithinDates(TagsEnhancedStoryTemplate template, Date startDate, Date endDate)
    {
        // The comparisons are strict: a story that starts exactly at the template's start, or ends
        // exactly at its end, does not match.
        return startDate.after(template.getStartDate()) && endDate.before(template.getEndDate());
    }

 

    private float scoreImportantTags(int maxItems, List<MediaItem> items, List<String> tagNames)
    {
        // only the first maxItems items are scored
        int count = Math.min(maxItems, items.size());
        float score = 0.0f;
        
        for (int x = 0; x < count; x++) {
            MediaItem item = items.get(x);
            try {
           		int tagCount = countMatchingTags(item, tagNames);
            	if (tagCount > 0) {
            		// An item adds one point however many important tags it has.
            		score += 1.0f;
            	}
            }
            catch (Exception exc) {
                // An item that throws is logged and adds nothing, and scoring goes on with the
                // rest.
                RtLogger.error(TAG, "Error getting tag " + exc);
            }
        }
        
        return score;
    }
    
    public int countMatchingTags(MediaItem item, List<String> tagNames)
    {
    	int count = 0;
    	HashMap<String, Tag> hashCache = tagsCache.getHashMapCache(item);

    	for (String tagName : tagNames) {
    		// Names are lowercased with the same English locale the cache uses for its keys, so
    		// case does not matter; a name listed twice counts twice.
    		Tag tag = hashCache.get(tagName.toLowerCase(Locale.ENGLISH));
    		if (tag != null && (ignoreConfidence || tag.confidence > TagEnhancedStoryTemplateMatcher.MIN_CONFIDENCE)) {
    			count += 1;
    		}
    	}
    	
    	return count;
    }
    
    public boolean matches(TagsEnhancedStoryTemplate template, List<MediaItem> items, Date startDate, Date endDate)
    {
        if (!isWithinDates(template, startDate, endDate)) {
            return false;
        }

        RtLogger.debug(TAG, "story date matches template " + template.getTemplateName());

        TagScores scores = scoreItems(items, template);

        int count = Math.min(TagEnhancedStoryTemplateMatcher.MAX_TAGGED_ITEMS_COUNT, items.size());
        // Integer division: 10 items need an important score of 2 and a total of 5.0, while 3
        // items give 3/4 = 0, raised to 1, and need a total of 1.5.
        float minImportantScore = Math.max(1, count / 4);
        return scores.totalScore >= count * 0.5f && scores.importantScore >= minImportantScore;
    }
    
    TagScores scoreItems(List<MediaItem> items, TagsEnhancedStoryTemplate template)
    {
        // here's the scoring process:
        // 1. Only the first MAX_TAGGED_ITEMS_COUNT items of the list are scored.
        // 2. An item adds to the important score if any important tag matches.
        // 3. An item adds to the optional score for each matching optional tag, up to a limit.

        float importantScore = scoreImportantTags(TagEnhancedStoryTemplateMatcher.MAX_TAGGED_ITEMS_COUNT, items, template.getImportantTags());
        float optionalScore = scoreOptionalTags(TagEnhancedStoryTemplateMatcher.MAX_TAGGED_ITEMS_COUNT, items, template.getOptionalTags());
        return new TagScores(importantScore, optionalScore);
    }
    
    private float scoreOptionalTags(int maxItems, List<MediaItem> items, List<String> tagNames)
    {
        // only the first maxItems items are scored
        int count = Math.min(maxItems, items.size());
        float score = 0.0f;

        for (int x = 0; x < count; x++) {
            MediaItem item = items.get(x);
            try {
        		int tagCount = countMatchingTags(item, tagNames);
                // Each matching optional tag adds 0.4, capped at 2.0 per item: 3 tags add 1.2, and
                // 5 or more add 2.0.
                score += Math.min(2.0f, tagCount * 0.4f);
            }
            catch (Exception exc) {
                RtLogger.error(TAG, "Error getting tag " + exc);
            }
        }
        
        return score;
    }
}
