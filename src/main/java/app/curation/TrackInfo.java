package app.curation;

import com.altarel.realtimes.Signature;

/**
 * Musical traits of a track. Only the method names describe them here.
 */
public interface TrackInfo {

    float getStartOffset();

    Signature getSignature();

    float getTempo();

    float getEnergy();

    boolean isInstrumental();

    String getKey();
}
