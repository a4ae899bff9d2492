package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.ui.application.AnimationEditorActivity;

import java.io.IOException;
import java.util.List;

/**
 * AnimationEditor class lets the developer start the animation editor for a list of photos.
 */
public class AnimationEditor {

    private Activity activity;

    public AnimationEditor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the size of a local image file without decoding it, swapping width and height
     * when the Exif orientation is rotated.
     * @param imageUri Uri of an image to be processed
     * @return Size of the image in pixels, or null if it is not a local file or its Exif data cannot be read.
     */
    private static Size getImageSize(Uri imageUri) {
        // Only file: URIs can be measured. Content URIs give null and fall back to the default
        // size.
        if (!isLocalFile(imageUri)) {
            return null;
        }

        // Get size without fully decoding the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this only fills outWidth and outHeight. No bitmap is
        // returned.
        BitmapFactory.decodeFile(imageUri.getPath(), options);
        try {
            // Orientations 5 to 8 are rotated by 90 degrees
            int orientation = readOrientation(imageUri.getPath());
            final boolean swapDimensions = (orientation >= 5 && orientation <= 8);
            int w = swapDimensions ? options.outHeight : options.outWidth;
            int h = swapDimensions ? options.outWidth : options.outHeight;
            return new Size(w, h);
        }
        catch (IOException e) {
            return null;
        }
    }

    private static int readOrientation(String imagePath) throws IOException {
        final androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(imagePath);
        int rawOrientation = exifReader.getAttributeInt("Orientation", 1);
        // An undefined orientation is treated as normal
        if (rawOrientation == 0) {
            return  1;
        }
        else {
            return rawOrientation;
        }
    }

    private static boolean isLocalFile(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * Determines the size of the animation with given mediaItem, maxDimension and animation ratio.
     *
     * The size of the mediaItem is used; if it is not set and the asset type is PHOTO, the image file is read
     * to determine it. If a valid size is found, a new size with its aspect ratio is returned in which the larger
     * dimension equals maxDimension. Otherwise a default size based on maxDimension and ratio is returned.
     * @param mediaItem User's media item provided to AnimationEditor
     * @param maxDimension Largest dimension of the animation (it can be width or height)
     * @param defaultRatio Ratio of the default animation size
     * @return Size of possible animation
     */
    public static Size getAnimationSizeFromFirstImage(MediaItem mediaItem, int maxDimension, float defaultRatio) {
        // For example, a dimension of 1080 with a ratio of 1.5 gives a default of 1080x720.
        Size defaultSize = new Size(maxDimension,(int) (maxDimension / defaultRatio));
        Size animationSize = new Size(mediaItem.getWidth(), mediaItem.getHeight());
        Uri mediaAssetUri = mediaItem.getAssetUri();

        // Only photos are measured from the file. A video with no size goes straight to the
        // default.
        if ((animationSize.getWidth() == 0 || animationSize.getHeight() == 0) && mediaItem.getMediaType() == MediaType.PHOTO) {
            animationSize = getImageSize(mediaAssetUri);
        }

        if (animationSize != null && !(animationSize.getWidth() == 0 || animationSize.getHeight() == 0)) {
            float ratio = ((float) animationSize.getWidth() / animationSize.getHeight());
            // For landscape, width is pinned to the given dimension. For example, 4000x3000 with
            // 1080 gives 1080x810. Otherwise height is pinned.
            if (ratio > 1) {
                animationSize = new Size(maxDimension,(int) (maxDimension / ratio));
            } else {
                animationSize = new Size((int) (maxDimension * ratio), maxDimension);
            }
        } else {
            animationSize = defaultSize;
        }

        return animationSize;
    }

    /**
     * Workflow for starting the {@link AnimationEditorActivity}
     */
    public void startAnimationEditor(List<MediaItem> mediaItemList, AnimationEditorOptions options, int requestCode) throws RealTimesException {
        // Check that there are between 2 and 30 photos
        if (mediaItemList.size() < 2) {
            throw new RealTimesException("Error starting animationeditor: Minimal number of photos to create animatin is 2");
        }
        if (mediaItemList.size() > 30) {
            throw new RealTimesException("Error starting animationeditor: Max number of photos in animation is 30");
        }
        // Check that all items are only photos
        for (MediaItem mediaItem : mediaItemList) {
            if (mediaItem.getMediaType() != MediaType.PHOTO) {
                throw new RealTimesException("Error starting animationeditor: only photos can be used for creating animation");
            }
        }

        // The key is checked after the list is validated, so input errors are reported even when
        // the key is invalid.
        RealTimesSDK.validateKey();

        if (options == null) {
            options = new AnimationEditorOptions();
        }
        // When no save directory is given, output goes to the activity's cache directory.
        if (options.getSaveDir() == null) {
            options.setSaveDir(activity.getCacheDir().getAbsolutePath());
        }

        Story story = new Story(StoryType.AD_HOC, mediaItemList, "Animation");
        Intent intent = new Intent(activity, AnimationEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AnimationEditorActivity.ANIMATION_EDITOR_OPTIONS, options);
        intent.putExtra(AnimationEditorActivity.ANIMATION_EDITOR_BUNDLE, bundle);
        intent.putExtra("Story", story.toStoryProxy());
        // The extras keys and values are read by AnimationEditorActivity, so they must stay in
        // sync with it.
        intent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        intent.putExtra("SDK_STANDALONE", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
