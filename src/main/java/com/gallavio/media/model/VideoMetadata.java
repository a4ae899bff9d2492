package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "metadata" object of a video: its duration.
 */
public class VideoMetadata implements Serializable {

    @SerializedName("duration")
    private long duration;

    public long getDuration() {
        return duration;
    }
}
