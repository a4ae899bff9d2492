package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the subscription get call, whose subscription sits under "subscription".
 */
public class SubscriptionWrapper implements Serializable {
    @Expose
    @SerializedName("subscription")
    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }
}
