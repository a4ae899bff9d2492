/*
 * Fetches the captcha with the action=get request and leaves all checks and URL assembly to
 * extractCaptchaUrl in the base class. The call is synchronous and blocks until the response
 * arrives.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceCreator;

import retrofit2.Response;

public class DefaultCaptchaProvider extends AbstractCaptchaUrlProvider {

    public DefaultCaptchaProvider(ServiceCreator serviceCreator, String baseUrl) {
        super(serviceCreator, baseUrl);
    }

    @Override
    public String getCaptchaUrl() throws Exception {
        Response<BaseApiWrapper<CaptchaWrapper>> baseApiWrapperResponse = captchaSapi.getCaptchaUrl().execute();

        return extractCaptchaUrl(baseApiWrapperResponse);
    }
}
