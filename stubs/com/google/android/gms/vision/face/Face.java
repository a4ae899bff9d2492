/*
 * Stand-in for Mobile Vision's Face (com.google.android.gms:play-services-vision), which is not
 * served here: one face found by the stand-in FaceDetector. The platform detector that it uses
 * finds faces and their head pose but does not classify eyes or smiles, so those probabilities
 * are always UNCOMPUTED_PROBABILITY. Only the members that the app calls are here.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {

    public static final float UNCOMPUTED_PROBABILITY = -1.0f;

    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final float eulerY;
    private final float eulerZ;

    Face(int id, PointF position, float width, float height, float eulerY, float eulerZ) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    public int getId() {
        return id;
    }

    /** The top-left corner of the face box, in the frame's pixels. */
    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Head turn to the side, in degrees. */
    public float getEulerY() {
        return eulerY;
    }

    /** Head tilt in the image plane, in degrees. */
    public float getEulerZ() {
        return eulerZ;
    }

    public float getIsLeftEyeOpenProbability() {
        return UNCOMPUTED_PROBABILITY;
    }

    public float getIsRightEyeOpenProbability() {
        return UNCOMPUTED_PROBABILITY;
    }

    public float getIsSmilingProbability() {
        return UNCOMPUTED_PROBABILITY;
    }
}
