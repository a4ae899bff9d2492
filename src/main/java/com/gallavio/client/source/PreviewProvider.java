/*
 * Looks up a remote preview URL for a stored media item and saves it into the item's
 * preview_remote_url column. getPreviewUrl checks that the item's media plugin supports preview
 * and that the network is connected. fetchRemoteUrl then requests the item's thumbnails from the
 * server and picks one URL, and storePreviewUrl writes it back. Failures yield null or a logged
 * error rather than an exception.
 */
package com.gallavio.client.source;

import app.media.MediaTypePluginRegistry;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Size;
import com.gallavio.util.ThumbnailUtils;

public class PreviewProvider {

    private static final String LOG_TAG = "PreviewProvider";

    private final MediaSource sapiService;
    private final Configuration configuration;
    private final PlatformFeatures platform;
    /**
     * Sizes taken from the platform helper's getPrivateStorage and getStorage, passed as the two
     * sizes when choosing thumbnail URLs.
     */
    private final Size mediaSettingsPrimary;
    private final Size mediaSettingsSecondary;

    public PreviewProvider(MediaSource sapiService, Controller controller) {
        this(sapiService, PlatformLocator.getPlatformFeatures(), controller);
    }

    public PreviewProvider(MediaSource sapiService, PlatformFeatures platform, Controller controller) {
        this.sapiService = sapiService;
        this.configuration = controller.getConfiguration();
        this.platform = platform;
        this.mediaSettingsPrimary = controller.getPlatformHelper().getPrivateStorage();
        this.mediaSettingsSecondary = controller.getPlatformHelper().getStorage();
    }

    /**
     * Returns null when preview is unsupported, the device is offline, the item has no guid, the
     * server returns no item, or any error occurs. Storing is attempted before a non-null URL is
     * returned.
     */
    public String getPreviewUrl(StorageRecord item, Table table) {

        //If item doesn't support preview stop
        if (!MediaTypePluginRegistry.lookupPluginForItem(item).supportsPreview()) {
            return null;
        }

        //If remote service not ready stop.
        if (!platform.isNetworkConnected()) {
            return null;
        }

        //Download remote preview url
        String remotePath = fetchRemoteUrl(item);

        //Store preview remote url
        if (remotePath != null) {
            storePreviewUrl(item, remotePath, table);
        }

        return remotePath;
    }

    private String fetchRemoteUrl(StorageRecord item) {
        try {
            if (item.isNull(item.getColumnIndex("guid"))) {
                return null;
            }

            // retrieve item meta-data
            JSONArray fields = new JSONArray();
            fields.append((Object) "thumbnails");
            String defaultLabelGuid = LabelUtils.findDefaultLabelGuid(item);
            // Only the thumbnails field is requested, scoped by the item's default label guid as
            // found by LabelUtils.
            ItemRetriever.ItemResult remote = createSapi().getItemWithOptions(item.getString(item.getColumnIndex("guid")), fields, defaultLabelGuid);
            if (remote == null || remote.item == null) {
                return null;
            }

            MediaItem2 itemWithExtraProps = new MediaItem2(remote.item.json, remote.item.photoFilter);

            String[] urls = ThumbnailUtils.getThumbnailUrlsForBase(itemWithExtraProps.getThumbnails(),
                    mediaSettingsPrimary,
                    mediaSettingsSecondary,
                    itemWithExtraProps.getSource());

            // The second of the returned URLs is used; a shorter array throws, and the catch below
            // turns that into null.
            return urls[1];

        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to retrieve remote url", e);
            return null;
        }
    }

    /**
     * Protected so a subclass can supply a different ItemRetriever; each call builds a new
     * SapiClient.
     */
    protected ItemRetriever createSapi() {
        return sapiService.toSyncItem(new SapiClient(configuration));
    }

    private void storePreviewUrl(StorageRecord item, String url, Table table) {
        try {
            // Reloads the row by id so that only preview_remote_url differs from what is stored.
            StorageRecord modified = table.getRecord(item.getId());
            modified.setString(item.getColumnIndex("preview_remote_url"), url);
            try {
                table.open();
                table.saveRecord(modified, false);
            } finally {
                table.close();
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to update preview local path", e);
        }
    }

}
