/*
 * Flags photos whose tags suggest a document or printed material rather than a scene, so
 * EnhancedStoryBuilder can drop them. Photos with curation info and a faces score above 0.2 are
 * kept. Otherwise each tag is counted as document, commercial or other.
 */
package com.altarel.realtimes.aistories;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UndesirablePhotoFilter
{
	private final TagsCache tagsCache;

    private final List<String> documentWords = Arrays.asList("text", "paper", "page", "document", "license", "whiteboard", "white board");
	
    private final List<String> commercialWords = Arrays.asList("advertisement", "banner", "book", "box", "brochure", "business card", "calligraphy", "diary","flyer",
    										       			"furniture", "handwriting", "label", "menu", "plot", "poster", "ticket", "word");
	
	public UndesirablePhotoFilter(TagsCache tagsCache)
	{
		this.tagsCache = tagsCache;
	}
	
	public boolean isUndesirable(MediaItem item)
	{
		CurationInfo curationInfo = item.getCurationInfo();
		// Returns before any tag lookup, so these photos use up no fetch.
		if (curationInfo != null && curationInfo.getFacesScore() > 0.2) {
			return false;
		}
		
		int documentCount = 0;
		int commercialCount = 0;
		int otherCount = 0;

		for (Tag tag : tagsCache.getTags(item)) {
            String tagName = tag.name.toLowerCase(Locale.ENGLISH);
            if (documentWords.contains(tagName)) {
            	documentCount += 1;
            }
            else if (commercialWords.contains(tagName)) {
            	commercialCount += 1;
            }
            else {
            	otherCount += 1;
            }
        }
		
		// A photo with no tags has a documentCount of 0 and is kept.
		if (documentCount > 0 && otherCount == 0) {
			return true;	// pic is just a document
		}
		else if (documentCount > 0 && documentCount + commercialCount >= 4 && otherCount <= 2) {	// tags are almost always paper/text, assume if paper and commercial is there then filter
			return true;
		}
		
		return false;
	}
}
