package com.gallavio.client.collection;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;

/**
 * A storage item for video data
 */
public class StorageVideoItem extends StorageItem implements VideoInfo {

    /**
     * Initialize a video item for the provided storage record
     * @param storage the record with the video data
     */
    public StorageVideoItem(StorageRecord storage) {
        super(storage);
    }

    @Override
    public int getDuration() {
        // A null column yields a duration of 0.
        int durationIndex = storage.getColumnIndex("duration");
        int ret = 0;
        if (!storage.isNull(durationIndex)) {
            // The stored long is narrowed to an int.
            ret = storage.getLong(durationIndex).intValue();
        }
        return ret;
    }

    @Override
    public boolean isTranscodable() {
        return MediaMetadataUtils.isMovie(storage);
    }

    
    @Override
    public String getPlaybackContentType() {
        // Storage items have no playback data, so these three getters always return null.
        return null;
    }
    
    @Override
    public String getPlaybackUrl() {
        return null;
    }
    
    @Override
    public String getTranscodingStatus() {
        return null;
    }
    
}
