/*
 * Wraps the token string sent as "transactionId" inside ConfirmChangePlanRequest; it has no
 * getter, so it is only ever written out.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionId implements Serializable {
    @Expose
    @SerializedName("transactionId")
    private final String transactionId;

    public TransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
