package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.altarel.IMP.ui.application.PhotoEditorLauncher;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

import java.io.File;

/**
 * Provides support for editing of Media items.
 */
public class MediaItemEditor {

    // Members
    private Activity activity;

    /**
     * Constructor
     * @param callerActivity The activity from which the MediaItemEditor is launched.
     */
    public MediaItemEditor(Activity callerActivity) {
        this.activity = callerActivity;
    }

    /**
     * Starts the photo editor and saves the result into the downloads folder.
     * @param mediaItem The MediaItem to edit.
     * @param requestCode The request code that is passed to caller's onActivityResult() method when the photo editor activity is closed.
     * @throws RealTimesException
     */
    public void startPhotoEditor(MediaItem mediaItem, PhotoEditorOptions options, int requestCode) throws RealTimesException {
        startPhotoEditor(mediaItem, options, requestCode, null);
    }

    /**
     * Starts the photo editor.
     * @param mediaItem The MediaItem to edit.
     * @param requestCode The request code that is passed to caller's onActivityResult() method when the photo editor activity is closed.
     * @throws RealTimesException
     */
    public void startPhotoEditor(MediaItem mediaItem, PhotoEditorOptions options, int requestCode, File outputDirectory) throws RealTimesException  {

        // validate media item
        if (mediaItem == null || mediaItem.getAssetUri() == null || mediaItem.getMediaType() != MediaType.PHOTO)
            throw new RealTimesException("Error starting photo editor: media item must be valid photo.");

        // set the output directory
        outputDirectory = (outputDirectory != null) ? outputDirectory : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // validate key
        RealTimesSDK.validateKey();

        // create and start the intent
        String mediaItemPath = mediaItem.getAssetUri().toString();
        Intent intent = PhotoEditorLauncher.createEditorIntent(this.activity, mediaItemPath, outputDirectory, options, "App");
        // The result arrives in the caller activity's onActivityResult with this request code.
        this.activity.startActivityForResult(intent, requestCode);
    }
}
