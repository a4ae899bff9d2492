/*
 * Retrofit declarations for login, posted without a body, and logout, whose reply body is
 * discarded as Void.
 */
package com.gallavio.login.sapi;

import com.gallavio.mobileconnect.model.LoginResponse;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LoginSapi {
    @POST("/sapi/login?action=login")
    Call<BaseApiWrapper<LoginResponse>> login();

    @GET("/sapi/login?action=logout")
    Call<Void> logout();
}
