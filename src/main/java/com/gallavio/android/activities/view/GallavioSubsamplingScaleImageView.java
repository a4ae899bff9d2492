/*
 * Image view that zooms large images by subsampling, capped at 4x and oriented from EXIF data. It
 * computes the fit scale, the largest scale at which the whole image fits the view, swapping
 * source width and height when the image is rotated 90 or 270 degrees. That scale is used to tell
 * whether the user has zoomed past it and to reset to it. Clicks go to an optional single tap
 * listener.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Subsampling scale image view with fit-to-screen zoom helpers
 * and an optional single tap listener.
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {


    // Optional gesture listener, for taps
    private SingleTapListener singleTapListener;


    public interface SingleTapListener {
        void onSingleTap();
    }


    public GallavioSubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        // Zoom stops at 4 view pixels per source pixel.
        setMaxScale(4.0f);
        setOrientation(ORIENTATION_USE_EXIF);
    }

    public boolean isZoomedBeyondFit() {
        return (getScale() > getFitScreenScale());
    }

    public void resetZoom() {
        // Only the scale returns to fit; the current center is kept.
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }

    public float getFitScreenScale() {
        int w = 0;
        int h = 0;
        // At 90 or 270 degrees the image's on-screen width is its source height, so the two
        // dimensions are swapped.
        if (getAppliedOrientation() == SubsamplingScaleImageView.ORIENTATION_90 || getAppliedOrientation() == SubsamplingScaleImageView.ORIENTATION_270) {
            w = getSHeight();
            h = getSWidth();
        } else {
            w = getSWidth();
            h = getSHeight();
        }

        float scaleWidth = (float)getWidth() / (float)w;
        float scaleHeight = (float)getHeight() / (float)h;

        // The smaller ratio makes both sides fit. Example: a 1080x1920 view and a 4000x3000 source
        // give 0.27 and 0.64, so 0.27; rotated 90 degrees the ratios are 0.36 and 0.48, so 0.36.
        return Math.min(scaleWidth, scaleHeight);
    }

    @Override
    public boolean performClick() {
        // Returns true only when a listener took the tap. Otherwise it returns false without
        // calling the base performClick.
        if (singleTapListener != null) {
            singleTapListener.onSingleTap();
            return true;
        } else {
            return false;
        }
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public void setZoomable(boolean zoomable) {
        // Forwards to setZoomEnabled.
        setZoomEnabled(zoomable);
    }
}
