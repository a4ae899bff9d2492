package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.util.Comparator;
import java.util.Date;

/**
 * MediaContentComparator is a class to be used for comparing MediaEntity objects in a sort.
 * (It implements the comparator interface). The sort type decides how the values of the
 * sort properties are compared in compare().
 */
public final class MediaContentComparator implements Comparator<MediaEntity>
{
	private final int sortIndex;
	private final MediaProperty itemSortProperty;
	private final MediaProperty groupSortProperty;

	/**
	 * Constructor.
	 * @param sortOption The sort option to use in sorting media items.
	 */
	public MediaContentComparator(MediaSortOption sortOption)
	{
		// Items and groups are compared on different properties: items on the alternate property
		// and groups on the main one.
		sortIndex = sortOption.getSortType();
		itemSortProperty = sortOption.resolveAlternateProperty();
		groupSortProperty = sortOption.resolveProperty();
	}
	
	/**
	 * Returns null for an entity that is neither an item nor a group; compare orders those first.
	 */
	private MediaProperty getSortProperty(MediaEntity c)
	{
		if (c instanceof MediaItem)
			return itemSortProperty;
		else if (c instanceof MediaItemGroup)
			return groupSortProperty;
		else
			return null;
	}

	@Override
	public String toString()
	{
		return "MediaContentComparator [mSortIndex=" + sortIndex + ", mItemSortIndex=" + itemSortProperty
				+ ", mGroupSortIndex=" + groupSortProperty + "]";
	}

	/**
	 * Compares the first MediaContent object in the sort to the second MediaContent.
	 * Compare() returns an integer whose sign represents the result of the comparison.
	 *
	 * @return the value 0 if the argument MediaContent is equal to this MediaContent; a value less
	 *         than 0 if this MediaContent is less than the argument MediaContent; and a value
	 *         greater than 0 if this MediaContent is greater than the argument MediaContent.
	 */
	@Override
	public int compare(MediaEntity lhs, MediaEntity rhs)
	{
		MediaProperty sortProp1 = getSortProperty(lhs);
		MediaProperty sortProp2 = getSortProperty(rhs);

		// handle nulls
		if (sortProp1 == null && sortProp2 != null)
			return -1;
		else if (sortProp1 != null && sortProp2 == null)
			return 1;

		// get the proper attributes for comparison purposes
		Object lhsValue = lhs.getValueForProperty(sortProp1);
		// If both properties are null, the method falls through and looks up values with a null
		// property.
		Object rhsValue = rhs.getValueForProperty(sortProp2);

		switch (sortIndex)
		{
			// date valued sort types
			case 0:
			case 1:
				// A missing date is replaced by the current time, so entries without a date sort
				// as if they were dated now.
				Date date1 = lhsValue != null ? (Date) lhsValue : new Date();
				Date date2 = rhsValue != null ? (Date) rhsValue : new Date();
				return date1.compareTo(date2);
	
			// string valued sort types
			case 3:
			case 4:
			case 8:
				// A missing string sorts as empty, so it comes before any non-empty string,
				// ignoring case.
				String string1 = lhsValue != null ? (String) lhsValue : ""; 
				String string2 = rhsValue != null ? (String) rhsValue : ""; 
				return string1.compareToIgnoreCase(string2);
	
			// numeric valued sort type
			case 5:
				long size1 = 0, size2 = 0;
				// Values that are neither Long nor Integer count as 0.
				if (lhsValue instanceof Long) size1 = (Long) lhsValue;
				else if (lhsValue instanceof Integer) size1 = (Integer) lhsValue;
				if (rhsValue instanceof Long) size2 = (Long) rhsValue;
				else if (rhsValue instanceof Integer) size2 = (Integer) rhsValue;
				// The difference is reduced to its sign before returning, since returning a long
				// would not fit the int result. The subtraction can still overflow for values of
				// extreme magnitude.
				final long result = size1 - size2;

				// only the sign of the difference is returned
				return (result == 0) ? 0 : (result > 0) ? 1 : -1;
				
			default:
				// The sort types 2, 6 and 7, and any other value, are not handled and throw here.
				throw new IllegalStateException();
		}
	}
}
