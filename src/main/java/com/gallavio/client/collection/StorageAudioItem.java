package com.gallavio.client.collection;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.StringUtils;

public class StorageAudioItem extends StorageItem implements AudioInfo {

    /**
     * Initialize an audio item for the provided storage record
     * @param storage the record with the audio data
     */
    public StorageAudioItem(StorageRecord storage) {
        super(storage);
    }

    /**
     * Same fallback as JsonAudioItem: trackTitle, then a title built from the name, then "".
     */
    public String getTitle() {
        String ret = storage.getStringValue(
                storage.getColumnIndex("trackTitle"));
        if (StringUtils.isBlank(ret)) {
            // Use the name instead
            String name = this.getName();
            if (StringUtils.isNotBlank(name)) {
                ret = StringUtils.removeExtension(name);
            }
        }
        return ret == null ? "" : ret;
    }

    public String getAlbum() {
        return storage.getStringValue(
                storage.getColumnIndex("trackAlbum"));
    }

    public String getArtist() {
        return storage.getStringValue(
                storage.getColumnIndex("trackArtist"));
    }
    
}
