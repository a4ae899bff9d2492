/*
 * Premium state of a subscription as read from JSON: an enabled flag plus from and to bounds, kept
 * as raw strings with no date parsing.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Premium implements Serializable {
    /**
     * Boxed Boolean, so a missing "enabled" key leaves null rather than false.
     */
    @Expose
    @SerializedName("enabled")
    private Boolean enabled;

    @Expose
    @SerializedName("from")
    private String from;

    @Expose
    @SerializedName("to")
    private String to;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
