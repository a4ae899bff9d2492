/*
 * Produces the per-frame GL transform that animates a still photo as a pan or a zoom.
 * startAnimation must run first: it sizes the photo against the view, upscaling small photos, and
 * picks an animation type, avoiding a repeat of the previous photo's type through a static shared
 * by every instance. getTransform is then called per frame with a time; for pans it computes the
 * pan distances lazily on its first call after a reset, using scaleX == -1 as the marker. Zooms
 * interpolate a uniform scale between 1 and zoomFactor.
 */
package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.gles.GlesTransform;
import com.altarel.util.RtLogger;

public class PhotoAnimation {

        /**
         * Converts a section's length into a pan margin in pixels in computePan.
         */
        static float frameRate = 24.0f;
        /*
          Divisor applied to duration, scaled size and scale factor to get the pan distance of panoramic photos.
         */
    static float durationScale = 8000.0f;
    static float zoomFactor = 1.25f;     // The max zoom in/out. If 1.25 then zooming will be from 1.0 to 1.25

        public enum PhotoAnimationType {
            MoveNW,
            MoveSE,
            ZoomIn,
            ZoomOut,
            None,
            Undefined;
        /**
         * Shared across every PhotoAnimation so that consecutive photos avoid repeating a type; it
         * starts as Undefined, so the first automatic choice is MoveNW.
         */
        private static PhotoAnimationType lastAnimationType = Undefined;

            // Cycles through the animated types, skipping None and Undefined
            public PhotoAnimationType next() {
                // The last two ordinals, None and Undefined, wrap to 0: ZoomOut (3) gives index 4,
                // which is at least max, so MoveNW; None and Undefined also give MoveNW.
                int excluded = this.ordinal();
                int ind = excluded + 1;
                int max = PhotoAnimationType.values().length - 2;
                if (ind >= max)
                    ind = 0;
                return PhotoAnimationType.values()[ind];
            }
        }

    private boolean panoramic;
    private boolean orientedAsTarget;
    GlesTransform transform;
    int viewWidth;
    int viewHeight;
    private PhotoAnimationType animationType;
    private int scaledWidth;
    private int scaledHeight;

    private PhotoTrackSection currentPhoto;

    // Holds the current pan parameters for the photo
    float panX;
    float panY;
    /**
     * A scaleX of -1 marks the pan values as stale; only scaleX is tested.
     */
    float scaleX;
    float scaleY;

    public PhotoAnimation(int viewWidth, int viewHeight) {
        this.scaleX = this.scaleY = -1.0f;
        this.transform = new GlesTransform();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.animationType = PhotoAnimationType.Undefined;
    }

    /**
     * A square counts as portrait because the comparison is strict: a 1000x1000 photo in a
     * 1920x1080 view does not match.
     */
    private boolean sameOrientation(int width, int height) {
        return (viewWidth > viewHeight) == (width > height);
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public PhotoAnimationType chooseAnimation(final PhotoTrackSection photo) {
        // An explicit type on the section wins and does not update lastAnimationType.
        if (  photo.getAnimationType() != PhotoAnimationType.Undefined ) {
            this.animationType = photo.getAnimationType();
            return this.animationType;
        }

        PhotoAnimationType currentAnimation = PhotoAnimationType.lastAnimationType;
        // Rotation codes of 5 and above swap width and height before comparing.
        int width = photo.getRotation() < 5 ? photo.getWidth() : photo.getHeight();
        int height = photo.getRotation() < 5 ? photo.getHeight() : photo.getWidth();
        do {
            currentAnimation = currentAnimation.next();
        }
        // Since && binds tighter than ||, this retries on any of three cases: a repeat of the last
        // type, a pan for an unscaled photo whose orientation differs from the view, or a zoom for
        // a scaled photo.
        while (
                currentAnimation == PhotoAnimationType.lastAnimationType ||
                        !sameOrientation(width, height) && !photo.isScaled() && (
                                currentAnimation == PhotoAnimationType.MoveNW ||
                                        currentAnimation == PhotoAnimationType.MoveSE
                        ) ||
                        photo.isScaled() && (
                                currentAnimation == PhotoAnimationType.ZoomIn ||
                                        currentAnimation == PhotoAnimationType.ZoomOut
                        )
        );
        this.animationType = currentAnimation;
        PhotoAnimationType.lastAnimationType = currentAnimation;
        RtLogger.debug("RP-RT-Engine", "Determined animation for photo: " + photo.toString() + " Animation is: " + this.animationType);
        return this.animationType;
    }

    public boolean isCurrentPhoto(PhotoTrackSection photo) {
        // Compares by reference, so an equal but distinct section is not current.
        return currentPhoto != null && currentPhoto == photo;
    }

    public void startAnimation(PhotoTrackSection photo) {
        // A zero dimension means the image is not loaded yet; the method returns without changing
        // any state, so the previous photo stays current.
        if (photo.getWidth() == 0 || photo.getHeight() == 0) {
            RtLogger.warn("RP-RT-Engine", "Trying to start animation while image not ready yet.");
            return;
        }
        RtLogger.info("RP-RT-Engine", "Starting animation");
        float scaleF = 1.0f;

        int photoWidth = photo.getRotation() < 5 ? photo.getWidth() : photo.getHeight();
        int photoHeight = photo.getRotation() < 5 ? photo.getHeight() : photo.getWidth();
        if ((photoWidth < this.viewWidth || photoHeight < this.viewHeight) && !photo.isScaled()) {
            scaleF = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, photoWidth, photoHeight, this.viewWidth, this.viewHeight);
            // The factor is clamped to at least 1, so photos are only enlarged here, never shrunk.
            if (scaleF < 1.0f) {
                scaleF = 1.0f;
            } else {
                RtLogger.warn("RP-RT-Engine", "Upscaling picture to be able to animate it. Factor=" + scaleF);
            }
        }

        this.scaledWidth = (int) (photoWidth * scaleF);
        this.scaledHeight = (int) (photoHeight * scaleF);
        this.orientedAsTarget = sameOrientation(this.scaledWidth, this.scaledHeight);
        this.panoramic = photo.isScaled();

        this.chooseAnimation(photo);

        RtLogger.info("RP-RT-Engine", "Determined parameters for original photo (w/h): " + photoWidth + "/" + photoHeight + " AnimType=" + this.animationType + "  Scaled (w/h): " + this.scaledWidth + "/" + this.scaledHeight + "  Panoramic:" + this.panoramic + "  OrientedAsTgt:" + this.orientedAsTarget);
        currentPhoto = photo;
        // Forces computePan to run again on the next pan frame for this photo.
        this.resetScale();
    }

    public void resetScale() {
        this.scaleX = -1.0f;
    }

    /**
     * The parameters scaleX and scaleY shadow the fields; the panoramic branches read the
     * parameters, the others write the fields.
     */
    public void computePan(PhotoTrackSection photo, float scaleX, float scaleY) {
        if (this.animationType == PhotoAnimationType.MoveNW || this.animationType == PhotoAnimationType.MoveSE) {
            if (!this.panoramic) {
                // With a length of 5000 this gives 5 × 24 = 120; a 1920x1080 photo then scales by
                // 2040/1920 and 1200/1080, and in a 1920x1080 view both limits are 120, so panX =
                // panY = 120.
                int margin = (int) (photo.getLength() / 1000 * frameRate);
                int sw = margin + this.scaledWidth;
                int sh = margin + this.scaledHeight;
                this.scaleX = ((float) sw) / (float) this.scaledWidth;
                this.scaleY = ((float) sh) / (float) this.scaledHeight;

                int swOut = (int) Math.ceil(this.scaledWidth * this.scaleX);
                int shOut = (int) Math.ceil(this.scaledHeight * this.scaleY);
                int xLimit = Math.max(swOut - viewWidth, 0);
                int yLimit = Math.max(shOut - viewHeight, 0);
                this.panX = Math.min(margin, xLimit);
                this.panY = Math.min(margin, yLimit);

                if (this.panX < margin) {
                    this.panY = Math.min(margin, yLimit);
                } else if (this.panY < margin) {
                    this.panX = Math.min(margin, xLimit);
                }
            } else if (this.scaledWidth > this.scaledHeight) {
                this.panY = 0.0f;
                if (photo.getRotation() < 5) {
                    this.panX = photo.getLength() * scaledWidth * scaleX / PhotoAnimation.durationScale;
                } else {
                    this.panX = photo.getLength() * scaledWidth * scaleY / PhotoAnimation.durationScale;
                }
                this.scaleY = this.scaleX = 1.0f;
            } else {
                this.panX = 0.0f;
                if (photo.getRotation() < 5) {
                    this.panY = photo.getLength() * scaledHeight * scaleY / PhotoAnimation.durationScale;
                } else {
                    this.panY = photo.getLength() * scaledHeight * scaleX / PhotoAnimation.durationScale;
                }
                this.scaleY = this.scaleX = 1.0f;
            }
            // The larger factor is used on both axes so the photo keeps its aspect ratio; the
            // 1920x1080 example ends at 1200/1080 on both.
            this.scaleX = this.scaleY = Math.max(this.scaleX, this.scaleY);
        }
    }

    public GlesTransform getTransform(PhotoTrackSection photo, long time, float scaleX, float scaleY) {
        if (this.animationType == PhotoAnimationType.None) {
            this.transform.set(0, 0, scaledWidth, scaledHeight, 1.0f, 1.0f);
            return this.transform;
        }

        float progress = photo.getProgressAt(time);
        if (this.animationType == PhotoAnimationType.MoveNW || this.animationType == PhotoAnimationType.MoveSE) {
            // Pan values are computed once per photo, on the first pan frame after resetScale.
            if (this.scaleX == -1.0f) {
                computePan(photo, scaleX, scaleY);
            }
            if (this.animationType == PhotoAnimationType.MoveNW) {
                // The offset runs from -pan/2 at progress 0 to +pan/2 at progress 1, so panX = 120
                // moves from -60 to 60; MoveSE below runs the same range in reverse. Each term is
                // cast to int separately.
                this.transform.set(
                        (int) (-this.panX * (1.0f - progress)) + (int) (this.panX / 2.0f),
                        (int) (-this.panY * (1.0f - progress)) + (int) (this.panY / 2.0f),
                        this.scaledWidth,
                        this.scaledHeight,
                        this.scaleX,
                        this.scaleY);
            } else {
                this.transform.set(
                        (int) (-this.panX * progress) + (int) (this.panX / 2.0f),
                        (int) (-this.panY * progress) + (int) (this.panY / 2.0f),
                        this.scaledWidth,
                        this.scaledHeight,
                        this.scaleX,
                        this.scaleY);
            }
        } else {
            // Every type other than None and the two pans lands here, Undefined included; only
            // ZoomIn grows with progress, the rest shrink. With zoomFactor 1.25 a width of 1920
            // gives a crop of 2400, and the scale runs from 1.0 to 1.25.
            int cropWidth = (int) Math.ceil(this.scaledWidth * PhotoAnimation.zoomFactor);
            int cropHeight = (int) Math.ceil(this.scaledHeight * PhotoAnimation.zoomFactor);
            scaleX = scaleY = 1.0f + (PhotoAnimation.zoomFactor - 1.0f) * (this.animationType == PhotoAnimationType.ZoomIn ? progress : (1.0f - progress));
            this.transform.set(0, 0, cropWidth, cropHeight, scaleX, scaleY);
        }
        return this.transform;
    }
}
