/*
 * Builds Retrofit services over the client of a ClientSource, using a fresh Gson setup and the
 * base URL passed at each call.
 */
package com.gallavio.sapi.client;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.sapi.net.NullableConverterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory class for creating instances of Retrofit services.
 * This class uses the client of the provided ClientSource to construct the services,
 * with the baseUrl provided at invocation time.
 */
public class RetrofitServiceCreator implements ServiceCreator {
    private final ClientSource clientSource;

    public RetrofitServiceCreator(String baseUrl, ClientSource clientSource) {
        this.clientSource = clientSource;
    }

    /**
     * The client is fetched on every call, so a service created after the client is replaced uses
     * the new one, while earlier services keep theirs. The nullable converter is registered before
     * Gson and is asked first. Gson decodes Item through MediaItemDeserializer.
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
                .client(clientSource.getClient())
                .build();

        return retrofit.create(serviceClass);

    }

    /**
     * Retrofit rejects a base URL without a trailing slash, so one is appended: "api/v2" becomes
     * "api/v2/".
     */
    private String resolveBaseUrl(String baseUrl) {
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        return baseUrl;
    }

}
