/*
 * Describes where a media item's content can be read from: a normalized local path, a local URI, a
 * remote URL and an optional transcoded PlaybackUrl, plus a stored MIME type. getUrl and
 * getMimeType choose among these in fixed priority orders. When no MIME type is known, it is
 * inferred from the item's name, then from the URL extension, then from the item's media_type
 * column. The name and media_type lookups need a SourceContext from setItem, which fromRecord does
 * not set.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.UrlHelper;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

public class FileLocation {

    private SourceContext item = null;
    private String localPath = null;
    private String localUri = null;
    protected String remoteUrl = null;
    protected String mimeType = null;
    /**
     * Starts as PlaybackUrl.EMPTY, and setTranscoding ignores null, so this field is never null
     * and its methods can be called without checks.
     */
    protected PlaybackUrl transcoding = PlaybackUrl.EMPTY;
    /**
     * Id of the media item, used to look up its metadata.
     */
    private final long itemId;

    protected FileLocation (String localPath, String localUri,
            String remoteUrl, long itemId) {
        if (StringUtils.isNotBlank(localPath)) {
            if (localPath.startsWith("file://") && localPath.length() > 7) {
                this.localPath = localPath.substring(7);
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
        } else {
            this.localPath = null;
        }
        // A blank remote URL or URI is stored as null, so hasRemote and hasLocal only see usable
        // values.
        if (StringUtils.isNotBlank(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
        }
        if (StringUtils.isNotBlank(localUri)) {
            this.localUri = localUri;
        } else {
            this.localUri = null;
        }
        this.itemId = itemId;
    }

    /**
     * Tries the extension of the item's name first, then the extension of getUrl, then the MIME
     * type of the media-type plugin for the item's media_type column. The result is not stored, so
     * each call repeats the lookups.
     */
    private String inferMimeType() {
        UrlHelper helper = PlatformLocator.getUrlHelper();
        String name = lookupName(itemId);
        String mimeType = null;
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(helper.getExtension(name))) {
            mimeType = helper.getMimeTypeFromExtension(helper.getExtension(name));
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FileLocation",
                        "MIME type inferred from filename is  " + mimeType);
            }
        }
        if (StringUtils.isBlank(mimeType)) {
            String urlString = getUrl();
            urlString = helper.getUrlExtension(urlString);
            mimeType = helper.getMimeTypeFromExtension(urlString);
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FileLocation",
                        "MIME type inferred from  url is  " + mimeType);
            }
        }
        if (StringUtils.isNotBlank(mimeType)) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FileLocation", "MIME type inferred as "
                        + mimeType);
            }
        } else if (getItem() != null) {
            StorageRecord metadataItem = MediaMetadataUtils.findItem(itemId,
                    getItem().getTable());
            if (metadataItem != null) {
                String mediaType = metadataItem.getString(metadataItem.getColumnIndex("media_type"));
                mimeType = MediaTypePluginRegistry.findPlugin(mediaType).getMimeType();
            }
        }
        return mimeType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMimeType() {
        // A temporary transcoded version overrides the stored MIME type. If it has no type of its
        // own, the type is inferred instead of taken from the mimeType field.
        if (transcoding.isTemporary()) {
            if (transcoding.hasMimeType()) {
                AppLogger.debug("FileLocation", () -> "Using MIME type of transcoded version" + transcoding.getValidMimeType());
                return transcoding.getValidMimeType();
            }
            AppLogger.debug("FileLocation", () -> "MIME type of transcoded version is unknown");
            return inferMimeType();
        }
        if (StringUtils.isBlank(mimeType)) {
            return inferMimeType();
        }
        AppLogger.debug("FileLocation", () -> "Using stored MIME type: " + mimeType);
        return mimeType;
    }

    public String getUrl() {
        if (localUri != null) {
            return localUri;
        }
        // localUri is null at this point, so hasLocal here means localPath is set.
        if (hasLocal()) {
            return "file://" + getLocalPath();
        } else if (hasRemote()) {
            AppLogger.debug("FileLocation", () -> "No local path available");
            if (transcoding.isTemporary()) {
                AppLogger.debug("FileLocation", () -> "Using URL of transcoded version: " + transcoding.getUrl());
                return transcoding.getUrl();
            }
            return getRemoteUrl();
        } else {
            AppLogger.debug("FileLocation", () -> "No local or remote address available");
            return null;
        }
    }

    public SourceContext getItem() {
        return item;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public boolean hasLocal() {
        return (localPath != null) || (localUri != null);
    }

    public boolean isLocalOnly() {
        return hasLocal() && !hasRemote();
    }

    public boolean hasRemote() {
        return (remoteUrl != null);
    }

    public boolean isRemoteOnly() {
        return hasRemote() && !hasLocal();
    }

    public boolean isTranscodable() {
        // Items with any local copy are never transcodable; otherwise the result depends on
        // whether the transcoding request is pending.
        if (hasLocal()) {
            return false;
        }
        return this.transcoding.isPending();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("localPath=").append(localPath)
                .append(" localUri=").append(localUri)
                .append(" remote=").append(remoteUrl)
                .append(" xcoded=").append(transcoding.getUrl()).toString();
    }

    public FileLocation setItem(SourceContext ctx) {
        this.item = ctx;
        return this;
    }

    public FileLocation setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public FileLocation setTranscoding(PlaybackUrl transcodingRequest) {
        if (transcodingRequest != null) {
            this.transcoding = transcodingRequest;
        }
        return this;
    }

    /**
     * Reads the path, URI, remote URL and MIME columns. getId is cast to Long and unboxed, so a
     * null or non-Long id throws. The returned location has no item set.
     */
    public static FileLocation fromRecord(StorageRecord metadata) {
        String localPath = metadata.getOptionalString(metadata.getColumnIndex("item_path"));
        String localUri = metadata.getOptionalString(metadata.getColumnIndex("item_uri"));
        String remoteUrl = metadata.getOptionalString(metadata.getColumnIndex("item_remote_url"));
        String mimeType = metadata.getOptionalString(metadata.getColumnIndex("mime"));
        long itemId = (Long) metadata.getId();

        FileLocation location = new FileLocation(localPath, localUri, remoteUrl, itemId);
        location.setMimeType(mimeType);
        return location;
    }

    /**
     * Returns null when there is no item or no matching metadata row, which makes inferMimeType
     * skip the name step.
     */
    private String lookupName(long id) {
        if (getItem() == null) {
            return null;
        }
        StorageRecord metadata = MediaMetadataUtils.findItem(id, getItem().getTable());
        return (metadata != null ? metadata.getString(metadata.getColumnIndex("name")) : null);
    }
}
