package com.gallavio.client.source.media;

/*
 * Defines the metadata table for file items in the file source
 */
public class FileMetadata extends MediaMetadata2 {

    public FileMetadata() {
        // The table names become "files_metadata2" and "files_excluded_metadata2".
        super("files");
    }

    @Override
    protected String getMediaTypeDefault() {
        // New media_type columns added during the upgrade to version 6 are filled with this
        // default.
        return "file";
    }
}
