/*
 * Gson reads the CaptchaInfo object found under the JSON key captchaurl.
 */
package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaWrapper implements Serializable {

    @SerializedName("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
