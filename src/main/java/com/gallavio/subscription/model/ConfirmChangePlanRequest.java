/*
 * Request body for confirming a plan change: the given TransactionId is serialized by Gson under
 * the JSON key "subscription".
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmChangePlanRequest implements Serializable {
    @Expose
    @SerializedName("subscription")
    private final TransactionId transactionId;

    public ConfirmChangePlanRequest(TransactionId transactionId) {
        this.transactionId = transactionId;
    }
}
