/*
 * Builds a dedicated Retrofit client with a custom Gson and the RxJava 2 adapter. Validation wraps
 * code and state in a request and posts it through MobileConnectSapi.
 */
package com.gallavio.mobileconnect.sapi;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.mobileconnect.model.MobileConnectValidateRequest;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitMobileConnectValidator implements MobileConnectValidator {

    private final MobileConnectSapi api;

    public RetrofitMobileConnectValidator(OkHttpClient client, String baseUrl) {
        GsonBuilder builder = new GsonBuilder();
        // Registering the media Item deserializer makes any Item in a reply come back as its
        // concrete subtype.
        builder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = builder.create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(withTrailingSlash(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
        api = retrofit.create(MobileConnectSapi.class);
    }

    private String withTrailingSlash(String base) {
        return base.endsWith("/") ? base : base + "/";
    }

    @Override
    public Single<BaseApiWrapper<ValidateTokens>> validate(String code, String state) {
        MobileConnectValidateRequest request = MobileConnectValidateRequest.from(code, state);
        // The request is the wrapper's first constructor argument, and the second is passed as
        // null.
        BaseApiWrapper<MobileConnectValidateRequest> apiRequest = new BaseApiWrapper<>(request, null);
        return api.validate(apiRequest);
    }

}
