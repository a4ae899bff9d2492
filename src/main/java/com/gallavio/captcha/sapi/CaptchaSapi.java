/*
 * Two Retrofit lookups on the same captcha path, differing only in action (get or get-url), both
 * sending mobile=true.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CaptchaSapi {

    @GET("/sapi/system/captcha?action=get&mobile=true")
    Call<BaseApiWrapper<CaptchaWrapper>> getCaptchaUrl();

    @GET("/sapi/system/captcha?action=get-url&mobile=true")
    Call<BaseApiWrapper<CaptchaWrapper>> getCaptchaUrlPreV21();
}
