/*
 * Detects faces in one bitmap when constructed and scores each face from its eye-open and smile
 * probabilities, its height relative to the image, and how far its center sits from the top or
 * bottom edge. The constructor runs detection and fills the parallel faces and scores arrays.
 * getTotalScore then averages those scores and weights the mean by how close the face count is to
 * four. The detector is either supplied by the caller or built here from createDetector and
 * released after one use.
 */
package app.curation;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;

public class FaceScorer {
    private Face[] faces;
    private float[] scores;

    public static FaceDetector createDefaultDetector() {
        return createDetector(0.1f, true);
    }

    /**
     * The raw ints match Mobile Vision's constants: 1 selects all landmarks and accurate mode, 0
     * no landmarks and fast mode. Classification stays on in both branches because scoreFace reads
     * the eye and smile probabilities, and every face is kept, not only the most prominent one.
     */
    public static FaceDetector createDetector(float proportionThreshold, boolean accurate) {
        FaceDetector.Builder builder = new FaceDetector.Builder(AppSession.getInstance().getApplicationContext());
        if (accurate) {
            builder.setLandmarkType(1);
            builder.setMode(1);
            builder.setClassificationType(1);
        } else {
            builder.setLandmarkType(0);
            builder.setMode(0);
            builder.setClassificationType(1);
        }
        builder.setMinFaceSize(proportionThreshold);
        builder.setTrackingEnabled(false);
        builder.setProminentFaceOnly(false);
        return builder.build();
    }

    FaceScorer(Bitmap bitmap, FaceDetector src) {
        // Only a detector created here is released here; a caller-supplied one stays open for
        // further use.
        boolean ownsDetector = src == null;
        if (src == null) {
            src = createDefaultDetector();
        }
        int i;
        com.google.android.gms.vision.Frame.Builder fb = new com.google.android.gms.vision.Frame.Builder();
        fb.setBitmap(bitmap);
        SparseArray<Face> faceSparseArray = src.detect(fb.build());
        // isOperational is read before release while the detector is still valid. A
        // non-operational detector leaves faces empty and scores null, which getTotalScore turns
        // into 0.
        boolean operational = src.isOperational();
        if (ownsDetector) {
            src.release();
        }
        if (operational) {
            int faceNum = faceSparseArray.size();
            this.faces = new Face[faceNum];
            this.scores = new float[faceNum];
            // Faces are copied in the sparse array's storage order, so faces[i] and scores[i]
            // always refer to the same face.
            for (i = 0; i < faceNum; i++) {
                this.faces[i] = (Face) faceSparseArray.valueAt(i);
            }
            if (faceNum > 0) {
                for (i = 0; i < this.faces.length; i++) {
                    this.scores[i] = scoreFace(this.faces[i], 0.5f, bitmap);
                }
                return;
            }
            return;
        }
        RtLogger.error("RP-Application", "FacesDetector is not operational!");
        this.faces = new Face[0];
    }

    // 1.0 when the face center is at least 20% away from the top or bottom edge.
    private float centerWeight(Face face, Bitmap bitmap) {
        // y is the face center as a fraction of bitmap height, and folding values at or past 0.5
        // gives the distance to the nearer edge. Example: a center at 0.9 folds to 0.1, giving 0.1
        // / 0.2 = 0.5.
        float y = (face.getPosition().y + (face.getHeight() / 2.0f)) / ((float) bitmap.getHeight());
        if (y >= 0.5d) {
            y = 1.0f - y;
        }
        return Math.min(0.2f, y) / 0.2f;
    }

    private float clampNonNegative(float value) {
        // Mobile Vision reports an uncomputed probability as -1; this maps it, and any other
        // negative, to 0.
        return value < 0.0f ? 0.0f : value;
    }

    private float scoreFace(Face face, float baseScore, Bitmap bitmap) {
        float leftEyeOpen = clampNonNegative(face.getIsLeftEyeOpenProbability());
        float rightEyeOpen = clampNonNegative(face.getIsRightEyeOpenProbability());
        float smile = clampNonNegative(face.getIsSmilingProbability());
        // When no probability was computed, or all are zero, the face scores 0 instead of being
        // rated on size and position alone.
        if (leftEyeOpen == 0.0f && rightEyeOpen == 0.0f && smile == 0.0f) {
            return 0.0f;
        }
        float faceSizeNorm = face.getHeight() / Math.max((float) bitmap.getWidth(), (float) bitmap.getHeight());
        float faceSizeScore = baseScore + (faceSizeNorm / 1.2f);
        float centerBoost = centerWeight(face, bitmap);
        // The result is one minus the product of complements, so any strong signal pushes it
        // toward 1. Example: height 240 in a 1200-pixel image gives 0.5 + 0.2 / 1.2 = 0.667;
        // centered, both eyes 1.0, smile 0.6: 0.333 * 0.5 * 0.5 * 0.5 = 0.042, so the score is
        // 0.958.
        return 1.0f - ((((1.0f - ((faceSizeScore) * centerBoost)) * (1.0f - (leftEyeOpen / 2.0f))) * (1.0f - (rightEyeOpen / 2.0f))) * (1.0f - (smile / 1.2f)));
    }

    public float getTotalScore() {
        float totalScore = 0.0f;
        if (!(this.scores == null || this.faces == null)) {
            for (float score : this.scores) {
                totalScore += score;
            }
            if (this.faces.length > 0) {
                // groups of about four faces score best
                float weight = 1.0f - ((float) ((Math.abs(4 - this.faces.length) + 1) * (Math.abs(4 - this.faces.length) + 1))) * 0.02f;
                // Example: four faces give 1 - 1 * 0.02 = 0.98, one face 1 - 16 * 0.02 = 0.68;
                // eight faces would reach 0.5 and are raised to this 0.6 floor.
                if (weight < 0.6f) {
                    weight = 0.6f;
                }
                // The mean face score, not the sum, is weighted, so extra low-scoring faces lower
                // the total.
                totalScore = (totalScore / ((float) this.faces.length)) * weight;
            }
            RtLogger.info("RP-PhotoCuration", "Number of faces detected = " + this.faces.length + " totalScore = " + totalScore);
        }
        return totalScore;
    }
}
