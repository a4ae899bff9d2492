/*
 * A label cover for file operations: setFileName sets colour and icon from a bare name without
 * binding an item. It runs on the caller's thread, so it should be called from the UI thread.
 */
package com.gallavio.android.thumbnail;

import android.app.Activity;

import bd.com.robi.mydrive.R;

public class FileOperationThumbnailView extends FileLabelCoverThumbnailView {

    public FileOperationThumbnailView(Activity activity) {
        super(activity);
    }

    public void setFileName(String name) {
        setFileIcon(name, getResources(), getActivity());
    }
    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail_operation;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }
}
