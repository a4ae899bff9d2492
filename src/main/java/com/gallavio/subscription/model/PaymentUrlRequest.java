/*
 * Request body for fetching a payment URL: wraps a Subscription, carrying the plan name, under the
 * JSON key "subscription".
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrlRequest implements Serializable {
    @Expose
    @SerializedName("subscription")
    private final Subscription subscription;

    public PaymentUrlRequest(Subscription subscription) {
        this.subscription = subscription;
    }
}
