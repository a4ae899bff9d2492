/*
 * Holds the fixed list of tag templates that EnhancedStoryBuilder tries in order. Each template
 * gives a name, important tags, optional tags and candidate titles, and the holiday entries also
 * give a date window. getTemplates builds the list on its first call and returns that same list on
 * later calls. createDate turns the window fields into Date values in the device's default time
 * zone.
 */
package com.altarel.realtimes.aistories;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoryTemplates
{
	/**
	 * Built lazily as a fixed-size list from Arrays.asList, so entries can be replaced but not
	 * added or removed.
	 */
	private static List<TagsEnhancedStoryTemplate> templates;
	
	public static List<TagsEnhancedStoryTemplate> getTemplates()
	{
		if (templates == null) {
			// List order sets priority. Calendar months are zero-based, so 11 is December, 10
			// November, 9 October and 0 January. The windows are tied to 2020, and the matcher
			// requires a story to fall strictly inside them; for example, New Year runs from 31
			// December 2020 to 00:59:59 on 1 January 2021. "christmas tree" appears in both
			// Christmas tag lists, so it counts toward both scores. The last two templates pass no
			// dates.
			templates = Arrays.asList(
					new TagsEnhancedStoryTemplate("Holiday/Holiday gatherings"
			                , Arrays.asList("christmas tree", "christmas stocking")
			                , Arrays.asList("angel", "elf", "family", "gift", "gingerbread", "ornament", "people", "smile", "snowflake", "star symbol")
			                , Arrays.asList("December Magic", "Holiday Hearts")
			                , createDate(2020, 11, 1, 0, 0, 0)
			                , createDate(2020, 11, 23, 23, 59, 59)
							),
					new TagsEnhancedStoryTemplate("Holiday/Christmas"
                    , Arrays.asList("christmas tree", "christmas stocking", "gift", "ornament", "gingerbread", "costume", "sled")
                    , Arrays.asList("angel", "elf", "family", "people", "smile", "snowflake", "star symbol", "festival", "lighting", "christmas tree")
                    , Arrays.asList("Celebrate the Season", "Happy Holidays!", "Holly Jolly", "Merry Moments")
    			    , createDate(2020, 11, 24, 0, 0, 0)
    			    , createDate(2020, 11, 26, 23, 59, 59)
					),
					new TagsEnhancedStoryTemplate("Holiday/New Year"
			        , Arrays.asList("party", "fireworks")
			        , Arrays.asList("dance", "party hat", "people", "smile")
			        , Arrays.asList("Happy New Year!", "Ring in the New Year!", "Cheers to the New Year!")
			        , createDate(2020, 11, 31, 0, 0, 0)
			        , createDate(2021, 0, 1, 0, 59, 59)
					),
					new TagsEnhancedStoryTemplate("Holiday/Halloween"
					, Arrays.asList("halloween", "costume", "candy", "pumpkin")
					, Arrays.asList("clown", "person", "kid", "hat", "confectionery", "sweets", "clothing")
					, Arrays.asList("FaBOOlous Time", "Tricker Treaters", "Spooktacular", "Tricked Out!")
					, createDate(2020, 9, 24, 0, 0, 0)
					, createDate(2020, 10, 2, 23, 59, 59)
					),
					new TagsEnhancedStoryTemplate("Holiday/Thanksgiving"
			        , Arrays.asList("dining table", "dinner", "pumpkin", "roast", "turkey dinner")
			        , Arrays.asList("american football", "cornbread", "dining room", "family", "food", "football", "gravy", "meal", "parade", "people", "pie", "smile", "supper", "turkey bird")
			        , Arrays.asList("It's Turkey Time", "Count Your Blessings", "Gobble Up", "Good Gravy")
			        , createDate(2020, 10, 21, 0, 0, 0)
			        , createDate(2020, 10, 30, 23, 59, 59)
					),
					new TagsEnhancedStoryTemplate("Activity/Outdoors"
			        , Arrays.asList("camping", "hiking")
			        , Arrays.asList("activity", "adventure", "backpack", "bonfire", "cabin", "cliff", "cottage", "creek", "hill", "lake", "leisure activities", "mountain range", "mountain tent", "mountain", "nature", "outdoors", "river", "rock", "rope bridge", "tent", "trail", "walking", "wilderness", "wood", "woodland")
			        , Arrays.asList("Good times in nature", "Daytime Adventures", "The Great Outdoors", "Outdoor Adventure")
					),
					new TagsEnhancedStoryTemplate("Animal/Pets"
			        , Arrays.asList("cat", "chinchilla", "dog", "ferret", "hamster", "parrot", "pet", "rabbit", "turtle")
			        , Arrays.asList("abyssinian", "afghan hound", "beagle", "black cat", "boxer", "bulldog", "bunny", "canine", "chihuahua", "chow", "cocker spaniel", "dalmatian", "egyptian cat", "eskimo dog", "french bulldog", "fur", "german shepherd", "golden retriever", "hound", "husky", "kitten", "labrador retriever", "newfoundland", "police dog", "pug", "puppy", "saint bernard", "spaniel", "terrier", "white dog")
			        , Arrays.asList("Time with my Pet", "Animal Friends", "Fuzzy Friends")
					)
			);
		}
		
		return templates;
	}
	


	/**
	 * Starts from the current time's Calendar and overwrites year through second; the month
	 * argument is zero-based, as Calendar expects.
	 */
	private static Date createDate(int year, int month, int date, int hour, int minute, int second)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, date, hour, minute, second);
		return calendar.getTime();
	}
}
