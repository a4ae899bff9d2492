package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.realtimes.sdksupport.ErrorMessages;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.realtimes.sdksupport.SdkHelper;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PhotoCollageViewer starts the collage activity for a list of photos and
 * reports its result back through a {@link CollageViewingCompletionHandler}.
 * <p/>
 * To instantiate a PhotoCollageViewer you will need to provide an Android
 * {@link android.content.Context Context}. It must be an activity, since the
 * collage activity is started for result from it.
 * <p/>
 * The result status and result intent of the collage activity must be passed to
 * {@link #onActivityResult(int, int, Intent)}, which invokes the client callback.
 */
public class PhotoCollageViewer {

    public static final String OPTION_COLLAGE_DISPLAY_CONTEXT = "option_collage_display_context";
    public static final String OPTION_SHOW_TOAST_AFTER_COLLAGE_SAVE = "option_show_toast_after_collage_save";
    public static final String OPTION_SHOW_SMART_CENTER = "option_show_smart_center";

    public static final String OPTION_SAVED_PHOTOS_DIRECTORY = "option_saved_photos_directory";

    public static final String OPTION_SAVE_FILE_NAME = "option_save_file_name";
    public static final String OPTION_EXIT_COLLAGE_EDITOR_AFTER_SAVE = "option_exit_collage_editor_after_save";

    private Context context;
    private CollageViewingCompletionHandler completionHandler;
    private int requestCode;

    public PhotoCollageViewer(Context context) {
        this.context = context;
    }

    /**
     * Context in which the collage is displayed, see {@link #OPTION_COLLAGE_DISPLAY_CONTEXT}.
     */
    public enum CollageDisplayContext {
        COLLAGE,
        STICKER
    }

    /**
     * The callback on completion of the collage creation UI.
     */
    public interface CollageViewingCompletionHandler {

        /**
         * Invoked on completion of the collage creation UI.
         *
         * @param resultItems list of saved collage photos
         * @param error       The error, if any, returned the collage creation activity.
         */
        void onViewingCompleted(List<MediaItem> resultItems, Exception error);
    }

    /**
     * Creates a collage display UI.
     *
     * @param items            media items to place in collage; only photos are used
     * @param optionProperties the viewer options
     * @param requestCode      request code to use for the activity result. Please not it is the responsibility of the caller
     *                         to make sure the same request code is not used by other activities.
     * @param completionHandler It will be invoked on completion of the collage creation UI.
     * @throws RealTimesException if there are no photos among the media items or
     *                            the collage activity can't be started
     */
    public void createPhotoCollage(List<MediaItem> items, Map<String, Object> optionProperties,
                                   int requestCode, CollageViewingCompletionHandler completionHandler) throws RealTimesException {
        // Fails before any state is touched, so an uninitialized or invalid SDK leaves the
        // previous request code and handler untouched.
        RealTimesSDK.validateKey();
        // The request code and handler are stored before the intent is built, so an exception from
        // option validation or from building the intent leaves them set to the new values.
        this.requestCode = requestCode;
        this.completionHandler = completionHandler;
        SdkHelper.validateOptions(optionProperties);
        // Throws when the list holds no photo. A null list or null option map fails here with a
        // NullPointerException.
        Intent i = buildIntent(items, optionProperties);
        RtLogger.debug("PhotoCollageViewer", "SDK Version: " + VersionInfo.SDK_VERSION);
        startCollageActivity(i);
    }

    /**
     * Process a client activity result. The status and result intent data is expected
     * to be values corresponding to the client integrated caller acivity result.
     *
     * @param requestCode The {@link android.app.Activity#onActivityResult(int requestCode, int resultCode, Intent data) onActivityResult}
     *                       request code value - should be the same as ones provided on {@link #createPhotoCollage(List, Map, int, PhotoCollageViewer.CollageViewingCompletionHandler)}
     * @param resultCode  The resultCode activity result.
     * @param data        The returned data as provided in client activity result.
     *                       The data is expected to contain the serialized content describing the resut -specifically
     *                       a List of MediaItem
     * @return boolean true if the status is related to collage activity. Otherwise, false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored request code is reset to 0 after each result, so a caller using request code
        // 0 is matched even when no collage is pending.
        if (this.requestCode == requestCode) {
            Exception exception = null;
            PhotoCollageViewerResponse result = null;
            // Any result code other than RESULT_OK becomes an exception, including RESULT_CANCELED
            // when the user backs out. The message is looked up by result code, with a fixed text
            // when there is no entry.
            if (resultCode != Activity.RESULT_OK) {
                String msg = ErrorMessages.errorMessages.get(resultCode);
                if (msg == null){
                    msg = "RealTimes player returned unknown error";
                }
                exception = new RealTimesException(msg);
            }
            if (exception == null) {
                try {
                    // A null result intent makes the response constructor throw. That exception is
                    // passed to the handler rather than propagated.
                    result = new PhotoCollageViewerResponse(data);
                } catch (Exception releaseEx) {
                    exception = releaseEx;
                }

            }

            // The handler always receives a non-null list, which is empty whenever there is an
            // error.
            List<MediaItem> resultItems;
            if (result != null) {
                resultItems = result.getSavedCollagePhotoItems();
            } else {
                resultItems = new ArrayList<>();
            }
            try {
                if (this.completionHandler != null) {
                    this.completionHandler.onViewingCompleted(resultItems, exception);
                }
            } finally {
                // The reset runs even when the handler throws, so a second delivery of the same
                // result is not matched and the handler is never called twice.
                this.requestCode = 0;
                this.completionHandler = null;
            }

            return true;
        } else {
            return false;
        }
    }

    /*
     * Private helpers
     */

    private void startCollageActivity(Intent i) throws RealTimesException {
        // The cast fails for a non-Activity context. That failure is caught below and reported as
        // a RealTimesException with the ClassCastException as its cause.
        try {
            ((Activity) this.context).startActivityForResult(i, this.requestCode);
        } catch (Throwable t) {
            RealTimesException ex = new RealTimesException("Failed to start collage viewer");
            ex.initCause(t);
            throw ex;
        }
    }




    private Intent buildIntent(List<MediaItem> items, Map<String, Object> optionProperties) throws RealTimesException {
        Intent intent = new Intent(context, PhotoCollageActivity.class);

        // The action and data URI are set on an explicit component intent. They do not take part
        // in resolution but are visible to the collage activity.
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));

        // transform list of MediaItem to list of MediaItemProxy
        List<MediaItemProxy> itemProxies = new ArrayList<>();
        // Items of any other media type are silently dropped. A null element throws a
        // NullPointerException.
        for (MediaItem item : items) {
            if (item.getMediaType() == MediaType.PHOTO) {
                itemProxies.add(item.toProxy());
            }
        }
        if (itemProxies.isEmpty()) {
            throw new RealTimesException("Create collage failed - collage must include at least a single photo.");
        }
        intent.putExtra("Story", new PhotoCollageProxy(itemProxies));
        intent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        intent.putExtra("SDK_STANDALONE", true);

        // Checked before the loop because a caller-supplied directory is copied as-is and must not
        // be replaced by the default.
        boolean isSharedStorageExplicitlyConfigured = optionProperties.containsKey(OPTION_SAVED_PHOTOS_DIRECTORY);
        Bundle bundle = new Bundle();
        // the return intent and the sticker groups are passed as Parcelable, all other options as Serializable
        for (String k : optionProperties.keySet()) {
            // Each value must match the type its key is written as. A wrong type throws
            // ClassCastException here, before the activity is started.
            if (k.equals(StoryPlayer.OPTION_RETURN_INTENT)) {
                bundle.putParcelable(k, (Parcelable)optionProperties.get(k));
            }
            else {
                if (k.equals(StoryPlayer.OPTION_COLLAGE_STICKER_GROUPS)) {
                    bundle.putParcelableArrayList(k, (ArrayList)optionProperties.get(k));
                }
                else {
                    bundle.putSerializable(k, (Serializable)optionProperties.get(k));

                }
            }
        }

        if (!isSharedStorageExplicitlyConfigured) {
            // no directory given by the caller - use the default collage directory
            String key = OPTION_SAVED_PHOTOS_DIRECTORY;
            Map<String, Object> optionArr = new HashMap<>();
            // The default directory goes through ensureSharedDirectory, while a caller-supplied
            // one is passed unchanged.
            optionArr.put(key, IMPUtil.getAppDirectory("rtsdk/saved_collages"));
            SdkHelper.ensureSharedDirectory(optionArr, key, false);
            bundle.putSerializable(key, (Serializable)optionArr.get(key));
        }

        intent.putExtra("optionsBundle", bundle);

        return intent;
    }
}
