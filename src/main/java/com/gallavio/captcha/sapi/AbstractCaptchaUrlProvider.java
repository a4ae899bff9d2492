/*
 * Holds the shared captcha lookup logic. The constructor binds a CaptchaSapi to the given base
 * URL, and subclasses run one of its calls and hand the response to extractCaptchaUrl. That method
 * rejects an HTTP failure, then a server-reported error, then missing data, each with an
 * Exception, and otherwise joins the portal URL and image path.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaInfo;
import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceCreator;

import retrofit2.Response;

abstract class AbstractCaptchaUrlProvider implements CaptchaUrlProvider {

    CaptchaSapi captchaSapi;

    AbstractCaptchaUrlProvider(ServiceCreator factory, String baseUrl) {
        this.captchaSapi = factory.createService(CaptchaSapi.class, baseUrl);
    }

    private void checkHttpStatus(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
        if (!response.isSuccessful()) {
            // Example: status 503 with message "Service Unavailable" gives "Error getting the
            // captcha url: 503 Service Unavailable".
            final String statusLine = response.code() + " " + response.message();
            throw new Exception("Error getting the captcha url: " + statusLine);
        }
    }

    private void checkError(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
        if (response.isSuccessful() && response.body().getError() != null) {
            // The message embeds the error object's toString().
            throw new Exception("Error getting the captcha url: " + response.body().getError().toString());
        }
    }

    protected String extractCaptchaUrl(Response<BaseApiWrapper<CaptchaWrapper>> baseApiWrapperResponse) throws Exception {
        checkHttpStatus(baseApiWrapperResponse);
        checkError(baseApiWrapperResponse);
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            return buildCaptchaUrl(baseApiWrapperResponse.body().getData().getCaptchaInfo());
        } else {
            throw new Exception("Unknown captcha value");
        }
    }

    /**
     * Plain concatenation with no separator added: url "a/" and file name "b.png" give "a/b.png".
     * An inactive captcha throws the checked NotActiveCaptchaException, which callers can catch
     * apart from the generic failures.
     */
    private String buildCaptchaUrl(CaptchaInfo captchaInfo) throws NotActiveCaptchaException {
        if (!captchaInfo.isActive()) {
            throw new NotActiveCaptchaException();
        }
        return String.format("%s%s", captchaInfo.getUrl(), captchaInfo.getFileName());
    }

}
