/*
 * Subscription calls taking plain arguments, a token or a plan name, instead of request bodies;
 * SubscriptionServiceImpl builds the bodies and forwards them to SubscriptionSapi.
 */
package com.gallavio.subscription.sapi;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.subscription.model.ConfirmChangePlanResponse;
import com.gallavio.subscription.model.PaymentUrl;
import com.gallavio.subscription.model.SubscriptionWrapper;

import io.reactivex.Single;

public interface SubscriptionService {
    Single<BaseApiWrapper<ConfirmChangePlanResponse>> confirmChangePlan(String token);

    Single<BaseApiWrapper<PaymentUrl>> getUserPaymentUrl(String planName);

    Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription();
}
