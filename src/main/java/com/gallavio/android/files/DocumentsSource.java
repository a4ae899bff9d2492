/*
 * Provides the documents media source (id 256, key "files") that lists items as rows, offers
 * extension filter groups built from resources, and picks how item info is built from each
 * record's origin. The constructor fills the handlers map with one factory keyed "dropbox", the
 * same key getOrigins advertises. create reads a record's origin column and hands the record to
 * the matching factory, falling back to the superclass otherwise. Screens come from
 * SelectiveUploadFragment and FilteredFilesFragment, and view data from ModificationDateSource
 * ordered on this source.
 */
package com.gallavio.android.files;

import android.os.Build;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.fragments.SelectiveUploadFragment;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.dropbox.origin.DropboxFilesItemInfoFactory;
import com.gallavio.client.source.media.FileMetadata;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadata2;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.source.media2.ModificationDateSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtils;

import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentsSource extends MediaSourcePlugin {
    /**
     * Maps an origin string, as stored in a record's "origin" column, to the factory that builds
     * item info for it; filled only in the constructor, so create can find only "dropbox".
     */
    private final Map<String, ItemInfoFactory> handlers = new HashMap<>();
    public DocumentsSource() {
        // The id 256 must match getMediaSourceId in FilteredFilesFragment, which returns the same
        // value for this source's grid screen.
        super(256, "files");
        // The factory gets the thumbnail cache store named "dropbox", the same key used for the
        // origin.
        handlers.put("dropbox", new DropboxFilesItemInfoFactory(getThumbnailCache().getStore("dropbox")));
    }

    @Override
    public LifecycleScreen createUploadScreen() {
        return new SelectiveUploadFragment();
    }

    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        // Builds eight filters in a fixed add order; each pairs a localized label, an icon and a
        // resource string array of extensions.
        List<ExtensionsFilter> filters = new ArrayList<>();
        // The cast requires the controller's customization to be an AndroidCustomization; any
        // other type throws ClassCastException here.
        AndroidCustomization customization = (AndroidCustomization) Controller.getInstance().getCustomization();
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_pdf),
                R.drawable.ic_extensions_pdf,
                customization.getStringArrayResource(R.array.extensions_pdf)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_document),
                R.drawable.ic_extensions_doc,
                customization.getStringArrayResource(R.array.extensions_document)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_presentation),
                R.drawable.ic_extensions_presentation,
                customization.getStringArrayResource(R.array.extensions_presentation)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_spreadsheet),
                R.drawable.ic_extensions_xls,
                customization.getStringArrayResource(R.array.extensions_spreadsheet)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_media),
                R.drawable.ic_extensions_media,
                customization.getStringArrayResource(R.array.extensions_media)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_text),
                R.drawable.ic_extensions_text,
                customization.getStringArrayResource(R.array.extensions_text)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_webpage),
                R.drawable.ic_extensions_html,
                customization.getStringArrayResource(R.array.extensions_webpage)));
        filters.add(new ExtensionsFilter(customization.getStringResource(R.string.filter_by_extension_archive),
                R.drawable.ic_extensions_archive,
                customization.getStringArrayResource(R.array.extensions_archive)));
        return filters;
    }

    @Override
    public Vector<String> getOrigins() {
        // A single origin, "dropbox", the same key the constructor registers in handlers.
        Vector<String> sourceIds = new Vector<String>();
        sourceIds.add("dropbox");
        return sourceIds;
    }

    @Override
    protected MediaMetadata2 createItemStore() {
        return new FileMetadata();
    }

    @Override
    public String getDefaultPath() {
        // The default path is the storage directory of the plugin registered under "file", the
        // media type getMediaTypes reports.
        return MediaTypePluginRegistry.findPlugin("file").getStorageDirectory().getPath();
    }

    @Override
    public void setController(Controller c) {
        // The superclass runs first so the controller is in place before createLabelsView uses
        // this plugin.
        super.setController(c);
        createLabelsView();
    }

    @Override
    protected long getMaxItemSize() {
        // Items above the customization's max file size are the limit the superclass applies.
        return customization.getMaxFileSize();
    }

    @Override
    public Vector<String> getMediaTypes() {
        Vector<String> sourceIds = new Vector<String>();
        sourceIds.add("file");
        return sourceIds;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public boolean needsStoragePermission() {
        // Storage permission is asked for only below Android 10 (API 29, Q).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public LifecycleScreen getGridView() {
        return new FilteredFilesFragment();
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord labelsRecord, String key, MessageResolver resolver) {
        // origin stays null when the column is missing or the read throws, since the exception is
        // swallowed; that routes the record to the superclass.
        String origin = null;
        try {
            origin = labelsRecord.getString(labelsRecord.getColumnIndex("origin"));
        } catch (Exception e) {
        }
        // Blank origins and origins with no registered factory both fall through to super.create.
        if (StringUtils.isNotBlank(origin)) {
            ItemInfoFactory handler = handlers.get(origin);
            if (handler != null) {
                return handler.create(labelsRecord, key, resolver);
            }
        }
        return super.create(labelsRecord, key, resolver);
    }

    @Override
    public MediaDataSource createViewSource(Table table) {
        return new ModificationDateSource(table, this, controller);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getSourceName() {
        return "docs";
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    public ScaleInfo resolveScale(StorageRecord item, boolean thumbnails, ScaleInfo scale) {
        // Both scale methods return null, so no scaled variant is resolved for documents.
        return null;
    }

    @Override
    public ScaleInfo resolveDefaultScale(StorageRecord item, boolean thumbnails, ScaleInfo defaultScale) {
        return null;
    }
}
