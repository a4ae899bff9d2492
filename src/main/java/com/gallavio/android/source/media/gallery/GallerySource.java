/*
 * Media source plugin for the gallery, id 2048, covering pictures and videos from several origins.
 * It builds item infos by looking up a factory first by the record's media type and then by its
 * origin. When either lookup fails, it falls back to the plugin registry's handler for the item.
 * It also supplies this source's screens, projection, column map, ordered data sources and labels
 * view, and each of its supports… methods returns true.
 */
package com.gallavio.android.source.media.gallery;

import android.os.Bundle;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.dropbox.origin.DropboxPicturesItemInfoFactory;
import com.gallavio.client.source.dropbox.origin.DropboxVideosItemInfoFactory;
import com.gallavio.client.source.facebook.FacebookMetadataItemInfoFactory;
import com.gallavio.client.source.facebook.FacebookPictureMetadataItemInfoFactory;
import com.gallavio.client.source.instagram.InstagramMetadataItemInfoFactory;
import com.gallavio.client.source.media.GalleryMetadata;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadata2;
import com.gallavio.client.source.media2.CreationDateSource;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.media2.ModificationDateSource;
import com.gallavio.client.source.media2.UploadedSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.SelectionView;
import com.gallavio.util.StringUtils;

import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GallerySource extends MediaSourcePlugin {

    /**
     * Two-level lookup from media type ("picture" or "video") to origin to factory. It is filled
     * once in the constructor and only read afterwards.
     */
    private final Map<String, Map<String, ItemInfoFactory>> providersByMediaType = new HashMap<String, Map<String, ItemInfoFactory>>();

    public GallerySource() {
        super(2048, "gallery");

        // Each factory gets the thumbnail store named after its origin. Facebook videos use
        // FacebookPictureMetadataItemInfoFactory, while Facebook pictures use
        // FacebookMetadataItemInfoFactory.
        Map<String, ItemInfoFactory> picturesProviders = new HashMap<String, ItemInfoFactory>();
        picturesProviders.put("facebook", new FacebookMetadataItemInfoFactory(getThumbnailCache().getStore("facebook")));
        picturesProviders.put("dropbox", new DropboxPicturesItemInfoFactory(getThumbnailCache().getStore("dropbox")));
        picturesProviders.put("instagram", new InstagramMetadataItemInfoFactory(getThumbnailCache().getStore("instagram")));

        Map<String, ItemInfoFactory> videosProviders = new HashMap<String, ItemInfoFactory>();
        videosProviders.put("facebook", new FacebookPictureMetadataItemInfoFactory(getThumbnailCache().getStore("facebook")));
        videosProviders.put("dropbox", new DropboxVideosItemInfoFactory(getThumbnailCache().getStore("dropbox")));
        videosProviders.put("instagram", new InstagramMetadataItemInfoFactory(getThumbnailCache().getStore("instagram")));

        providersByMediaType.put("picture", picturesProviders);
        providersByMediaType.put("video", videosProviders);
    }

    @Override
    public LifecycleScreen getGridView() {
        // Returns a new fragment on each call.
        return new GalleryFragment();
    }

    @Override
    public LifecycleScreen createUploadScreen() {
        return new SelectiveUploadGalleryFragment();
    }

    @Override
    public String[] getProjection() {
        // These columns match the keys of getColumnMap, where _id comes from the id column.
        return new String[] {
                "_id",
                "media_type",
                "thumbnail_aspect_ratio",
        };
    }

    @Override
    protected MediaMetadata2 createItemStore() {
        return new GalleryMetadata();
    }

    @Override
    public String getTitle() {
        // The title is the picture plugin's title key, resolved through storage.
        return storage.lookup(MediaTypePluginRegistry.findPlugin("picture").getTitleKey());
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord storageRecord,
                                                               String imId, MessageResolver messageResolver) {
        // First the media type must have an entry in the map, then the origin must be non-blank
        // and have a factory for that type. For example, "video" with origin "dropbox" goes to
        // DropboxVideosItemInfoFactory. Anything else falls through to the registry's plugin for
        // the record.
        String mediaType = storageRecord.getString(storageRecord.getColumnIndex("media_type"));

        if (providersByMediaType.containsKey(mediaType)) {
            String origin = null;
            // Any exception while reading the origin column is swallowed and leaves origin null,
            // so the record takes the registry path.
            try {
                origin = storageRecord.getString(storageRecord.getColumnIndex("origin"));
            } catch (Exception e) {
            }

            if (StringUtils.isNotBlank(origin)) {
                ItemInfoFactory infoFactory = providersByMediaType.get(mediaType).get(origin);

                if (infoFactory != null) {
                    return infoFactory.create(storageRecord, imId, messageResolver);
                }
            }
        }

        return MediaTypePluginRegistry.findPluginForItem(storageRecord).create(storageRecord, imId, messageResolver);
    }

    @Override
    protected long getMaxItemSize() {
        return customization.getMaxItemSize();
    }

    @Override
    public MediaDataSource createSource(Table table) {
        // The default source is ascending by creation date, whereas the ordered and view sources
        // below are descending.
        return CreationDateSource.createAscending(table, this, controller);
    }

    @Override
    public String getSourceName() {
        return "gallery";
    }

    @Override
    public Vector<String> getMediaTypes() {
        Vector<String> types = new Vector<String>();
        types.add("picture");
        types.add("video");

        return types;
    }

    @Override
    public Vector<String> getOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("instagram");
        return origins;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    /**
     * This and every other supports… method in this class returns true.
     */
    @Override
    public boolean supportsUpload() {
        return true;
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public boolean supportsDownload() {
        return true;
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }

    @Override
    public boolean supportsSharing() {
        return true;
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    public String getSourceFilter() {
        return "creationdate";
    }

    @Override
    public boolean supportsRefresh() {
        return true;
    }

    @Override
    public boolean supportsLabels() {
        return true;
    }

    @Override
    public boolean supportsSelection() {
        return true;
    }

    @Override
    public String getFirstPath() {
        return "picture";
    }

    @Override
    public MediaDataSource createOrderedSource(Table table, ThumbnailsGridViewController.ViewOrder order) {

        // A null order becomes DEFAULT, which, like any order not listed, falls through to
        // descending creation date.
        if (order == null) {
            order = ThumbnailsGridViewController.ViewOrder.DEFAULT;
        }

        switch (order) {
            case BY_CREATION_DATE:
                return CreationDateSource.createDescending(table, this, controller);
            case BY_UPLOAD_DATE:
                return new UploadedSource(table, this, controller);
            case BY_MODIFICATION_DATE:
                return new ModificationDateSource(table, this, controller);
        }

        return CreationDateSource.createDescending(table, this, controller);
    }

    @Override
    public MediaDataSource createViewSource(Table table) {
        return CreationDateSource.createDescending(table, this, controller);
    }

    @Override
    public Map<String, String> getColumnMap() {

        Map<String, String> columnMap = new HashMap<String, String>();

        columnMap.put("_id", "id AS _id");
        columnMap.put("media_type", "media_type");
        columnMap.put("thumbnail_aspect_ratio", "thumbnail_aspect_ratio");

        return columnMap;
    }

    @Override
    public SelectionView createLabelsView() {

        Bundle arguments = new Bundle();
        arguments.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());

        LabelsFragment labelsFragment = new LabelsFragment();

        String[] origins = new String[2];
        origins[0] = Labels.Origin.DEFAULT.toString();
        origins[1] = Labels.Origin.SHARED.toString();
        arguments.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", origins);
        arguments.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        arguments.putString("EXTRA_LAYOUT_TYPE", "GRID");
        arguments.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", getContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));
        labelsFragment.setArguments(arguments);
        return labelsFragment;
    }

    @Override
    public void setController(Controller controller) {
        // super.setController runs first, so getStore() is called with the new controller already
        // in place.
        super.setController(controller);

        getStore();
    }
}
