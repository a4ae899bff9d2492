/*
 * Fetches the captcha with the action=get-url request through getCaptchaUrlPreV21 and leaves all
 * checks and URL assembly to extractCaptchaUrl in the base class. The call is synchronous and
 * blocks.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceCreator;

import retrofit2.Response;

public class LegacyCaptchaProvider extends AbstractCaptchaUrlProvider {

    public LegacyCaptchaProvider(ServiceCreator serviceFactory, String baseUrl) {
        super(serviceFactory, baseUrl);
    }

    @Override
    public String getCaptchaUrl() throws Exception {
        Response<BaseApiWrapper<CaptchaWrapper>> baseApiWrapperResponse = captchaSapi.getCaptchaUrlPreV21().execute();
        return extractCaptchaUrl(baseApiWrapperResponse);
    }
}
