package com.gallavio.client.engine;

/**
 * A {@link DownloadTaskMessage} for downloads whose file goes to the gallery.
 */
public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {

    /**
     * Adds no state; only the type marks a gallery download.
     */
    public DownloadToGalleryTaskMessage(int type, ItemTask item) {
        super(type, item);
    }
}
