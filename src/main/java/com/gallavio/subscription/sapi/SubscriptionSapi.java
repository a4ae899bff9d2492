/*
 * Retrofit endpoint definitions for the subscription API; each call returns an RxJava Single that
 * emits the server reply wrapped in BaseApiWrapper.
 */
package com.gallavio.subscription.sapi;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.subscription.model.ConfirmChangePlanRequest;
import com.gallavio.subscription.model.ConfirmChangePlanResponse;
import com.gallavio.subscription.model.PaymentUrl;
import com.gallavio.subscription.model.PaymentUrlRequest;
import com.gallavio.subscription.model.SubscriptionWrapper;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SubscriptionSapi {
    @GET("/sapi/subscription?action=get")
    Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription();

    /**
     * Both POST calls send their body wrapped in BaseApiWrapper and choose the operation through
     * the action query parameter.
     */
    @POST("/sapi/aoc?action=confirmChangePlan")
    Single<BaseApiWrapper<ConfirmChangePlanResponse>> confirmChangePlan(@Body BaseApiWrapper<ConfirmChangePlanRequest> request);

    @POST("/sapi/aoc?action=getUserPaymentUrl")
    Single<BaseApiWrapper<PaymentUrl>> getUserPaymentUrl(@Body BaseApiWrapper<PaymentUrlRequest> request);
}
