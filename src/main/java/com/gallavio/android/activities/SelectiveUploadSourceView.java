package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.activities.browse.MediaMetadataAdapter;
import com.gallavio.android.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.util.DisposableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Page of the selective upload screen for a device source: the source's items, with the
 * device's folders, to pick for upload. Its controller is the selective upload controller.
 */
public abstract class SelectiveUploadSourceView extends FullSourceView {

    /**
     * As on the music page, a fresh page scans the device: the items that the source does not
     * hold yet join its excluded items (not backed up), which the page lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MediaScannerOptions options = new MediaScannerOptions();
            options.excludeAllNewItems = true;
            options.isEnabled = true;
            getLifecycleDisposables().add(getSourceContext().getScanner().scan(options)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> getSettings().refresh(), DisposableUtils.LOG_ERROR));
        }
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidSelectiveUploadViewController(this, controller);
    }

    @Override
    public AndroidSelectiveUploadViewController getSettings() {
        return (AndroidSelectiveUploadViewController) super.getSettings();
    }

    /**
     * The screen that hosts the page.
     */
    protected Object getParentScreen() {
        return getActivity();
    }

    /**
     * Groups the items in sections by the order of the source.
     */
    protected MediaMetadataAdapter.SectionProvider getSectionProvider() {
        return createSectionProvider();
    }

    /**
     * Runs the action on the page's thread.
     */
    protected void post(Runnable action) {
        runOnUiThread2(action);
    }
}
