/*
 * Retrofit interface for two MobileConnect endpoints, each returning an RxJava Single. Login sends
 * key, state and keytype as form fields, and validate posts a wrapped code-and-state request.
 */
package com.gallavio.mobileconnect.sapi;

import com.gallavio.mobileconnect.model.LoginResponse;
import com.gallavio.mobileconnect.model.MobileConnectValidateRequest;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MobileConnectSapi {

    @FormUrlEncoded
    @POST("/sapi/login/mobileconnect?action=login")
    Single<BaseApiWrapper<LoginResponse>> login(@Field("key") String key,
                                            @Field("state") String state,
                                            @Field("keytype") String keyType);

    @POST("/sapi/credential/mobileconnect?action=validate")
    Single<BaseApiWrapper<ValidateTokens>> validate(@Body BaseApiWrapper<MobileConnectValidateRequest> request);
}
