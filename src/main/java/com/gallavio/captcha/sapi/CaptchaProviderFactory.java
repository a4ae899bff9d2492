/*
 * Keeps one ServiceCreator and builds a new provider of either kind for each call, each bound to
 * the given base URL.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.sapi.client.ServiceCreator;

public class CaptchaProviderFactory {

    private final ServiceCreator factory;

    public CaptchaProviderFactory(ServiceCreator factory) {
        this.factory = factory;
    }

    public CaptchaUrlProvider newCaptchaProvider(String baseUrl) {
        return new DefaultCaptchaProvider(factory, baseUrl);
    }

    public CaptchaUrlProvider newLegacyCaptchaProvider(String baseUrl) {
        return new LegacyCaptchaProvider(factory, baseUrl);
    }
}
