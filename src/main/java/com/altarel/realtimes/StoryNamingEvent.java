package com.altarel.realtimes;

import java.util.Date;

/**
 * Contains data required to derive a story title
 */
public class StoryNamingEvent {

  /**
   * Keyword included in the storytitletemplate to be replaced with the computed location name.
   */
  public static final String TITLE_TEMPLATE_LOCATION = "<location>";

  /**
   * Location value meaning no particular location.
   */
  public static final String LOCATION_ANY = null;

  private final Date start;
  private final Date end;
  private final String countryName;
  private final String regionName;
  private final String cityName;
  private final String storyTitleTemplate;

  /**
   * 
   * @param start start date of the proposed story
   * @param end  end date of the proposed story
   * @param countryName name of the country of the story
   * @param regionName name of the region/administrative unit of the story 
   * @param cityName city within the {@link #regionName}
   * @param storyTitleTemplate title template, may contain {@link #TITLE_TEMPLATE_LOCATION}
   */
  public StoryNamingEvent(Date start, Date end, String countryName,
                          String regionName, String cityName, String storyTitleTemplate) {
    this.start = start;
    this.end = end;
    this.countryName = countryName;
    this.regionName = regionName;
    this.cityName = cityName;
    this.storyTitleTemplate = storyTitleTemplate;
  }

  public String getCityName() {
    return cityName;
  }

  public String getCountryName() {
    return countryName;
  }

  /**
   * @return end date of the proposed story
   */
  public Date getEnd() {
    return end;
  }

  public String getRegionName() {
    return regionName;
  }

  /**
   * @return start date of the proposed story
   */
  public Date getStart() {
    return start;
  }

  public String getStoryTitleTemplate() {
    return storyTitleTemplate;
  }

  /**
   * Performs basic sanity checks on this object.
   * @return true if the start date is set and before the end date and the title template is not empty
   */
  public boolean isValid() {
    // start != end only compares references; the compareTo check is what requires start strictly
    // before end. A null end with a non-null start makes the check return
    // false.
    return (start != null && end != null && start != end && start.compareTo(end) < 0) &&
           (storyTitleTemplate != null && storyTitleTemplate.length() >= 1);
  }        
}
