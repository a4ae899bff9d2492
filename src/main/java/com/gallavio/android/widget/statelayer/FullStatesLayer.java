/*
 * Shows one image layer whose look follows the thumbnail state flags, and adds upload and download
 * rules on top of the plain state setters. Each setter passes one flag to the inherited setState,
 * which applies it on the UI thread and refreshes the drawable state. setUploading and
 * setDownloading share the ONGOING flag, so each also sets its own TO_ flag and declines to clear
 * ONGOING while the other transfer is flagged.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;

import bd.com.robi.mydrive.R;

public class FullStatesLayer extends StateLayer {

    public FullStatesLayer(Activity activity) {
        super(activity);
        // The drawable is expected to pick its look from the custom state attributes that this
        // layer adds.
        setImageResource(R.drawable.all_layers);
    }

    @Override
    public void clearStates() {
        setOverQuota(false);
        setToUpload(false);
        setOngoing(false);
        setToDownload(false);
        setIsFacebook(false);
        setIsDropbox(false);
        setIsInstagram(false);
        setItemOverMaxSize(false);
    }

    @Override
    public void setDownloading(boolean downloading) {
        // Example: with TO_UPLOAD true, setDownloading(false) returns here, so ONGOING and its
        // pulsing animation stay on for the upload.
        if(!downloading && isToUpload()) return;

        //if doing download - file is for sure downloading - set it to download also
        if(downloading && !isToDownload()) setToDownload(true);

        setOngoing(downloading);
    }

    /**
     * Reads the map directly; when called off the UI thread, a value just passed to setState may
     * not be stored yet, because setState posts its write.
     */
    public boolean isToDownload() {
        return getState(ThumbnailState.TO_DOWNLOAD);
    }

    public boolean isToUpload() {
        return getState(ThumbnailState.TO_UPLOAD);
    }

    @Override
    public void setIsDropbox(boolean isDropbox) {
        setState(ThumbnailState.IS_DROPBOX, isDropbox);
    }

    @Override
    public void setIsFacebook(boolean isFacebook) {
        setState(ThumbnailState.IS_FACEBOOK, isFacebook);
    }

    @Override
    public void setIsInstagram(boolean isInstagram) {
        setState(ThumbnailState.IS_INSTAGRAM, isInstagram);
    }

    @Override
    public void setItemOverMaxSize(boolean isItemOverMaxSize) {
        setState(ThumbnailState.IS_OVERMAXSIZE, isItemOverMaxSize);
    }

    public void setOngoing(boolean ongoing) {
        setState(ThumbnailState.ONGOING, ongoing);
    }

    @Override
    public void setOverQuota(boolean overQuota) {
        setState(ThumbnailState.OVERQUOTA, overQuota);
    }

    @Override
    public void setToDownload(boolean toDownload) {
        setState(ThumbnailState.TO_DOWNLOAD, toDownload);
    }

    @Override
    public void setToUpload(boolean toUpload) {
        setState(ThumbnailState.TO_UPLOAD, toUpload);
    }

    @Override
    public void setUploading(boolean uploading) {
        // Mirror of setDownloading: ending an upload leaves ONGOING alone while TO_DOWNLOAD is
        // set.
        if(!uploading && isToDownload()) return;

        //if doing upload - file is for sure uploading - set it to upload also
        if(uploading && !isToUpload()) setToUpload(true);

        setOngoing(uploading);
    }
}
