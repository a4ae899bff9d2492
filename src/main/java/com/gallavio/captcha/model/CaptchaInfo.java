package com.gallavio.captcha.model;

import com.google.gson.q.c;

import java.io.Serializable;

/**
 * Captcha details from the server; the full image URL is the portal URL followed by the image
 * path.
 */
public class CaptchaInfo implements Serializable {

    @c("imagepath")
    private String fileName;

    @c("portalurl")
    private String url;

    @c("active")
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
