package com.gallavio.client.source.media;

/*
 * Defines the metadata table for gallery items in the gallery source
 */
public class GalleryMetadata extends MediaMetadata2 {

    /**
     * Extra gallery columns. They are appended after the base columns, so they sit before origin
     * in the full schema.
     */
    protected static final String[] galleryColumns = { 
            "exif_width",
            "exif_height", 
            "exif_device_model", 
            "exif_device_maker", 
            "exif_orientation", 
            "duration", 
            "tags",
            "thumbnail_aspect_ratio"
    };

    // Column types: a '1' marks a long column, a '0' a text column.
    // The order of the values must match the order of the column names above
    protected static final int[] galleryFlags = { 1, 1, 0, 0, 0, 1, 0, 1 };

    public GalleryMetadata() {
        super("gallery");
    }


    @Override
    protected String[] getBaseColumns() {
        // Appends to the parent's base list, keeping the shared base columns first and in their
        // original order.
        return concatStringArrays(super.getBaseColumns(), galleryColumns);
    }
    
    @Override
    protected int[] getBaseFlags() {
        return concatIntArrays(super.getBaseFlags(), galleryFlags);
    }            
}
