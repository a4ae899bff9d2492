/*
 * Story is a media item group that keeps a scene count and a significant date as media properties.
 * It also classifies its group subtype as saved, suggested or ad hoc.
 */
package com.altarel.IMP.medialibrary;

import java.util.Date;
import java.util.List;

public class Story extends MediaItemGroup
{	
    
	/**
	 * Each subtype is a single bit, so subtypes can be combined and tested with masks.
	 */
	public static final int SUBTYPE_SUGGESTED_0 =     0x0002;
	public static final int SUBTYPE_SUGGESTED_1 =     0x0004;
	public static final int SUBTYPE_SUGGESTED_2 =     0x0008;
	
	// Union of all suggested subtypes
	public static final int SUBTYPE_MASK_SUGGESTED =  0x002e;
	
	
	/**
	 * This bit is declared after the mask but is still part of SUBTYPE_MASK_SUGGESTED.
	 */
	public static final int SUBTYPE_SUGGESTED_3 =     0x0020;
	
	public static final int SUBTYPE_ADHOC =           0x0010;
	public static final int SUBTYPE_SAVED =           0x0040;
	
	
	public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 1L);
	public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);
	
	public Story (long objectId,
	         boolean isFault,
	         PropertyMap values,
	         PropertySet prefetchedProperties)
	{
		super(objectId, isFault, values, prefetchedProperties);
	}
	
	public Story(List<MediaItem> items, PropertyMap visibleProperties,
          boolean copyMetaData)
	{
		super(items, visibleProperties, copyMetaData);
	}
	
	public final int getSceneCount()
	{
		// When no scene count is stored, the property reads as null and the group's item count is
		// used instead.
		Integer value = (Integer) getValueForProperty(PROPERTY_SCENE_COUNT);
		return value == null ? getCount() : value.intValue();
	}
	
	public final void setSceneCount(int count)
	{
		setValueForIntProperty(PROPERTY_SCENE_COUNT, count);
	}
	
	@Override
	public boolean isSavedStory()
	{
		// This is an exact match: a subtype of 0x0050 (ad hoc plus saved) is not saved here,
		// though isAdHocStory finds its 0x0010 bit.
		return getGroupSubtype() == SUBTYPE_SAVED;
	}
	
	@Override
	public boolean isSuggestedStory()
	{
		// Every subtype other than exactly SUBTYPE_SAVED counts as suggested, including ad hoc and
		// combined values.
		return (getGroupSubtype() != SUBTYPE_SAVED);
	}
	
	public boolean isAdHocStory()
	{
		return (getGroupSubtype() & SUBTYPE_ADHOC) != 0;
	}
	
	public Date getSignificantDate()
	{
		return getValueForDateProperty(PROPERTY_SIGNIFICANT_DATE);
	}
	
	public void setSignificantDate(Date value)
	{
		setValueForDateProperty(PROPERTY_SIGNIFICANT_DATE, value);
	}

	@Override
	public boolean isStory()
	{
		return true;
	}

	public String getPresentationTitle() 
	{	
		return getTitle();
	}

	public String getPresentationDescription() 
	{
		return "";
	}

}
