/*
 * Legacy schema for the music table. It supplies the seven track columns and their flags through
 * the extra-column hooks, so they sit between the base columns and the sync columns.
 */
package com.gallavio.client.source.media;

public class MusicMetadataSchema extends MediaMetadataSchema {
    
    protected static final String[] TRACK_COLUMNS = {"trackAlbum",      // 0
        "trackArtist",      // 1
        "trackDuration",    // 2
        "trackNumber",      // 3
        "trackGenre",       // 4
        "trackTitle",       // 5
        "trackCodec"        // 6
    };

    protected static final int[] TRACK_FLAGS = { 2, // trackAlbum
        2, // trackArtist
        1, // trackDuration
        2, // trackNumber
        2, // trackGenre
        2, // trackTitle
        2  // trackCodec
    };
    
    /**
     * Seven zeros, one per track column, so the index-flag array keeps the same length as the
     * column list, 38 entries.
     */
    protected static final int[] ZERO_FLAGS = { 0, 0, 0, 0, 0, 0, 0}; // for index
    
    public MusicMetadataSchema(String tableName) {
        super(tableName);
    }
    
    @Override
    protected int[] getExtraFlags() {
        return ZERO_FLAGS; // Nothing to add to index
    }
    
    @Override
    protected String[] getExtraColumns() {
        return TRACK_COLUMNS;
    }

    @Override
    protected int[] getExtraColumnFlags() {
        return TRACK_FLAGS;
    }


}
