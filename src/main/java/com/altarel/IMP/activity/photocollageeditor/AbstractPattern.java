/*
 * Keeps a fixed, ordered catalogue of abstract collage patterns, each pairing a string name with a
 * drawable resource id. The static initialiser fills one shared list when the class loads. Every
 * lookup reads that same list, so registration order is the order callers see, and a name resolves
 * only if it was registered here.
 */
package com.altarel.IMP.activity.photocollageeditor;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines an abstract pattern used within the photo collage editor.
 */
public final class AbstractPattern
{
	/**
	 * Shared by every static lookup. Only the static block below fills it, since the constructor
	 * is private and no other code adds instances.
	 */
	private static ArrayList<AbstractPattern> patterns = new ArrayList<AbstractPattern>(32);

	/**
	 * Runs once when the class loads. Entry order here sets the order getAll returns and which
	 * pattern getFirst picks.
	 */
	static
	{
		patterns.add(new AbstractPattern("ipa1", R.drawable.img_pattern_abstract_1));
		patterns.add(new AbstractPattern("ipa2", R.drawable.img_pattern_abstract_2));
		patterns.add(new AbstractPattern("ipa3", R.drawable.img_pattern_abstract_3));
		patterns.add(new AbstractPattern("ipa4", R.drawable.img_pattern_abstract_4));
		patterns.add(new AbstractPattern("ipa5", R.drawable.img_pattern_abstract_5));
		patterns.add(new AbstractPattern("ipa6", R.drawable.img_pattern_abstract_6));
		patterns.add(new AbstractPattern("ipa7", R.drawable.img_pattern_abstract_7));
		patterns.add(new AbstractPattern("ipa8", R.drawable.img_pattern_abstract_8));
		patterns.add(new AbstractPattern("ipa9", R.drawable.img_pattern_abstract_9));
		patterns.add(new AbstractPattern("ipa10", R.drawable.img_pattern_abstract_10));
		patterns.add(new AbstractPattern("ipa11", R.drawable.img_pattern_abstract_11));
		patterns.add(new AbstractPattern("ipa12", R.drawable.img_pattern_abstract_12));
		patterns.add(new AbstractPattern("ipa13", R.drawable.img_pattern_abstract_13));
		patterns.add(new AbstractPattern("ipa14", R.drawable.img_pattern_abstract_14));
		patterns.add(new AbstractPattern("ipa15", R.drawable.img_pattern_abstract_15));
		patterns.add(new AbstractPattern("ipa16", R.drawable.img_pattern_abstract_16));
		patterns.add(new AbstractPattern("ipa17", R.drawable.img_pattern_abstract_17));
		patterns.add(new AbstractPattern("ipa18", R.drawable.img_pattern_abstract_18));
		patterns.add(new AbstractPattern("ipa19", R.drawable.img_pattern_abstract_19));
		patterns.add(new AbstractPattern("ipa20", R.drawable.img_pattern_abstract_20));
		patterns.add(new AbstractPattern("ipa21", R.drawable.img_pattern_abstract_21));
		patterns.add(new AbstractPattern("ipa22", R.drawable.img_pattern_abstract_22));
		patterns.add(new AbstractPattern("ipa23", R.drawable.img_pattern_abstract_23));
		patterns.add(new AbstractPattern("ipa24", R.drawable.img_pattern_abstract_24));
		patterns.add(new AbstractPattern("ipa25", R.drawable.img_pattern_abstract_25));
		patterns.add(new AbstractPattern("ipa26", R.drawable.img_pattern_abstract_26));
		patterns.add(new AbstractPattern("ipa27", R.drawable.img_pattern_abstract_27));
		patterns.add(new AbstractPattern("ipa28", R.drawable.img_pattern_abstract_28));
		patterns.add(new AbstractPattern("ipa29", R.drawable.img_pattern_abstract_29));
		patterns.add(new AbstractPattern("ipa30", R.drawable.img_pattern_abstract_30));
		patterns.add(new AbstractPattern("ipa31", R.drawable.img_pattern_abstract_31));
		patterns.add(new AbstractPattern("ipa32", R.drawable.img_pattern_abstract_32));
		patterns.add(new AbstractPattern("ipa33", R.drawable.img_pattern_abstract_33));
	}


    /**
     * Key that findByName matches exactly. It is non-null for every registered pattern.
     */
    private String name;
	/**
	 * Android drawable resource id for the pattern image.
	 */
	private int drawableId;
	

	/**
	 * Initialises the collage pattern.
	 * @param name the pattern name.
	 * @param drawableId the pattern drawable resource.
	 */
	private AbstractPattern(String name, int drawableId)
	{
	    this.name = name;
		this.drawableId = drawableId;
	}
	

	/**
	 * Returns a list of all available abstract patterns.
	 */
	public static List<AbstractPattern> getAll()
	{
		// Returns the shared list instance itself, the same one that getFirst and findByName read.
		return patterns;
	}
	
	/**
	 * Returns the first pattern in the list.
	 */
	public static AbstractPattern getFirst()
	{
		// The static block registers 33 entries before any call can reach this, so index 0 exists
		// and is the ipa1 pattern.
		return patterns.get(0);
	}
	
	/**
	 * Retrieves the pattern name.
	 */
	public String getName()
    {
	    return this.name;
    }
	
	/**
	 * Retrieves the pattern drawable resource.
	 */
	public int getDrawableId()
	{
	    return drawableId;
	}
	
	/**
	 * Finds the pattern with the specified name.
	 * 
	 * @param name the pattern name.
	 */
	public static AbstractPattern findByName(String name)
    {
	    // Linear scan in registration order; the first pattern whose name matches is returned.
	    for (AbstractPattern pattern : patterns)
	    {
	        // equals is called on the stored name, so a null argument never matches instead of
	        // throwing. Matching is case-sensitive, so "IPA1" does not find ipa1.
	        if (pattern.getName().equals(name))
	        {
	            return pattern;
	        }
	    }
	    
	    // Returned for an unknown or null name, so callers must check for it.
	    return null;
    }
}
