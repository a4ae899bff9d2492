/*
 * Logs each request before passing it down the OkHttp chain, and each response after it returns.
 * Both are tagged with the x-request-id header, or no-request-id when the header is absent, so the
 * two entries can be matched.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which logs the requests sent and the responses
 * received by the okhttp client, tagged with the request-id
 * taken from the request headers.
 */
public class NetworkInterceptor implements Interceptor {

    private static final String LOG_TAG = "NetworkInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        // extract request-id to correlate requests and responses
        final String requestId = OptionalValue.ofNullable(request.header("x-request-id")).orElse("no-request-id");
        // Shared prefix for the three request log lines.
        final String message = String.format("[%s] Request", requestId);

        // Only the action parameter is kept in the logged URL.
        AppLogger.trace(LOG_TAG,
                () -> String.format( "%s url: %s", message,
                        SapiLogHelper.dropAllParametersExceptAction(request.url()).toString()));

        AppLogger.trace(LOG_TAG,
                () -> String.format( "%s connection: %s", message, chain.connection()));

        // Headers are logged through hideAuthorization rather than straight from the request.
        AppLogger.trace(LOG_TAG,
                () -> String.format( "%s headers: %n%s", message, SapiLogHelper.hideAuthorization(request).headers()));

        // An exception from the rest of the chain propagates, and then no response line is logged.
        Response response = chain.proceed(request);

        // The URL is read from response.request(), which can differ from the original request
        // after OkHttp follows redirects, and is also passed through obscureUrl.
        String urlWithoutParams = SapiLogHelper.dropAllParametersExceptAction(response.request().url()).toString();
        urlWithoutParams = StringUtils.obscureUrl(urlWithoutParams);

        // The lambda below needs an effectively final copy of the reassigned variable.
        final String finalUrlWithoutParams = urlWithoutParams;
        // The status line is logged at info level; everything else here is trace.
        AppLogger.info(LOG_TAG,
                () -> String.format("[%s] received %s on %s %s", requestId, response.code(),
                        response.request().method(), finalUrlWithoutParams));
        AppLogger.trace(LOG_TAG,
                () -> String.format(
                        "[%s] Response headers: %n%s", requestId, response.headers()));
        return response;
    }
}
