/*
 * Computes measures for one bitmap: sharpness, vivacity, a signature and a face score. `toScores`
 * combines them into one analysis object. Each estimator is created on first use and kept for
 * later calls. The face scorer is built in the constructor with the given detector.
 */
package app.curation;

import android.graphics.Bitmap;

import com.google.android.gms.vision.face.FaceDetector;
import com.altarel.realtimes.Signature;

public class PhotoScoreCalculator {

    private Bitmap bitmap;

    /**
     * Typed as `RatioSource`, so any estimator exposing `getRatio` fits; `getSharpness` fills it
     * with a `FrameScorer`.
     */
    private RatioSource sharpnessEstimator = null;
    private  BitmapContrastScorer vivacityEstimator = null;
    private  PhotoSignature signatureEstimator = null;

    private FaceScorer faceDetector;

    public PhotoScoreCalculator(Bitmap bitmap, FaceDetector detector) {
        this.bitmap = bitmap;
        faceDetector = new FaceScorer(bitmap, detector);
    }

    public float getFaceScore() {
        if (faceDetector == null) {
            faceDetector = new FaceScorer(bitmap, null);
        }
        return faceDetector.getTotalScore();
    }

    public StoryScore toScores() {
        // Estimator objects are reused across calls, but every getter invokes its estimator again
        // each time, as `toString` does too.
        return new LocalPhotoAnalysis2(getSharpness(), getVivacity(), getSignature(), getFaceScore());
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
                "\nFaces: " + getFaceScore();
    }

}
