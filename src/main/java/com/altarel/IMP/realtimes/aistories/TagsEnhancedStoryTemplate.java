/*
 * Holds a story template: a name, lowercased important and optional tags, display titles and a
 * date window. The four-argument constructor spans the window from the epoch to Long.MAX_VALUE
 * milliseconds. The getters hand out the stored lists and dates directly.
 */
package com.altarel.IMP.realtimes.aistories;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TagsEnhancedStoryTemplate {
	private final String templateName;
	private final List<String> importantTags;
	private final List<String> optionalTags;
	private final List<String> titles;
	private final Date startDate;
	private final Date endDate;

	/**
	 * Builds a new list lowercased with Locale.ENGLISH, so the result does not vary with the
	 * device locale.
	 */
	private List<String> normalizeTags(List<String> tags) {
		List<String> list = new ArrayList<String>();
		for (String tag : tags) {
			list.add(tag.toLowerCase(Locale.ENGLISH));
		}
		return list;
	}

	public TagsEnhancedStoryTemplate(String title, List<String> importantTags, List<String> optionalTags, List<String> titles) {
		// Passes the widest date window a Date can hold.
		this(title, importantTags, optionalTags, titles, new Date(0), new Date(Long.MAX_VALUE));
	}

	public TagsEnhancedStoryTemplate(String title, List<String> importantTags, List<String> optionalTags, List<String> titles, Date startDate, Date endDate) {
		this.templateName = title;
		this.importantTags = normalizeTags(importantTags);
		this.optionalTags = normalizeTags(optionalTags);
		// Titles are stored as given, without lowercasing.
		this.titles = titles;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public List<String> getImportantTags() {
		return importantTags;
	}
	
	public List<String> getOptionalTags() {
		return optionalTags;
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public String getTemplateName() {
		return templateName;
	}

	public List<String> getTitles() {
		return titles;
	}
}
