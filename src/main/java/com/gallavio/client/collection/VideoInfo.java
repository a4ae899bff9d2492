package com.gallavio.client.collection;

/**
 * A collection item holding information regarding video items
 */
public interface VideoInfo extends CollectionItem {

    /**
     * @return the playback content type
     */
    public String getPlaybackContentType();

    /**
     * @return the duration of the video
     */
    public int getDuration();

    /**
     * @return the playback url
     */
    public String getPlaybackUrl();

    /**
     * @return true if the item can be transcoded
     */
    public boolean isTranscodable();

    /**
     * @return the current transcoding status
     */
    public String getTranscodingStatus();
}
