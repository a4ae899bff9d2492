package com.gallavio.client.collection;

/**
 * A collection item holding information regarding audio
 */
public interface AudioInfo extends CollectionItem {

    /**
     * @return the title of the audio
     */
    public String getTitle();

    /**
     * @return the audio album
     */
    public String getAlbum();

    /**
     * @return the audio artist
     */
    public String getArtist();
}
