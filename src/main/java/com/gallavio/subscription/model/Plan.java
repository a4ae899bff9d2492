/*
 * Plan data exchanged as JSON through Gson, with each field mapped to a lowercase key by
 * @SerializedName and marked @Expose. Fields are plain mutable values filled by Gson or by
 * setters, and the only logic is in getNolimit, which turns a missing flag into false. Boolean and
 * numeric fields use wrapper types, so an absent key stays null rather than becoming false or
 * zero.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Plan implements Serializable {

    /**
     * Known values of the period field; period is a free String, so other values are not rejected
     * here.
     */
    public static final String SUBSCRIPTION_PERIOD_FOREVER = "forever";
    public static final String SUBSCRIPTION_PERIOD_MONTH = "month";

    @Expose
    @SerializedName("paymenttype")
    private String paymentType;

    @Expose
    @SerializedName("premium")
    private Boolean premium;

    @Expose
    @SerializedName("businessvalue")
    private Integer businessvalue;

    @Expose
    @SerializedName("default")
    private Boolean _default;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("displayname")
    private String displayname;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("messagecode")
    private String messagecode;

    @Expose
    @SerializedName("period")
    private String period;

    @Expose
    @SerializedName("price")
    private Double price;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("quota")
    private String quota;

    @Expose
    @SerializedName("activateable")
    private Boolean activateable;

    @Expose
    @SerializedName("nolimit")
    private Boolean nolimit;

    /**
     * Stays null when the JSON omits "packages", so callers of getPackages must handle null as
     * well as an empty list.
     */
    @Expose
    @SerializedName("packages")
    private List<String> packages = null;

    /**
     * Defaults to true, so a plan parsed from JSON without "isautorenewal" counts as
     * auto-renewing; Gson builds Plan with its implicit no-args constructor, which runs this
     * initialiser.
     */
    @Expose
    @SerializedName("isautorenewal")
    private boolean isAutoRenewal = true;

    public Boolean getActivateable() {
        return activateable;
    }

    public Integer getBusinessvalue() {
        return businessvalue;
    }

    public String getCurrency() {
        return currency;
    }

    public Boolean getDefault() {
        return _default;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getMessage() {
        return message;
    }

    public String getMessagecode() { return messagecode; }

    public String getName() {
        return name;
    }

    /**
     * Returns a primitive even though the field is a Boolean: null and false both give false, so
     * JSON without "nolimit" reads as false and callers never unbox a null.
     */
    public boolean getNolimit() {
        return nolimit != null && nolimit;
    }

    public List<String> getPackages() {
        return packages;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPeriod() {
        return period;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Double getPrice() {
        return price;
    }

    public String getQuota() {
        return quota;
    }

    public boolean isAutoRenewal() {
        return isAutoRenewal;
    }

    public void setActivateable(Boolean activateable) {
        this.activateable = activateable;
    }

    public void setAutoRenewal(boolean autoRenewal) {
        isAutoRenewal = autoRenewal;
    }

    public void setBusinessvalue(Integer businessvalue) {
        this.businessvalue = businessvalue;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setMessage(String message) { this.message = message; }

    public void setMessagecode(String messagecode) { this.messagecode = messagecode; }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts null, which getNolimit then reports as false.
     */
    public void setNolimit(Boolean nolimit) {
        this.nolimit = nolimit;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }
}
