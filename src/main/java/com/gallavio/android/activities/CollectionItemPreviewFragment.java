package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.util.Progress;

/**
 * Page of the collection previewer: one item of a collection read from the server, such as an
 * album shared with the user. The item's image is loaded in the background; the info panel shows
 * its name and is toggled by tapping the page.
 */
public class CollectionItemPreviewFragment extends BaseFragment {

    private static final String ARG_COLLECTION_ID = "collection_id";
    private static final String ARG_COLLECTION_POSITION = "collection_position";

    /**
     * The panel with the item's name, inflated from its stub the first time it is shown.
     */
    protected View infoPanel;
    /**
     * The load of the image shown.
     */
    protected ThumbnailLoadTask thumbnailTask;

    private VersionInfo resource;
    private GallavioSubsamplingScaleImageView imageView;
    private boolean imageLoaded;

    public void setCollectionId(Long collectionId) {
        getOrCreateArguments().putLong(ARG_COLLECTION_ID, collectionId != null ? collectionId : -1);
    }

    public void setCollectionPosition(int position) {
        getOrCreateArguments().putInt(ARG_COLLECTION_POSITION, position);
    }

    private Bundle getOrCreateArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public int getCollectionPosition() {
        return getArguments() != null ? getArguments().getInt(ARG_COLLECTION_POSITION, 0) : 0;
    }

    public CollectionSource getCollection() {
        long collectionId = getArguments() != null ? getArguments().getLong(ARG_COLLECTION_ID, -1) : -1;
        return CollectionRegistry.getSource(collectionId);
    }

    /**
     * The image to show: where it is and how to fetch it.
     */
    public void setResource(VersionInfo resource) {
        this.resource = resource;
        if (getView() != null) {
            showResource();
        }
    }

    /**
     * Starts loading the image of the resource, unless it is loading already.
     */
    protected void showResource() {
        if (resource == null || resource.getSupplier() == null) {
            return;
        }
        if (thumbnailTask == null || thumbnailTask.isCancelled()
                || thumbnailTask.getStatus() == AsyncTask.Status.FINISHED) {
            thumbnailTask = new ThumbnailLoadTask(this, resource.getSupplier());
            thumbnailTask.execute();
        }
    }

    /**
     * Shows the loaded image; nothing loaded leaves the page as it is.
     */
    void onResourceLoaded(Object content) {
        setProgressVisible(false);
        if (content instanceof Bitmap && imageView != null) {
            imageView.setImage(ImageSource.bitmap((Bitmap) content));
            imageLoaded = true;
        }
    }

    /**
     * True once the image of the item is shown.
     */
    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /**
     * Whether the image may be zoomed.
     */
    public boolean isZoomable() {
        return false;
    }

    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    protected ProgressBar getProgressBar() {
        return getView() != null ? (ProgressBar) getView().findViewById(R.id.openitem_progress) : null;
    }

    protected void setProgressVisible(boolean visible) {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showIndeterminateProgress() {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
        }
    }

    protected void updateProgress(Progress progress) {
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress.getPercent());
        }
    }

    /**
     * Shows or hides the info panel; true when it is shown afterwards.
     */
    protected boolean toggleView(View view) {
        boolean visible = view.getVisibility() != View.VISIBLE;
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setClickable(visible);
        return visible;
    }

    protected TextView getNameLabel(View view) {
        return (TextView) view.findViewById(R.id.openitem_lblname);
    }

    /**
     * Reads the item in the background and shows it; with loadImage, its image too.
     */
    protected void loadCollectionItem(boolean loadImage) {
        CollectionSource collection = getCollection();
        if (collection == null) {
            return;
        }
        int position = getCollectionPosition();
        new AsyncTask<Void, Void, CollectionItem>() {
            @Override
            protected CollectionItem doInBackground(Void... voids) {
                return collection.getItem(position);
            }

            @Override
            protected void onPostExecute(CollectionItem item) {
                if (item != null && isAdded()) {
                    bindCollectionItem(item, loadImage);
                }
            }
        }.execute();
    }

    /**
     * Shows the item's details; with loadImage, its image is loaded from its address.
     */
    protected void bindCollectionItem(CollectionItem content, boolean loadImage) {
        if (infoPanel != null) {
            TextView name = getNameLabel(infoPanel);
            if (name != null) {
                name.setText(content.getName());
            }
        }
        if (loadImage && content.getUrl() != null) {
            String url = content.getUrl();
            VersionInfo version = new VersionInfo(url);
            version.setSupplier(() -> com.gallavio.util.BitmapUtils.INSTANCE.downloadBitmap(url));
            setResource(version);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.openitem_image);
        if (imageView != null) {
            imageView.setZoomable(isZoomable());
        }

        View stub = view.findViewById(R.id.stub_infopanel);
        if (stub instanceof ViewStub) {
            infoPanel = ((ViewStub) stub).inflate();
            infoPanel.setVisibility(View.GONE);
        } else if (infoPanel == null) {
            infoPanel = view;
        }
        view.setOnClickListener(v -> toggleView(infoPanel));

        setProgressVisible(true);
        if (resource != null) {
            showResource();
        } else {
            loadCollectionItem(true);
        }
    }

    @Override
    public void onDestroyView() {
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }
        super.onDestroyView();
    }
}
