/*
 * Retrofit-based ServiceFactory over the client of a ClientProvider, taking its default base URL
 * from a BaseUrlProvider. The token constructor wraps the string in a StringTokenSupplier, so that
 * string becomes the base URL used by createService without a URL. Each createService call builds
 * a fresh Gson and Retrofit instance.
 */
package com.gallavio.sapi.client;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.sapi.net.NullableConverterFactory;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ServiceFactory implementation based on Retrofit
 */
public class RetrofitServiceFactory implements ServiceFactory {
    private final ClientProvider clientProvider;
    private final AuthenticatorInterceptorInterfaces.BaseUrlProvider authenticator;

    public RetrofitServiceFactory(String token, ClientProvider clientProvider) {
        this(new StringTokenSupplier(token), clientProvider);
    }

    public RetrofitServiceFactory(AuthenticatorInterceptorInterfaces.BaseUrlProvider authenticator, ClientProvider clientProvider) {
        this.authenticator = authenticator;
        this.clientProvider = clientProvider;
    }

    /**
     * Creates a retrofit-instrumented proxy of the supplied serviceClass,
     * using the base URL given by the supplier.
     */
    @Override
    public <T> T createService(Class<T> serviceClass) {
        return createService(serviceClass, authenticator.getBaseUrl());
    }

    /**
     * Built the same way as in RetrofitServiceCreator: the nullable converter is consulted before
     * Gson, and MediaItemDeserializer decodes Item. The client is read from the provider on each
     * call.
     */
    @Override
    public <T> T createService(Class<T> serviceClass, String baseUrl) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = gsonBuilder.create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveBaseUrl(baseUrl))
                .addConverterFactory(NullableConverterFactory.Companion.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(clientProvider.getClient())
                .build();

        return retrofit.create(serviceClass);

    }

    /**
     * Appends the trailing slash Retrofit requires, so "api" becomes "api/".
     */
    private String resolveBaseUrl(String baseUrl) {
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        return baseUrl;
    }

    /**
     * Returns its argument unchanged, null included.
     */
    static String checkToken(final String token) {
        return token;
    }
}
