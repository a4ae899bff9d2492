/*
 * Fetches an item's remote URL, and for videos its content type, from the server and writes them
 * into the item_remote_url and mime columns. getRemoteUrls needs a network connection.
 * fetchRemoteUrls asks for the fields that match the local media type and maps the answer by the
 * remote media type, and storeRemoteUrls saves only non-blank values. Failures are logged and give
 * null instead of an exception.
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
import com.gallavio.util.StringUtils;

public class RemoteItemInfoProvider {

    private static final String LOG_TAG = "RemoteItemInfoProvider";

    private final MediaSource sapiService;
    private final Configuration configuration;
    private final PlatformFeatures platform;

    public RemoteItemInfoProvider(MediaSource sapiService, Controller controller) {
        this(sapiService, PlatformLocator.getPlatformFeatures(), controller);
    }

    public RemoteItemInfoProvider(MediaSource sapiService, PlatformFeatures platform, Controller controller) {
        this.sapiService = sapiService;
        this.configuration = controller.getConfiguration();
        this.platform = platform;
    }

    /**
     * given a StorageRecord return the item remote url
     *
     * @param item
     * @param table
     * @return array of urls
     * <ul>
     *  <li>[0] remote item</li>
     *  <li>[1] content type, when available</li>
     * </ul>
     */
    public String[] getRemoteUrls(StorageRecord item, Table table) {
        //If remote service not ready stop.
        if (!platform.isNetworkConnected()) {
            return null;
        }

        // Storing is attempted before returning; a store failure is only logged and does not
        // change the result.
        String[] remoteParams = fetchRemoteUrls(item);
        if (remoteParams != null) {
            storeRemoteUrls(item, remoteParams, table);
        }
        return remoteParams;
    }

    private String[] fetchRemoteUrls(StorageRecord item) {
        try {
            if (item.isNull(item.getColumnIndex("guid"))) {
                return null;
            }

            // retrieve item meta-data
            JSONArray fields = new JSONArray();
            // The field list depends on the local plugin's type id: picture asks for url, video
            // for url and playbackurl.
            String[] optionalFields = getItemUrlFields(item);
            for (String field : optionalFields) {
                fields.append((Object) field);
            }

            String defaultLabelGuid = LabelUtils.findDefaultLabelGuid(item);
            ItemRetriever.ItemResult remote = createSapi().getItemWithOptions(item.getString(item.getColumnIndex("guid")), fields, defaultLabelGuid);
            if (remote == null || remote.item == null) {
                return null;
            }

            MediaItem2 itemWithExtraProps = new MediaItem2(remote.item.json, remote.item.photoFilter);

            // For example, a remote picture gives {url} and a remote video gives {playback url,
            // content type}; any other media type gives null, so nothing is stored.
            return getRemoteUrlFields(itemWithExtraProps);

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

    private void storeRemoteUrls(StorageRecord item, String[] remoteParams, Table table) {
        try {
            String url = remoteParams[0];
            // Picture results have one element, so contentType is null and only the URL is
            // considered.
            String contentType = remoteParams.length > 1 ? remoteParams[1] : null;

            // Tracks whether any column changed, so the table is opened and saved only when there
            // is something to write.
            boolean modified = false;
            StorageRecord modifiedRecord = table.getRecord(item.getId());

            //sanity check
            if (StringUtils.isNotBlank(url)) {
                modifiedRecord.setString(item.getColumnIndex("item_remote_url"), url);
                modified = true;
            }

            //sanity check
            if (StringUtils.isNotBlank(contentType)) {
                modifiedRecord.setString(item.getColumnIndex("mime"), contentType);
                modified = true;
            }

            if (modified) {
                try {
                    table.open();
                    table.saveRecord(modifiedRecord, false);
                } finally {
                    table.close();
                }
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to update remote path", e);
        }
    }


    private String[] getItemUrlFields(StorageRecord item) {
        String typeName = MediaTypePluginRegistry.lookupPluginForItem(item).getTypeId();
        switch (typeName) {
            case "picture":
                return new String[] { "url" };
            case "video":
                return new String[] { "url", "playbackurl" };
            default:
                return null;
        }
    }

    /**
     * Uses the media type reported by the server rather than the local plugin type that
     * getItemUrlFields uses.
     */
    private String[] getRemoteUrlFields(MediaItem2 item) {
        String mediaType = item.getMediaType();
        switch (mediaType) {
            case "picture":
                return new String[] { item.getUrl() };
            case "video":
                return new String[] { item.getPlaybackUrl(), item.getContentType() };
            default:
                return null;
        }
    }

}
