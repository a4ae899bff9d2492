package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to available sticker groups and their items. 
 *
 */
public class StickerRegistry
{
	private static ArrayList<StickerGroup> groups = new ArrayList<StickerGroup>();
	/**
	 * The cache is built on first use and dropped whenever the groups change.
	 */
	private static ArrayList<Sticker> stickerCache;
	
	
	/**
	 * Finds a sticker with the specified name.
	 * 
	 * @param name the sticker name.
	 */
	public static Sticker findSticker(String name)
    {
	    // This scans every sticker across all groups, and the first name match wins.
	    for (Sticker s : StickerRegistry.getStickers())
	    {
	        if (s.getName().equals(name))
	        {
	            return s;
	        }
	    }
	    
	    return null;
    }

	/**
	 * Retrieves the list of available sticker groups.
	 */
	public static List<StickerGroup> getGroups()
    {
		// Returns the live shared list. Callers see later setGroups changes through it.
		return groups;
    }


	/**
	 * Returns a list of all available stickers.
	 */
	public static List<Sticker> getStickers()
	{
		if (stickerCache == null)
		{
			stickerCache = new ArrayList<Sticker>(256);
			
			for (StickerGroup g : getGroups())
			{
				stickerCache.addAll(g.getStickers());
			}
		}
		
		return stickerCache;
	}


	/**
	 * Replaces the available sticker groups.
	 */
	public static void setGroups(ArrayList<StickerGroup> newGroups)
	{
		// The cache is cleared before adding. Otherwise stale stickers from the old groups would
		// outlive the replacement.
		clearCache();
		groups.addAll(newGroups);
	}
	
	
	/**
	 * Clears the sticker groups and the sticker cache.
	 */
	public static void clearCache()
	{
		groups.clear();
		
		if (stickerCache != null)
		{
			stickerCache.clear();
			// Let the next lookup rebuild the cache from the current groups.
			stickerCache = null;
		}
	}
}
