/*
 * Gson model of a metadata reply: a media server URL string from key mediaserverurl and
 * PictureMetadata entries from key pictures, stored in the field named picture; either is null
 * when its key is absent.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MetadataResponse implements Serializable {

    @SerializedName("mediaserverurl")
    private String mediaServerUrl;

    @SerializedName("pictures")
    private List<PictureMetadata> picture;

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public List<PictureMetadata> getPicture() {
        return picture;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        this.mediaServerUrl = mediaServerUrl;
    }

    public void setPicture(List<PictureMetadata> picture) {
        this.picture = picture;
    }
}
