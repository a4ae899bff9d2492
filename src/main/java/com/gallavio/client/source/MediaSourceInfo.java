/*
 * Pairs one stored media record with the source context it came from and answers type and URL
 * questions about it. The constructor casts the context's sync config to MediaSource to build both
 * URL providers, so that config must be a MediaSource. getSourceUri chooses between the providers
 * using the plugin's requiresAuth flag.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;

/** Helper class to associate the database table record with the items provider
*/
public class MediaSourceInfo {
    private StorageRecord item;
    private SourceContext provider;
    private PreviewProvider thumbnails;
    private RemoteItemInfoProvider previews;

    public MediaSourceInfo(StorageRecord item, SourceContext provider, Controller controller) {
        this.item = item;
        this.provider = provider;
        this.thumbnails = new PreviewProvider((MediaSource) provider.getSyncConfig(), controller);
        this.previews = new RemoteItemInfoProvider((MediaSource) provider.getSyncConfig(), controller);
    }

    public StorageRecord getItem() {
        return item;
    }

    public String getMimeType() {
        String mimeType = item.getString(item.getFieldIndex("mime"));
        // A blank mime field falls back to the label of the plugin matched to the record.
        if (StringUtils.isBlank(mimeType)) {
            mimeType = MediaTypePluginRegistry.lookupPluginForItem(item).getLabel();
        }
        return mimeType;
    }

    public String getSourceUri() {
        if (MediaTypePluginRegistry.lookupPluginForItem(item).requiresAuth()) {
            // Only the first remote URL is used, and a null array gives null.
            String srcs[] = previews.getRemoteUrls(item, provider.getTable());
            return srcs != null ? srcs[0] : null;
        } else {
            return getFallbackUri();
        }
    }

    public String getFallbackUri() {
        return thumbnails.getPreviewUrl(item, provider.getTable());
    }

    public SourceContext getProvider() {
        return provider;
    }
}
