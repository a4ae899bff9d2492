package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.ItemKey;
import com.gallavio.client.collection.SaveToDeviceAction;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MessageHelper;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadMonitor.DownloadListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.UrlHelper;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.Progress;
import com.gallavio.util.StringUtils;

import java.io.File;
import java.util.Collections;

/**
 * Special view to display a collection item of type file. In order to open the item the full content
 * must be downloaded before opening it with a generic viewer. To support this the download monitor
 * is used and an indeterminate progress is shown until the file is downloaded.
 *
 * When a preview path is available, a preview is loaded and shown as well.
 */
public class FilePreviewFragment extends CollectionItemPreviewFragment implements DownloadListener {

    /**
     * The running preview path task, cancelled before a new one starts and when the view is
     * destroyed.
     */
    private PathResolveTask loadTask;

    /**
     * Cached after the first successful download so a second open skips downloading.
     */
    private File downloadedFile;

    /**
     * Volatile because onFileReady may be called from a download thread, while clicks set it on
     * the UI thread.
     */
    private volatile boolean openRequested = false;

    /**
     * When false the info panel stays visible permanently and the info menu item is hidden.
     */
    private boolean hasPreview = false;


    private void loadPreview(String urlString) {

        VersionInfo.VersionSupplier previewSupplier = () -> BitmapUtils.INSTANCE.downloadBitmap(urlString);

        // A version with no id whose content comes from downloading the preview URL.
        VersionInfo version = new VersionInfo((String) null);
        version.setSupplier(previewSupplier);
        setResource(version);
        thumbnailTask = new ThumbnailLoadTask(this, previewSupplier);
        thumbnailTask.execute();
        showResource();
    }

    /*
     * Opens the file if it was already downloaded, otherwise requests the download;
     * the file is opened once it is ready.
     */
    private void openFile() {
        if (downloadedFile != null) {
            openWithExternalApp(downloadedFile);
        } else {
            this.openRequested = true;
            SaveToDeviceAction action = new SaveToDeviceAction();
            // Only the current item is saved; onFileReady opens it once the download finishes.
            action.saveToDevice(Collections.singletonList(getCollectionPosition()), getCollection(), (ScreenContext) getPayload());
        }
    }

    /*
     * Open the given file using the external application
     */
    private void openWithExternalApp(File file) {

        UrlHelper platformInfo = PlatformLocator.getUrlHelper();

        // The MIME type is derived from the file extension; when none is found only the URI is
        // set, letting the system choose.
        String ext = platformInfo.getUrlExtension(file.getPath());
        String mimeType = platformInfo.getMimeTypeFromExtension(ext);

        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        if (StringUtils.isNotBlank(mimeType)) {
            // Set specific mime-type only when needed.
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }

        // Grants read access on the file URI to the receiving app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (Throwable t) {
            // This is a best effort, in some cases it may go wrong.
            reportOpenError();
        }
    }

    /*
     * Card view that holds the preview
     */
    private View getPreviewCard() {
        return getView().findViewById(bd.com.robi.mydrive.R.id.filepreview_cardview);
    }

    // Get the key of the current item
    private ItemKey getCurrentItemKey() {
        return getCollection().getItemKey(getCollectionPosition());
    }

    /*
     * Resolves the preview path in a separate task; the callback updates the UI with the result.
     * A task still running is cancelled first.
     */
    private void resolvePreviewPath() {

        if (loadTask != null) {
            // Cancelling the old task keeps a late result from overwriting a newer preview.
            loadTask.cancel(true);
        }

        loadTask = new PathResolveTask(this::updatePreview, getProgressBar());
        loadTask.execute();
    }

    private void updatePreview(String path) {
        if (StringUtils.isNotBlank(path)) {
            hasPreview = true;
            getPreviewCard().setVisibility(View.VISIBLE);
            loadPreview(path);
            // With a preview the thumbnail is already loading, so the item loads without its own
            // image; without one it loads with it.
            loadCollectionItem(false);
        } else {
            hasPreview = false;
            getPreviewCard().setVisibility(View.GONE);
            loadCollectionItem(true);
        }
    }

    /*
     * DownloadListener interface implementation.
     */
    @Override
    public void onFileReady(File file) {
        onMainThread(() -> setProgressVisible(false));
        // Files finishing without a pending open request are not opened; a null file clears the
        // request without caching.
        if (openRequested) {
            if (file != null) {
                openWithExternalApp(file);
                //save the file so we don't have to ask for it again
                downloadedFile = file;
            }
            openRequested = false;
        }
    }

    @Override
    public void onStarted() {
        onMainThread(() -> {
            setProgressVisible(true);
            showIndeterminateProgress();
        });
    }


    @Override
    public void onProgress(Progress progress) {
        onMainThread(() -> updateProgress(progress));
    }

    @Override
    public void onFinished() {
        // After the transfer ends the progress stays indeterminate until onFileReady hides it.
        onMainThread(() -> {
            setProgressVisible(true);
            showIndeterminateProgress();
        });
    }

    /*
     * The download calls this page from its own thread: the page's views change on the main
     * thread, while the page still has them.
     */
    private void onMainThread(Runnable change) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() != null) {
                change.run();
            }
        });
    }

    @Override
    public boolean isZoomable() {

        return false;
    }

    @Override
    protected int getLayoutId() {
        return bd.com.robi.mydrive.R.layout.view_page_open_collection_file;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return (ProgressBar) getView().findViewById(bd.com.robi.mydrive.R.id.openitem_iteminfo_progress);
    }

    @Override
    protected boolean toggleView(View view) {
        // Without a preview there is nothing to toggle against, so the info view is forced visible
        // and clickable and reported as shown.
        if (hasPreview) {

            boolean visible = super.toggleView(view);
            // Preview and info panel take turns: showing one hides the other.
            if (visible) {
                getPreviewCard().setVisibility(View.GONE);
            } else {
                getPreviewCard().setVisibility(View.VISIBLE);
            }
            return visible;
        } else {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
            return true;
        }
    }

    @Override
    protected TextView getNameLabel(View view) {
        return (TextView) getView().findViewById(bd.com.robi.mydrive.R.id.openitem_lblname);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    protected void bindCollectionItem(CollectionItem content, boolean result) {

        super.bindCollectionItem(content, result);
        setResource(content);

    }

    private void setResource(CollectionItem content) {

        String name = StringUtils.getFileExtension(content.getName());
        // The icon resource is chosen from the file name extension.
        int icon = ((Integer) Controller.getInstance().getCustomization().getFileIcon(name).getValue()).intValue();
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), icon, null);
        getNameLabel(infoPanel).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Registering null for this item removes the fragment as listener so downloads do not call
        // a destroyed view.
        DownloadMonitor.getInstance().registerListener(getCurrentItemKey(), (DownloadListener) null);

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(bd.com.robi.mydrive.R.id.menuid_fragment_info) != null) {
            // The info item only makes sense when a preview can be toggled away.
            menu.findItem(bd.com.robi.mydrive.R.id.menuid_fragment_info).setVisible(hasPreview);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resolvePreviewPath();

        view.findViewById(bd.com.robi.mydrive.R.id.fileprev_btnopen).setOnClickListener(v -> openFile());

        DownloadMonitor downloadMonitor = DownloadMonitor.getInstance();
        // A download already in progress or completed before the view existed shows progress
        // immediately, since onStarted will not fire again.
        if (downloadMonitor.isActive(getCurrentItemKey()) || downloadMonitor.isCompleted(getCurrentItemKey())) {
            setProgressVisible(true);
            showIndeterminateProgress();
        }
        // Registered after the progress check so the listener's callbacks follow the initial
        // state.
        downloadMonitor.registerListener(getCurrentItemKey(), this);
    }

    private void reportOpenError() {
        MessageHelper.showKeyedMessage("collection_file_open_error");
    }

    /*
     * This task resolves the preview path in the background and passes it to the callback
     * at the end of the task.
     */
    private class PathResolveTask extends AsyncTask<Void, Void, String> {

        private final PathListener callback;
        private final ProgressBar progressBar;

        public PathResolveTask(PathListener updater, ProgressBar progressBar) {
            this.callback = updater;
            this.progressBar = progressBar;
        }


        @Override
        protected String doInBackground(Void[] params) {
            return getCollection().getItemUrl(getCollectionPosition());
        }

        @Override
        protected void onPreExecute() {
            // When the UI is not ready the task is cancelled before doInBackground; onPostExecute
            // then never runs and the progress bar stays hidden.
            if (!Controller.getInstance().getUiState().isReady()) {
                cancel(true);
            } else if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (callback != null) {
                callback.onPathResolved(path);
            }
        }
    }

    protected interface PathListener {

        void onPathResolved(String resource);
    }
}
