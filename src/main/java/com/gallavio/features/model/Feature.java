/*
 * Serializable model of a feature, read from JSON under Gson field names. It holds the feature's
 * name, its package list, its status and whether the user may deactivate it.
 */
package com.gallavio.features.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {
    /**
     * Each constant maps to a lowercase JSON string. Gson turns a string that matches no constant
     * into a null status.
     */
    public enum Status implements Serializable {
        @SerializedName("activatable")
        ACTIVATABLE,
        @SerializedName("active")
        ACTIVE,
        @SerializedName("notactivatable")
        NOTACTIVATABLE,
        @SerializedName("activating")
        ACTIVATING
    }

    @SerializedName("name")
    private String name;

    @SerializedName("packages")
    private List<String> packages;

    @SerializedName("status")
    private Status status;

    /**
     * This field has no setter, so it can become true only through the boolean constructor or
     * through deserialization.
     */
    @SerializedName("deactivatablebyuser")
    private boolean deactivatableByUser;

    /**
     * Delegates to the boolean constructor with false, so a feature built in code is not
     * user-deactivatable by default.
     */
    public Feature() {
        this(false);
    }

    public String getName() {
        return name;
    }

    public List<String> getPackages() {
        return packages;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDeactivatableByUser() {
        return deactivatableByUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Feature(boolean deactivatableByUser) {
        this.deactivatableByUser = deactivatableByUser;
    }
}
