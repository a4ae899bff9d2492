package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

  /**
   * Object holding score information about a segment of a video.
   */
public class VideoSegmentScore {

  /**
   * start time of the segment
   */
  private long startTime;
  /**
   * duration of the segment
   */
  private long duration;
  /**
   * score of the segment
   */
  private float score;

  public VideoSegmentScore(long startTime, long duration, float score) {
    this.startTime = startTime;
    this.duration = duration;
    this.score = score;
  }

  static VideoSegmentScore fromProxy(VideoSegmentScoreProxy aScoreProxy) {
    return new VideoSegmentScore(aScoreProxy.getStart(), aScoreProxy.getDuration(), aScoreProxy.getScore());
  }

  /** convert an array of proxy segment score objects to an array of model segment score objects
   *
   * @param aScores proxy scores array
   * @return model scores array
   */
  public static VideoSegmentScore[] fromVideoSegmentScoreProxies(VideoSegmentScoreProxy[] aScores) {
    // A null array throws NullPointerException; an empty array gives an empty result.
    VideoSegmentScore[] scores = new VideoSegmentScore[aScores.length];
    for (int i = 0; i < aScores.length; ++i) {
      scores[i] = fromProxy(aScores[i]);
    }
    return scores;
  }

  /**
   * Standard getter for duration
   * @return duration
   */
  public long getDuration() {
    return duration;
  }

  /**
   * Standard getter for score
   * @return score
   */
  public float getScore() {
    return score;
  }

  /**
   * Standard getter for startTime
   * @return startTime
   */
  public long getStartTime() {
    return startTime;
  }

  /** Standardized toString method for classes
   * @return toString data for this class
   */
  @Override
  public String toString() {
    String desc = "";


    // The text uses the proxy's name and field names, and quotes the duration and score values.
    desc += "VideoSegmentScoreProxy() = {\n";
    desc += "   mStartTime = " + startTime + ";\n";
    desc += "   mDuration = \"" + duration + "\";\n";
    desc += "   mScore = \"" + score + "\";\n";
    desc += "}";

    return desc;
  }

    VideoSegmentScoreProxy toProxy() {
        return new VideoSegmentScoreProxy(this.startTime, this.duration, this.score);
    }

  /** Retrieves the video score version
   *
   * @return video scoring version
   */
  public String getVersion() {
    // This is fixed and separate from StoryScoreInfo.CURRENT_SCORE_VERSION.
    return "1c";
  }
}
