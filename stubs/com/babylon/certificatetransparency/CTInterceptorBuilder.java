/*
 * Stand-in for the certificate transparency library's OkHttp interceptor builder
 * (com.babylon.certificatetransparency:certificatetransparency-android), which is not served here.
 * The interceptor it builds checks no certificates: every connection passes, and for each request
 * to an included host it says so, through the logger (VerificationResult.Success.NotVerified) and
 * the Android log. Host patterns are exact names or use '*' for any run of characters ("*.*" takes
 * every host with a dot). Only the members that the app needs are here.
 */
package com.babylon.certificatetransparency;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CTInterceptorBuilder {

    private static final String TAG = "CertificateTransparency";

    private final List<Pattern> includedHosts = new ArrayList<>();
    private CTLogger logger;

    public CTInterceptorBuilder() {
    }

    public CTInterceptorBuilder includeHost(String... patterns) {
        for (String pattern : patterns) {
            includedHosts.add(toRegex(pattern));
        }
        return this;
    }

    public CTInterceptorBuilder setLogger(CTLogger logger) {
        this.logger = logger;
        return this;
    }

    public Interceptor build() {
        return new PassThroughInterceptor(new ArrayList<>(includedHosts), logger);
    }

    private static Pattern toRegex(String hostPattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : hostPattern.toLowerCase(Locale.ROOT).split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString());
    }

    private static final class PassThroughInterceptor implements Interceptor {
        private final List<Pattern> includedHosts;
        private final CTLogger logger;

        PassThroughInterceptor(List<Pattern> includedHosts, CTLogger logger) {
            this.includedHosts = includedHosts;
            this.logger = logger;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            String host = chain.request().url().host();
            Response response = chain.proceed(chain.request());
            if (isIncluded(host)) {
                VerificationResult result = new VerificationResult.Success.NotVerified();
                Log.i(TAG, host + ": " + result);
                if (logger != null) {
                    logger.log(host, result);
                }
            }
            return response;
        }

        private boolean isIncluded(String host) {
            String name = host.toLowerCase(Locale.ROOT);
            for (Pattern pattern : includedHosts) {
                if (pattern.matcher(name).matches()) {
                    return true;
                }
            }
            return false;
        }
    }
}
