package com.altarel.realtimes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.vision.face.FaceDetector;

import app.curation.FaceScorer;
import app.curation.LocalPhotoAnalysis2;
import app.curation.PhotoScoreCalculator;
import app.curation.ScoredTimeRange;
import app.curation.StoryScore;
import app.curation.ThumbnailDecoder;
import app.curation.VideoSceneCuration;

import com.altarel.util.ContentUriUtils;
import com.altarel.util.RtLogger;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Provides methods for analyzing videos and photos to store curation (scoring) information
 * to {@link MediaItem}s or {@link Story}s.
 * <p>
 * Curation information can be retrieved from {@link MediaItem#getCurationInfo()}
 *
 */
public class Curator {


    /**
     * Context used to access content and resources
     */
    private android.content.Context context;
    /**
     * Maximum number of scenes kept for each video.
     */
    public static final int SCENE_COUNT_LIMIT = 10;

    /**
     * @param context Application context used for processing purposes
     */
    public Curator(final Context context) throws InvalidSDKKeyException {
        RealTimesSDK.validateKey();
        this.context = context;
    }

    /**
     * Returns if the file name is to be consider a screenshot or not.
     */
    private static boolean isScreenshotName(String fileName) {
        // When there is no '.', lastIndexOf gives -1, so ext becomes the whole name.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1); // next to the last index

        // Any PNG file counts as a screenshot, not only files named screenshot_.
        return (fileName.toLowerCase().startsWith("screenshot_") || ext.toLowerCase().equals("png"));
    }

    private boolean isScreenshot(MediaItem mediaItem) {

        boolean screenshot = false;
        try {
            Uri assetUri = mediaItem.getAssetUri();
            if (ContentUriUtils.isFileUri(assetUri)) {
                // A file URI with no path segment gives null, which throws in isScreenshotName and
                // is caught below as "not a screenshot".
                return isScreenshotName(assetUri.getLastPathSegment());
            } else if (ContentUriUtils.isContentUri(assetUri)) {
                // Check the file header for the PNG signature
                ContentResolver cr = context.getContentResolver();
                byte[] buffer = new byte[4];
                try (InputStream fis = cr.openInputStream(assetUri)) {
                    int i = fis.read(buffer, 0, buffer.length);
                    // A content URI is judged by its first four bytes, the PNG signature, not by
                    // its name.
                    if (i == 4 && buffer[0] == (byte) 0x89 && buffer[1] == 'P' && buffer[2] == 'N' && buffer[3] == 'G') {
                        screenshot = true;
                    }
                } catch (Exception e) {
                }
            } else if ("rtexternal".equals(assetUri.getScheme()) && (assetUri.getLastPathSegment() != null)) {
                return isScreenshotName(assetUri.getLastPathSegment());
            }
        } catch (Exception e) {
            RtLogger.errorWithThrowable("RP-VideoCuration", "isScreenshot failed, assuming false ", e);
            screenshot = false; // not screenshot
        }
        return screenshot;
    }


    /**
     * Attempt to load the bitmap of a photo mediaItem.
     *
     * @return the bitmap, or null if it could not be loaded
     */
    private Bitmap loadBitmap(MediaItem photo) {
        try {
            Uri photoAssetUri = photo.getAssetUri();
            if (!isSupportedUri(photoAssetUri)) {
                return null;
            }

            return new ThumbnailDecoder().decodeUri(photoAssetUri, context.getContentResolver());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Analyses the images and populates them with {@link CurationInfo}
     * <p>
     * IMPORTANT: If a video cannot be scored, then its CurationInfo is set to NULL.
     *
     * @param items      cannot be null
     * @param criteria   unused
     * @param onProgress Listener to notify progress and completion
     */
    public void curateItems(List<MediaItem> items, Map<String, Object> criteria, OnCurationListener onProgress) {

        if (onProgress != null) {
            onProgress.onCurationStarted(Curator.this);
        }

        // doneCount is a double, so the progress value is a real fraction. Progress is reported
        // before the increment, so values go from 0 up to (n-1)/n, and completion marks the end.
        double doneCount = 0, totalCount;
        CurationInfo curationInfo;
        StoryScore curationResult;//holds score information form analysis


        // An empty list runs no iterations, so the division by zero never happens.
        totalCount = items.size();

        // A single detector is shared across all photos and released in the finally block, even if
        // scoring throws.
        final FaceDetector faceDetector = FaceScorer.createDefaultDetector();
        try {
            for (MediaItem mediaItem : items) {

                if (mediaItem.getMediaType() == MediaType.PHOTO) {

                    final Bitmap bitmap = loadBitmap(mediaItem);

                    if (bitmap != null) {
                        RtLogger.verbose("RP-VideoCuration", "" + mediaItem.getTitle());
                        PhotoScoreCalculator photoScoreCalculator = new PhotoScoreCalculator(bitmap, faceDetector);
                        curationResult = photoScoreCalculator.toScores();
                    } else {
                        // Bitmap could not be loaded: use fallback scores
                        curationResult = new LocalPhotoAnalysis2(0.181f, -1, new Signature(new byte[8]), null);
                    }

                    boolean screenshot = isScreenshot(mediaItem);
                    curationInfo = new CurationInfo(curationResult, screenshot);
                } else {
                    // Videos with unsupported URIs get a null CurationInfo, as the method
                    // documentation says.
                    curationInfo = curationInfoFor(mediaItem);
                }

                mediaItem.setCurationInfo(curationInfo);
                if (onProgress != null) {
                    onProgress.onCurationProgress(Curator.this, doneCount / totalCount);
                    doneCount++;
                }
            }

            if (onProgress != null) {
                onProgress.onCurationCompleted(Curator.this);
            }
        } finally {
            faceDetector.release();
        }

    }

    /**
     * @param story  cannot be null
     * @param criteria   unused
     * @param onProgress Listener to notify progress and completion
     */
    public void curateStory(Story story,
                            Map<String, Object> criteria,
                            OnCurationListener onProgress) {
        curateItems(story.getItems(), criteria, onProgress);
    }

    /**
     * Score and return a CurationInfo for the mediaItem.
     *
     * @return null if the asset location is unsupported
     */
    private CurationInfo curationInfoFor(MediaItem mediaItem) {
        Uri videoAssetUri = mediaItem.getAssetUri();
        if (!ContentUriUtils.isContentUri(videoAssetUri) && !ContentUriUtils.isFileUri(videoAssetUri)) {
            // Unsupported location
            return null;
        }

        // The two 5000 ms arguments are passed as-is to VideoSegmentScorer. What they mean is
        // defined by that class.
        List<ScoredTimeRange> sceneList = topSegments((new VideoSceneCuration(context, 5000L, 5000L)).mapItem(mediaItem));

        VideoSegmentScore[] sceneScores = toSegmentScores(sceneList);

        // maxScore returns -Float.MAX_VALUE when there are no scenes, so a video with no segments
        // gets that value as its score.
        return new CurationInfo(maxScore(sceneScores), sceneScores, "1c", false);
    }

    /**
     * Sorts the scenes by descending score and keeps at most SCENE_COUNT_LIMIT of them.
     */
    private List<ScoredTimeRange> topSegments(List<ScoredTimeRange> sceneList) {
        // Sorts in place, so the list returned by the scorer is reordered.
        Collections.sort(sceneList, Collections.reverseOrder(new Comparator<ScoredTimeRange>() {

            @Override
            public int compare(ScoredTimeRange scoredTimeRange, ScoredTimeRange scoredTimeRange1) {
                return Double.compare(scoredTimeRange.getScore(), scoredTimeRange1.getScore());
            }
        }));

        int count = sceneList.size();
        count = Math.min(SCENE_COUNT_LIMIT, count);

        // subList returns a view backed by the sorted list, not a copy.
        return sceneList.subList(0, count);
    }

    private float maxScore(VideoSegmentScore[] scenes) {
        float max = -Float.MAX_VALUE;
        for (VideoSegmentScore scene : scenes) {
            if (scene.getScore() > max) {
                max = scene.getScore();
            }
        }
        return max;
    }

    private static boolean isSupportedUri(Uri videoAssetUri) {
        return (ContentUriUtils.isContentUri(videoAssetUri) || ContentUriUtils.isFileUri(videoAssetUri));
    }

    private VideoSegmentScore[] toSegmentScores(List<ScoredTimeRange> segments) {
        VideoSegmentScore[] segmentScores = new VideoSegmentScore[segments.size()];

        for (int i = 0; i < segments.size(); i++) {
            ScoredTimeRange segment = segments.get(i);
            segmentScores[i] = new VideoSegmentScore(segment.getStart(), segment.getDuration(), (float) segment.getScore());
        }

        return segmentScores;
    }

    /**
     * Interface definition for a callback to be invoked regularly
     * as scoring actions progresses.
     */
    public interface OnCurationListener {
        /**
         * Called as a scoring action starts
         */
        public void onCurationStarted(Curator curator);

        /**
         * Called as a scoring action progresses
         *
         * @param progress Value between 0 (meaning 0%) to 1 (meaning 100%)
         */
        public void onCurationProgress(Curator curator, double progress);

        /**
         * Called as a scoring action completes
         */
        public void onCurationCompleted(Curator curator);
    }

}
