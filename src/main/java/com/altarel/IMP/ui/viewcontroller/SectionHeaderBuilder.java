package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.ui.view.TableView;
import com.altarel.util.DateFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds a list of section headers and locations.
 */
public final class SectionHeaderBuilder
{
	/**
	 * Builds a list of section headers and their rows.
	 * @param sections the original sections indices retrieved from the query
	 * @param descriptor the query descriptor
	 * @param minSections minimum total count of the query result to show headers for
	 * @param minRows minimum number of rows to show headers for
	 * @return the final list of sections
	 */
	public static List<TableView.IndexEntry> buildSections(MediaContentQueryResult sections,
														   MediaContentQueryDescriptor descriptor,
														   int minSections, int minRows)
	{
		// Returns null, not an empty list, when there are too few results, no sections, or too few
		// non-chapter rows.
		if (sections.getTotalCount() >= minSections && sections.hasSections())
		{
			List<TableView.IndexEntry> header = null;
			switch (descriptor.getSortDescriptor().getSortType())
			{
				case 3:
					header = buildGroupSections(sections);
					break;
					
				case 5:
					header = buildGroupSections(sections);
					break;
					
				case 4:
					header = buildGroupSections(sections);
					break;
					
				default:
					header = buildDateSections(sections);
					break;
			}
			
			// ensure that it has at least the minimum number of rows
			int numRows = 0;
			for (TableView.IndexEntry item : header)
			{
				// Year chapters are not counted, so minRows applies only to title and month
				// headers.
				if (!item.isChapter) ++numRows;
			}
			if (numRows >= minRows)
				return header;
		}
		
		return null;
	}

	/**
	 * Builds a list of section headers from the titles of the specified media sections.
	 * @param sections The sections.
	 * @return the list of section headers from the specified media sections.
	 */
	private static List<TableView.IndexEntry> buildGroupSections(MediaContentQueryResult sections)
	{
		int count = sections.getSectionCount();
		List<TableView.IndexEntry> arr = new ArrayList<TableView.IndexEntry>(count);
		
		// Headers are built only where the title changes, so consecutive sections with the same
		// title share one header placed at the first of them. A null title would throw here.
		String lastTitle = "";
		
		for (int i = 0; i < count; i++)
		{
			String title = sections.getSection(i).getTitle();
			
			if (!title.equals(lastTitle))
			{
				TableView.IndexEntry item = new TableView.IndexEntry();
				item.title = title;
				item.position = i;
				item.rowCount = -1;
				
				arr.add(item);
			}
			
			lastTitle = title;
		}
		
		return arr;
	}
	
	/**
	 * Builds a list of year and month section headers from the dates of the specified media sections.
	 * @param sections The sections.
	 * @return the list of section headers from the specified media sections.
	 */
	private static List<TableView.IndexEntry> buildDateSections(MediaContentQueryResult sections)
	{
		int count = sections.getSectionCount();

		SimpleDateFormat yearFormatter = DateFormats.getInstance().getYearFormat();
		SimpleDateFormat monthFormatter = DateFormats.getInstance().getMonthFormat();
		
		List<TableView.IndexEntry> arr = new ArrayList<TableView.IndexEntry>(count);
		
		Calendar calendar = Calendar.getInstance();
		
		int lastYear = -1;
		int lastMonth = -1;
		
		for (int i = 0; i < count; i++)
		{
			Date date = sections.getSection(i).getDate();
			
			if (date == null)
			{
				// Sections without a date get no header and do not reset the tracked year or
				// month.
				continue;
			}
			
			calendar.setTime(date);
			
			int year = calendar.get(Calendar.YEAR);
			
			if (year != lastYear)
			{
				TableView.IndexEntry item = new TableView.IndexEntry();
				
				item.title = yearFormatter.format(date);
				item.position = i;
				item.rowCount = -1;
				item.isChapter = true;
				
				arr.add(item);
				
				lastYear = year;
				// The month is reset at each new year so that the first month of that year always
				// gets its own header, even if it has the same number as the last month of the
				// previous year.
				lastMonth = -1;
			}
			
			int month = calendar.get(Calendar.MONTH);
			
			if (month != lastMonth)
			{
				TableView.IndexEntry item = new TableView.IndexEntry();
				
				// Each new year adds a chapter entry and then a month entry, both at the same
				// position.
				item.title = monthFormatter.format(date).toUpperCase();
				item.position = i;
				item.rowCount = -1;
				
				arr.add(item);
				
				lastMonth = month;
			}
		}
		
		return arr;
	}
}
