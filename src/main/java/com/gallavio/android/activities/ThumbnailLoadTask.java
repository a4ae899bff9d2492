package com.gallavio.android.activities;

import android.os.AsyncTask;

import com.gallavio.client.ui.VersionInfo;
import com.gallavio.util.AppLogger;

import java.lang.ref.WeakReference;

/**
 * Loads the image of a preview page in the background and hands it to the page, if the page is
 * still there.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, Object> {

    private final WeakReference<CollectionItemPreviewFragment> pageRef;
    private final VersionInfo.VersionSupplier supplier;

    public ThumbnailLoadTask(CollectionItemPreviewFragment page, VersionInfo.VersionSupplier supplier) {
        this.pageRef = new WeakReference<>(page);
        this.supplier = supplier;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            return supplier.get();
        } catch (Exception e) {
            AppLogger.error("ThumbnailLoadTask", () -> "Cannot load the preview", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object content) {
        CollectionItemPreviewFragment page = pageRef.get();
        if (page != null && page.isAdded()) {
            page.onResourceLoaded(content);
        }
    }
}
