package com.altarel.realtimes;

import java.io.Serializable;

/**
 * Object holding score information for StoryScore.
 */
public class StoryScoreInfo implements Serializable {

  /** current version of the score information
   */
  public static final String CURRENT_SCORE_VERSION = "1a";

  private final float score;
  private final String version;

  /**
   * Story scoring internal constructor
   */
  StoryScoreInfo(float score, String version) {
    this.score = score;
    this.version = version;
  }

  /**
   * Create a zero score object
   */
  StoryScoreInfo() {
    // Builds a zero score tagged with the current score version.
    this(0, StoryScoreInfo.CURRENT_SCORE_VERSION);
  }

  /**
   * Score value.
   * @return score
   */
  public float getScore() {
    return score;
  }

  /**
   * Score version value.
   * @return the version
   */
  public String getVersion() {
    return version;
  }
}
