/*
 * Subscription state exchanged as JSON: a status, the plan name, premium details and date fields
 * kept as unparsed strings. Besides holding server responses, it also serves as an outgoing body,
 * where SubscriptionServiceImpl sets only the plan before wrapping it in PaymentUrlRequest.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subscription implements Serializable {
    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("plan")
    private String plan;

    @Expose
    @SerializedName("premium")
    private Premium premium;

    @Expose
    @SerializedName("activated")
    private String activated;

    @Expose
    @SerializedName("laststatuschange")
    private String laststatuschange;

    @Expose
    @SerializedName("nextrenewal")
    private String nextrenewal;

    @SerializedName("deletedate")
    private String deleteDate;

    public String getActivated() {
        return activated;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getLaststatuschange() {
        return laststatuschange;
    }

    public String getNextrenewal() {
        return nextrenewal;
    }

    public String getPlan() {
        return plan;
    }

    public Premium getPremium() {
        return premium;
    }

    public Status getStatus() {
        return status;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    public void setLaststatuschange(String laststatuschange) {
        this.laststatuschange = laststatuschange;
    }

    public void setNextrenewal(String nextrenewal) {
        this.nextrenewal = nextrenewal;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPremium(Premium premium) {
        this.premium = premium;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status implements Serializable {
        @SerializedName("active")
        ACTIVE,
        @SerializedName("canceled")
        CANCELED,
        @SerializedName("migrated")
        MIGRATED,
        @SerializedName("payment_required")
        PAYMENT_REQUIRED,
        @SerializedName("unknown")
        UNKNOWN
    }
}
