/*
 * Adds the device id and name as headers to every request passing through. If either value was
 * supplied as null, requests go through untouched.
 */
package com.gallavio.sapi.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInfoInterceptor implements Interceptor {

    private String deviceId;
    private String deviceName;

    public DeviceInfoInterceptor(final String deviceId,
                                 final String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        if(this.deviceId == null || this.deviceName == null){
            return chain.proceed(chain.request());
        }
        final Request originalRequest = chain.request();

        final Request.Builder requestBuilder = new Request.Builder();
        // Every original header is copied first. addHeader then appends, so a request that already
        // has X-deviceid ends up with two values for it.
        requestBuilder.headers(originalRequest.headers());
        requestBuilder.addHeader("X-deviceid", deviceId);
        requestBuilder.addHeader("X-devicename", deviceName);
        requestBuilder.method(originalRequest.method(), originalRequest.body());
        requestBuilder.url(originalRequest.url());

        return chain.proceed(requestBuilder.build());
    }
}
