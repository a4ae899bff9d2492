package com.altarel.realtimes.photobook;

/**
 * Photobook build options
 */
public class PhotoBookOptions {
    private int targetNumber;
    private int minSize;
    private float maxAspectRatio;

    /**
     * Create a new PhotoBookOptions with default number of heroes
     */
    public PhotoBookOptions() {
        this(30);
    }

    /**
     * Get maximum aspect ratio option used when building Photobook
     * @return  maximum aspect ratio option
     */
    public float getMaxAspectRatio() {
        return maxAspectRatio;
    }

    /**
     * Get minimum size option used when building Photobook
     * @return  minimum size option
     */
    public int getMinSize() {
        return minSize;
    }

    /**
     * Get the target number of hero frames used when building Photobook
     * @return  target number of hero frames
     */
    public int getTargetNumber() {
        return targetNumber;
    }

    /**
     * Creates a new PhotoBookOptions with requested number of heroes
     * @param targetNumber number of hero frames to be extracted in the Photobook
     */
    public PhotoBookOptions(int targetNumber) {
        // Defaults: minimum size 500 and maximum aspect ratio 1.9.
        this(targetNumber, 500, 1.9F);
    }

    public PhotoBookOptions(int targetNumber, int minSize, float maxAspectRatio) {
        // At least one hero is required; minSize and maxAspectRatio are not checked.
        if (targetNumber < 1) {
            throw new IllegalArgumentException("targetNumber must be >= 1");
        }
        this.targetNumber = targetNumber;
        this.minSize = minSize;
        this.maxAspectRatio = maxAspectRatio;
    }
}
