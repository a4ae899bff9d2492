/*
 * Implements SubscriptionService by building request bodies from plain arguments and forwarding
 * them to a Retrofit SubscriptionSapi obtained from ServiceFactory in the constructor.
 * confirmChangePlan and getUserPaymentUrl subscribe on the io scheduler, while getSubscription
 * returns the Retrofit Single without adding any scheduler of its own.
 */
package com.gallavio.subscription.sapi;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceFactory;
import com.gallavio.subscription.model.ConfirmChangePlanRequest;
import com.gallavio.subscription.model.ConfirmChangePlanResponse;
import com.gallavio.subscription.model.PaymentUrl;
import com.gallavio.subscription.model.PaymentUrlRequest;
import com.gallavio.subscription.model.Subscription;
import com.gallavio.subscription.model.SubscriptionWrapper;
import com.gallavio.subscription.model.TransactionId;

import io.reactivex.Single;

public class SubscriptionServiceImpl implements SubscriptionService {
    private final SubscriptionSapi subscriptionSapi;

    public SubscriptionServiceImpl(ServiceFactory serviceFactory) {
        this.subscriptionSapi = serviceFactory.createService(SubscriptionSapi.class);
    }

    @Override
    public Single<BaseApiWrapper<ConfirmChangePlanResponse>> confirmChangePlan(String token) {
        // The token ends up under "subscription" then "transactionId", with the whole request
        // wrapped in BaseApiWrapper.
        BaseApiWrapper<ConfirmChangePlanRequest> request =
                new BaseApiWrapper<>(new ConfirmChangePlanRequest(new TransactionId(token)));
        // Subscribes on the io scheduler so the network call does not run on
        // the caller's thread.
        return subscriptionSapi.confirmChangePlan(request).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    @Override
    public Single<BaseApiWrapper<PaymentUrl>> getUserPaymentUrl(String plan) {
        // A fresh Subscription carries only the plan name; all its other fields stay null in the
        // request.
        Subscription subscription = new Subscription();
        subscription.setPlan(plan);
        BaseApiWrapper<PaymentUrlRequest> request = new BaseApiWrapper<>(new PaymentUrlRequest(subscription));
        return subscriptionSapi.getUserPaymentUrl(request).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    @Override
    public Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription() {
        return subscriptionSapi.getSubscription();
    }
}
