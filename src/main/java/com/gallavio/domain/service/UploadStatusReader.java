/*
 * Counts gallery items by upload content status. The count is read from the table of the source
 * registered under id 2048, which the constructor looks up once.
 */
package com.gallavio.domain.service;

import com.gallavio.client.source.media.MediaMetadataUtils;

import app.db.SourceContext;
import app.db.SourceRegistry;

public class UploadStatusReader {
    private final SourceContext gallerySource;

    public UploadStatusReader(SourceRegistry sourceRegistry) {
        gallerySource = sourceRegistry.getSourceById(2048);
    }

    /**
     * Counts the items in the gallery source's table whose upload_content_status equals 2.
     */
    public int getUploadStatus() {
        return MediaMetadataUtils.countItems("upload_content_status", 2L, gallerySource.getTable());
    }
}
