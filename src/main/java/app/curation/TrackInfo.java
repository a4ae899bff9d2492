package app.curation;

import com.altarel.realtimes.Signature;

/**
 * Scores of an analysed photo: sharpness, vivacity, face probability, signature and analysis version.
 */
public interface TrackInfo {

    float getSharpness();

    Signature getSignature();

    float getFaces();

    float getVivacity();

    boolean hasFaces();

    String getVersion();
}
