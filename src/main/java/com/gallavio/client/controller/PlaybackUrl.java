/*
 * Value holding an item's playback address, its mime type and a transcoding status code. fromItem
 * and fromRecord build one from a media item, joining its source and playback url with
 * StringUtils.concatNonEmpty. Equality looks only at the url.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.util.StringUtils;

public class PlaybackUrl {

    /**
     * Empty url and status with no mime: getValidMimeType gives null, and isTemporary and
     * isPending are both false.
     */
    public static final PlaybackUrl EMPTY = new PlaybackUrl("", null, "");

    private String url;
    private String mimeType;
    private String status;

    public PlaybackUrl(String url, String mime, String status) {
        this.url = url;
        this.mimeType = mime;
        this.status = status;
    }

    public String getValidMimeType() {
        // A blank or null mime type comes back as null, so callers need only a null check.
        return hasMimeType() ? mimeType : null;
    }
    
    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTemporary() {
        // Status "T" marks a temporary url and "P" a pending one; any other value, including the
        // empty status of EMPTY, is neither.
        return status.equals("T");
    }

    public boolean isPending() {
        return status.equals("P");
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the url strings match, with two null urls counting as equal; mime type and
        // status are ignored.
        return obj instanceof PlaybackUrl
                && (url == null ? ((PlaybackUrl) obj).getUrl() == null : url.equals(((PlaybackUrl) obj).getUrl()));
    }

    public boolean hasMimeType() {
        return StringUtils.isNotBlank(mimeType);
    }

    @Override
    public String toString() {
        return "playbackurl: " + url + " mime type: " + mimeType + " status: " + status;
    }

    public static PlaybackUrl fromItem(ExtendedSyncItem item) {
        return PlaybackUrl.fromRecord(item.getPayload());
    }
    
    public static PlaybackUrl fromRecord(MediaItem2 item) {
        return new PlaybackUrl(
                StringUtils.concatNonEmpty(item.getSource(), item.getPlaybackUrl()),
                item.getContentType(), item.getTranscodingStatus());
    }

}
