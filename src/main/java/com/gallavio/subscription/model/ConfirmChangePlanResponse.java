/*
 * Response payload for a confirmed plan change: Gson reads the JSON object under "subscription"
 * into the Subscription returned by getSubscription.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmChangePlanResponse implements Serializable {
    @Expose
    @SerializedName("subscription")
    private final Subscription subscription;

    public ConfirmChangePlanResponse(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
