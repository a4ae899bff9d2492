/*
 * Video Item whose constructor fixes its media type to Video, adding keys for video metadata,
 * transcoding status, and a playback URL with its content type; playbackcontenttype lands in the
 * field playbackMimeType.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class Video extends Item {

    @SerializedName("metadata")
    private VideoMetadata videometadata;
    @SerializedName("transcodingstatus")
    private String transcodingstatus;
    @SerializedName("playbackurl")
    private String playbackurl;
    @SerializedName("playbackcontenttype")
    private String playbackMimeType;

    /**
     * Gson uses this constructor, so deserialized videos get MediaType Video before JSON is read;
     * a mediatype or type key in the JSON then overwrites it.
     */
    public Video() {
        setMediatype(MediaType.Video);
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public String getPlaybackurl() {
        return playbackurl;
    }

    public String getTranscodingstatus() {
        return transcodingstatus;
    }

    public VideoMetadata getVideometadata() {
        return videometadata;
    }

    public void setPlaybackMimeType(String playbackMimeType) {
        this.playbackMimeType = playbackMimeType;
    }

    public void setPlaybackurl(String playbackurl) {
        this.playbackurl = playbackurl;
    }

    public void setTranscodingstatus(String transcodingstatus) {
        this.transcodingstatus = transcodingstatus;
    }

    public void setVideometadata(VideoMetadata videometadata) {
        this.videometadata = videometadata;
    }

}
