/*
 * Defines the music media table by appending seven track columns and their flags to the base
 * layout returned by the parent class, and by making audio the default media type. For older
 * stored schemas it returns a MusicMetadataSchema on the same table name. That schema declares the
 * same track column names and flags, so both layouts carry the track columns.
 */
package com.gallavio.client.source.media;

import com.gallavio.client.storage.MetadataTable;

import java.util.Map;

/**
 * Music metadata table.
 * 
 * Adds the track columns (trackAlbum, trackArtist, trackDuration, trackNumber,
 * trackGenre, trackTitle, trackCodec) to the base media metadata columns.
 */
public class MusicMetadata extends MediaMetadata2 {
    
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

    public MusicMetadata() {
        super("music");
    }

    /**
     * Extends the parent's column map with one entry per track column. Each key is the column's
     * index in dbTable2 and each value is the index of the same-named column in dbTable. Putting
     * an existing key replaces its value.
     */
    @Override
    protected Map<Integer, Integer> buildColumnMap(MetadataTable dbTable,
            MetadataTable dbTable2) {
        Map<Integer, Integer> ret = super.buildColumnMap(dbTable, dbTable2);
                
        ret.put(dbTable2.getColumnIndex("trackAlbum"), dbTable.getColumnIndex("trackAlbum"));
        ret.put(dbTable2.getColumnIndex("trackArtist"), dbTable.getColumnIndex("trackArtist"));
        ret.put(dbTable2.getColumnIndex("trackDuration"), dbTable.getColumnIndex("trackDuration"));
        ret.put(dbTable2.getColumnIndex("trackNumber"), dbTable.getColumnIndex("trackNumber"));
        ret.put(dbTable2.getColumnIndex("trackGenre"), dbTable.getColumnIndex("trackGenre"));
        ret.put(dbTable2.getColumnIndex("trackTitle"), dbTable.getColumnIndex("trackTitle"));
        ret.put(dbTable2.getColumnIndex("trackCodec"), dbTable.getColumnIndex("trackCodec"));
        
        return ret;
    }


    @Override
    protected String getMediaTypeDefault() {
        return "audio";
    }

    @Override
    public MediaMetadataSchema createLegacyUpgrader() {
        return new MusicMetadataSchema(tableName);
    }

    /**
     * Track columns follow the parent's base columns, and getBaseFlags appends TRACK_FLAGS in the
     * same order so names and flags stay aligned.
     */
    @Override
    protected String[] getBaseColumns() {
        return concatStringArrays(super.getBaseColumns(), TRACK_COLUMNS);
    }

    @Override
    protected int[] getBaseFlags() {
        return concatIntArrays(super.getBaseFlags(), TRACK_FLAGS);
    }

}
