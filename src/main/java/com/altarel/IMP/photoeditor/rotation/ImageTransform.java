/*
 * Holds an image orientation. Each rotate or flip copies the transform and post-concatenates onto
 * the copied matrix, so steps apply in call order and the source transform stays as it was.
 * Rotations also swap the output width and height. The fine rotation is only stored and checked
 * against an inclusive ±15 degree range; it never enters the matrix.
 */
package com.altarel.IMP.photoeditor.rotation;

import android.graphics.Matrix;

/**
 * Data object describing a transformation: it specifies
 * the matrix used to apply rotations and flips, the fine
 * rotation and the target size
 */
public class ImageTransform {
    private Matrix matrix = new Matrix();
    private int width;
    private int height;
    private float fineRotation;

    public ImageTransform(int width, int height) {
        this(width, height, 0f);
    }

    public ImageTransform withFineRotation(float rotation) {
        if (rotation > 15f || rotation < -15f) {
            throw new IllegalArgumentException("Fine rotation outside of valid range");
        } else {
            ImageTransform transform = new ImageTransform(this);
            transform.fineRotation = rotation;
            return transform;
        }
    }

    public ImageTransform flipVertical() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postScale(1f, -1f);
        // The scale sends y to -y, which puts the image in [-height, 0]. Translating by height
        // moves it back to [0, height], so y = 0 ends at height.
        transform.matrix.postTranslate(0f, height);
        return transform;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public float getFineRotation() {
        return fineRotation;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public ImageTransform rotateLeft() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postRotate(-90f);
        // A rotation of -90 degrees sends (x, y) to (y, -x). Adding width gives (y, width - x), so
        // the corner (width, 0) lands at the origin. Width and height then swap.
        transform.matrix.postTranslate(0f, width);
        transform.width = height;
        transform.height = width;
        return transform;
    }

    public ImageTransform rotateRight() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postRotate(90f);
        // A rotation of 90 degrees sends (x, y) to (-y, x). Adding the old height gives (height -
        // y, x), which keeps the result in the positive quadrant.
        transform.matrix.postTranslate(height, 0f);
        transform.width = height;
        transform.height = width;
        return transform;
    }

    public ImageTransform(ImageTransform other) {
        // Copies the matrix, so the post* calls made on the copy leave the source transform as it
        // was.
        this(new Matrix(other.matrix), other.width, other.height, other.fineRotation);
    }

    public ImageTransform(int width, int height, float fineRotation) {
        this(new Matrix(), width, height, fineRotation);
    }


    public ImageTransform(Matrix matrix, int width, int height, float fineRotation) {
        if (fineRotation > 15f || fineRotation < -15f) {
            throw new IllegalArgumentException("Fine rotation outside of valid range");
        } else {
            // The matrix is stored as passed. The copy constructor passes in a fresh copy.
            this.matrix = matrix;
            this.width = width;
            this.height = height;
            this.fineRotation = fineRotation;
        }
    }

    public ImageTransform flipHorizontal() {
        ImageTransform transform = new ImageTransform(this);
        transform.matrix.postScale(-1f, 1f);
        transform.matrix.postTranslate(width, 0f);
        return transform;
    }
}
