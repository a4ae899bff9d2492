/*
 * Contract for fetching a full captcha image URL; failures are thrown.
 */
package com.gallavio.captcha.sapi;

public interface CaptchaUrlProvider {

    String getCaptchaUrl() throws Exception;
}
