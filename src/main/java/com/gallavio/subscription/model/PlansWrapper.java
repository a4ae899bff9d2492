package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the plan get call: every plan the server offers, under "plans".
 */
public class PlansWrapper implements Serializable {
    @Expose
    @SerializedName("plans")
    private List<Plan> plans;

    public List<Plan> getPlans() {
        return plans;
    }
}
