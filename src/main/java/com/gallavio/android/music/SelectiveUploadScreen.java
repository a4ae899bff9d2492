/*
 * Music upload screen that, only on first creation, runs a media scan excluding all new items and
 * records in the loading flag whether that scan is still running. The flag decides what the empty
 * view shows (a progress layout or placeholder texts), which select-all/none entries are visible,
 * and the scan state reported to the settings controller. getSettings lazily creates the music
 * selective-upload controller that the menu callbacks and the scan completion share. The scan's
 * subscription is kept in a CompositeDisposable and disposed in onDestroy.
 */
package com.gallavio.android.music;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.ScanExecutor;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.ui.view.SettingsView;
import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Music Selective Upload Screen
 *
 */
public class SelectiveUploadScreen extends UploadSourceScreen implements SettingsView {

    /**
     * Set when the scan subscription starts and cleared in doFinally, which RxJava runs after
     * completion, error or disposal.
     */
    private boolean loading = false;
    private CompositeDisposable disposables = new CompositeDisposable();

    public SelectiveUploadScreen() {
        // Needed so the fragment receives the options-menu callbacks below.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner comes from the source context, so there is nothing to scan without it.
        if (getSourceContext() == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }
        // A null saved state means a fresh creation; after recreation from saved state no scan
        // starts and loading stays false.
        boolean force = savedInstanceState == null;
        if (force) {
            ScanExecutor scanner = getSourceContext().getScanner();
            MediaScannerOptions options = new MediaScannerOptions();
            options.excludeAllNewItems = true;
            options.isEnabled = true;
            disposables.add(
                    scanner.scan(options)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) subscription -> loading = true)
                            .doFinally((io.reactivex.functions.Action) () -> loading = false)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                // On success the controller learns the scan is over and the empty
                                // state is refreshed; errors are only logged through
                                // DisposableUtils.LOG_ERROR.
                                if (getSettings() != null) {
                                    getSettings().onScanStateChanged(false);
                                    updateEmptyState(true);
                                }
                            }, DisposableUtils.LOG_ERROR));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The multiselect entry added by the parent menu is removed from this screen.
        MenuItem enterMultiSelectItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiSelectItem != null) {
            menu.removeItem(enterMultiSelectItem.getItemId());
        }
        // Reports the current loading value so a menu rebuilt mid-scan still shows the scan as
        // running.
        if (getSettings() != null) {
            getSettings().onScanStateChanged(loading);
            updateEmptyState(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels a scan still in progress, which also clears loading through doFinally.
        DisposableUtils.disposeQuietly(disposables);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem selectAllItem = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneItem = menu.findItem(R.id.menuid_multiselect_selectnone);

        // Example: with 3 items, select-all is shown and select-none hidden; with 0 items and no
        // scan running both are hidden.
        if (selectAllItem != null && selectNoneItem != null && gridController != null) {
            if (getSettings().getItemCount() > 0 || loading) {
                //At least one item is loaded or loading is in progress
                selectAllItem.setVisible(true);
                selectNoneItem.setVisible(false);
            } else {
                //No items loaded yet: no select All/None item is necessary
                selectAllItem.setVisible(false);
                selectNoneItem.setVisible(false);
            }
        }
    }

    @Override
    protected int getUploadMenuResId() {
        return R.menu.menu_selectiveupload_source;
    }

    @Override
    protected FullSourceViewController createController() {
        return new MusicSelectiveUploadViewController(this, controller);
    }

    @Override
    protected void showEmptyView(ViewGroup emptyView) {
        // While scanning, a progress layout fills the empty view in place of the placeholder
        // texts.
        if (loading) {
            View.inflate(getAppCompatActivity(), R.layout.vwprogress, emptyView);
        } else {
            super.showEmptyView(emptyView);
            TextView lblTitle = (TextView)emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);

            if (lblTitle != null) {
                lblTitle.setText(strings.lookup("source_placeholder_selective_upload_music_title"));
            }

            TextView lblPlaceholder = (TextView)emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (lblPlaceholder != null) {
                lblPlaceholder.setText(strings.lookup("source_placeholder_selective_upload_music_text"));
            }
        }
    }

    @Override
    public MusicSelectiveUploadViewController getSettings() {
        // Created on first use; the cast holds because createController here returns a
        // MusicSelectiveUploadViewController.
        if (gridController == null) {
            gridController = createController();
        }

        return (MusicSelectiveUploadViewController) gridController;
    }

    @Override
    public void flush() {}
}
