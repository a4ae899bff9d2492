package app.curation;

import com.altarel.realtimes.Signature;

/**
 * Weight, density and ratio of a story together with its signature.
 */
public interface StoryScore {
  float getWeight();
  
  Signature getSignature();
  
  float getDensity();
  
  float getRatio();
}
