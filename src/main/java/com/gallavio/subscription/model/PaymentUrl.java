/*
 * Holds the payment URL returned by the getUserPaymentUrl call, mapped by Gson from the JSON key
 * "userPaymentUrl" and read through its getter.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrl implements Serializable {
    @Expose
    @SerializedName("userPaymentUrl")
    private String userPaymentUrl;

    public PaymentUrl(String userPaymentUrl) {
        this.userPaymentUrl = userPaymentUrl;
    }

    public String getUserPaymentUrl() {
        return userPaymentUrl;
    }
}
