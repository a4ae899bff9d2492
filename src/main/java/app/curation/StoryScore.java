package app.curation;

import com.altarel.realtimes.Signature;

/**
 * Sharpness, face score and normalised score of an analysed photo together with its signature.
 */
public interface StoryScore {
  float getSharpness();
  
  Signature getSignature();
  
  float getFacesScore();
  
  float getScore();
}
