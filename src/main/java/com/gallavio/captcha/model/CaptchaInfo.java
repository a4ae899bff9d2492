/*
 * Gson maps the JSON keys imagepath, portalurl and active onto these fields; there are getters but
 * no setters.
 */
package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaInfo implements Serializable {

    @SerializedName("imagepath")
    private String fileName;

    @SerializedName("portalurl")
    private String url;

    @SerializedName("active")
    private boolean isActive;

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return isActive;
    }
}
