/*
 * Builds a `TrackInfo` analysis for one bitmap from its sharpness, vivacity and signature. Each
 * estimator is created on first use and reused afterwards. Face detection returns an empty array,
 * so the analysis carries no faces and `toString` reports 0.
 */
package app.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

public class ScoreFactory {

    private Bitmap bitmap;

    private FrameScorer sharpnessEstimator = null;
    private  BitmapContrastScorer vivacityEstimator = null;
    private  PhotoSignature signatureEstimator = null;

    public ScoreFactory(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * Always returns an empty array; no detection takes place.
     */
    public float[] detectFaces() {
        return new float[0];
   }

    public TrackInfo build() {
        return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), detectFaces());
    }

    public float getSharpness() {
        if (sharpnessEstimator == null) {
            sharpnessEstimator = new FrameScorer(bitmap);
        }
        return sharpnessEstimator.getRatio();
    }

    public Signature getSignature() {
        if (signatureEstimator == null) {
            signatureEstimator = new PhotoSignature(bitmap);
        }
        return signatureEstimator.computeSignature();
    }

    public float getVivacity() {
        if (vivacityEstimator == null) {
            vivacityEstimator = new BitmapContrastScorer(bitmap);
        }
        return vivacityEstimator.getContrast();
    }

    @Override
    public String toString() {
        return "Sharpness: " + getSharpness() +
                "\nVivacity: " + getVivacity() +
                "\nFaces: " + detectFaces().length;
    }

}
