/*
 * Plugs a music media source into the app under id 512 and name "music", supplying what the base
 * media-source plugin asks for: an item player, upload and browsing screens, AAC and MP3 extension
 * filters, a metadata store and a view data source. Item info creation reads a record's "origin"
 * field, sends "dropbox" records to a dedicated factory and hands everything else to the base
 * class. Playback goes through BackgroundPlayerLink from Android M on; older versions get a player
 * that only shows a message. Setting the controller also builds the labels view, so it happens
 * once a controller exists.
 */
package com.gallavio.android.music;

import bd.com.robi.mydrive.R;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.ArtistViewFragment;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.source.dropbox.origin.DropboxMusicItemInfoFactory;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadata2;
import com.gallavio.client.source.media.MusicMetadata;
import com.gallavio.client.source.media2.MediaDataSource;
import com.gallavio.client.storage.Table;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.StringUtils;

import app.media.MediaTypePluginRegistry;
import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation for a music media source
 *
 */
public class MusicSource extends MediaSourcePlugin {

    /**
     * Maps an origin string to the factory that builds item info for records from that origin. It
     * is filled once in the constructor and read only in create; "dropbox" is the only key,
     * matching getOrigins.
     */
    private final Map<String, ItemInfoFactory> sourcesByOrigin = new HashMap<String, ItemInfoFactory>();
    
    public MusicSource() {
        super(512, "music");

        // The Dropbox factory gets the thumbnail cache's "dropbox" store, so the cache must
        // already be usable once the superclass constructor has run.
        sourcesByOrigin.put(
                "dropbox",
                new DropboxMusicItemInfoFactory(this.getThumbnailCache().getStore("dropbox"))
        );
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        // Playback is not supported before Android M.
        // Otherwise the link dispatches the playback to the background service.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Anonymous player whose handleScreen tells the user that music playback is not
            // supported, moves to status -2 and returns false, so no playback is started on these
            // versions.
            ItemPlayer noItemPlayer = new NoItemPlayer(this, configuration) {

                @Override
                public boolean handleScreen(ScreenContext context) {
                    MusicSource.this.controller.getUiState().showMessage(MusicSource.this.storage.lookup("music_play_not_supported"));
                    applyStatus(-2);
                    return false;
                }
            };
            return noItemPlayer;
        }
        // The link receives this plugin as its source context and forwards playback to the
        // background service.
        return new BackgroundPlayerLink(controller, this);
    }
    
    @Override
    public LifecycleScreen createUploadScreen() {
        return new SelectiveUploadScreen();
    }
    
    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> filters = new ArrayList<ExtensionsFilter>();
       
        // The cast requires the controller's customization to be an AndroidCustomization; any
        // other type throws ClassCastException here.
        AndroidCustomization androidCustomization = (AndroidCustomization)Controller.getInstance().getCustomization();
        
        // Each filter pairs a localized label, the shared music icon and the extension array for
        // one format.
        filters.add(new ExtensionsFilter(
                androidCustomization.getStringResource(R.string.filter_by_extension_aac), 
                R.string.icon_extensionsfilter_music,
                androidCustomization.getStringArrayResource(R.array.extensions_aac)));

        filters.add(new ExtensionsFilter(
                androidCustomization.getStringResource(R.string.filter_by_extension_mp3),
                R.string.icon_extensionsfilter_music,
                androidCustomization.getStringArrayResource(R.array.extensions_mp3)));
        
        return filters;
    }

    @Override
    public Vector<String> getOrigins() {
        final Vector<String> origins = new Vector<String>();
        origins.add("dropbox");
        return origins;
    }

    @Override
    protected MediaMetadata2 createItemStore() {
        return new MusicMetadata();
    }

    @Override
    public String getTitle() {
        // The title is the localized label of the "audio" plugin, the same media type that
        // getMediaTypes reports.
        return storage.lookup(MediaTypePluginRegistry.findPlugin("audio").getTypeLabel());
    }

    @Override
    protected long getMaxItemSize() {
        return customization.getMaxItemSize();
    }

    
    @Override
    public Vector<String> getMediaTypes() {
        Vector<String> mediaTypes = new Vector<String>();
        mediaTypes.add("audio");
        return mediaTypes;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public LifecycleScreen getThumbnailsView() {
        return new ArtistViewFragment();
    }

    @Override
    public LifecycleScreen getGridView() {
        return new UploadSourceScreen();
    }

    @Override
    public void setController(Controller c) {
        super.setController(c);
        createLabelsView();
    }

    @Override
    public List<ItemInfoFactory.ItemInfo> create(StorageRecord labelRecord, String query, MessageResolver messageResolver) {

        // Stays null when the record has no "origin" field or reading it throws, because the
        // exception is swallowed; the base factory is then used.
        String recordOrigin = null;

        try {
            int originField = labelRecord.getFieldIndex("origin");
            recordOrigin = labelRecord.getString(originField);

        } catch (Exception e) {}

        ItemInfoFactory source;
        // Example: origin "dropbox" finds the Dropbox factory; a blank origin, or one like "local"
        // that is not in the map, falls through to super.create.
        if (StringUtils.isNotBlank(recordOrigin)) {
            source = sourcesByOrigin.get(recordOrigin);
            if (source != null) {
                return source.create(labelRecord, query, messageResolver);
            }
        }

        return super.create(labelRecord, query, messageResolver);
    }

    @Override
    public MediaDataSource createViewSource(Table table) {
        // Fully qualified because the data source class has the same simple name as this plugin.
        return new com.gallavio.client.source.media2.MusicSource(table, this, controller);
    }

    @Override
    public boolean supportsSelection() {
        return true;
    }

    @Override
    public boolean supportsPlayback() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getSourceName() {
        return "music";
    }
}
