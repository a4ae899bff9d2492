/*
 * Stand-in for Mobile Vision's FaceDetector (com.google.android.gms:play-services-vision), which is
 * not served here. It finds faces on the device with the platform's android.media.FaceDetector (eye
 * positions and head pose): each face box is centred on the point between the eyes, two and a half
 * eye distances wide and three high. Landmarks, eye and smile classification and tracking are not
 * available, so those settings are accepted but change nothing. Where the platform detector cannot
 * be loaded, detect finds nothing and the detector says it is not operational. Only the members
 * that the app calls are here.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    private static final String TAG = "FaceDetector";

    /** The platform detector reports at most this many faces per frame. */
    private static final int MAX_FACES = 16;

    private final float minFaceSize;
    private final int mode;
    private final boolean prominentFaceOnly;
    private boolean released;
    private boolean platformDetectorMissing;

    private FaceDetector(float minFaceSize, int mode, boolean prominentFaceOnly) {
        this.minFaceSize = minFaceSize;
        this.mode = mode;
        this.prominentFaceOnly = prominentFaceOnly;
    }

    /** False once released, or when the platform's face detector could not be loaded. */
    public boolean isOperational() {
        return !released && !platformDetectorMissing;
    }

    /**
     * The faces in the frame, keyed by their index. Faces narrower than the minimum face size (a
     * proportion of the frame's width) are left out; in fast mode only faces that the platform
     * detector is at least moderately confident about are kept. With prominent-face-only set, only
     * the widest face is kept.
     */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        if (released || frame == null || frame.getBitmap() == null) {
            return faces;
        }
        Bitmap source = frame.getBitmap();
        // The platform detector needs an RGB_565 bitmap of even width.
        int width = source.getWidth() & ~1;
        int height = source.getHeight();
        if (width < 2 || height < 2) {
            return faces;
        }
        Bitmap rgb565 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(source, 0, 0, null);

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count;
        try {
            count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(rgb565, found);
        } catch (LinkageError e) {
            platformDetectorMissing = true;
            Log.w(TAG, "platform face detector not available", e);
            return faces;
        } finally {
            rgb565.recycle();
        }

        float minConfidence = mode == FAST_MODE ? 0.4f : 0f;
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face f = found[i];
            if (f == null || f.confidence() < minConfidence) {
                continue;
            }
            float eyes = f.eyesDistance();
            float faceWidth = eyes * 2.5f;
            float faceHeight = eyes * 3.0f;
            if (faceWidth < minFaceSize * width) {
                continue;
            }
            f.getMidPoint(mid);
            PointF topLeft = new PointF(mid.x - faceWidth / 2f, mid.y - faceHeight * 0.4f);
            faces.append(i, new Face(i, topLeft, faceWidth, faceHeight,
                    f.pose(android.media.FaceDetector.Face.EULER_Y),
                    f.pose(android.media.FaceDetector.Face.EULER_Z)));
        }
        if (prominentFaceOnly && faces.size() > 1) {
            Face widest = faces.valueAt(0);
            for (int i = 1; i < faces.size(); i++) {
                if (faces.valueAt(i).getWidth() > widest.getWidth()) {
                    widest = faces.valueAt(i);
                }
            }
            faces.clear();
            faces.append(widest.getId(), widest);
        }
        return faces;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        private int mode = FAST_MODE;
        private boolean prominentFaceOnly;
        private float minFaceSize = 0.1f;

        public Builder(Context context) {
        }

        /** Accepted; the platform detector finds no landmarks. */
        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        /** Accepted; the platform detector does not classify eyes or smiles. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** Accepted; each detect call stands alone, faces are not tracked across frames. */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            this.prominentFaceOnly = prominentFaceOnly;
            return this;
        }

        /** The smallest face to report, as a proportion of the frame's width (0 to 1). */
        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            if (proportionalMinFaceSize < 0f || proportionalMinFaceSize > 1f) {
                throw new IllegalArgumentException("Invalid proportional face size: " + proportionalMinFaceSize);
            }
            this.minFaceSize = proportionalMinFaceSize;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(minFaceSize, mode, prominentFaceOnly);
        }
    }
}
