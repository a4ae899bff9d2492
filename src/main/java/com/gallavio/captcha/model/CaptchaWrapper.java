package com.gallavio.captcha.model;

import com.google.gson.q.c;

import java.io.Serializable;

/**
 * Envelope data whose "captchaurl" member holds the captcha details.
 */
public class CaptchaWrapper implements Serializable {

    @c("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
