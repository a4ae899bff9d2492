/*
 * Gson model of a label count reply, holding the count key as a nullable Integer that is null when
 * absent.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LabelCountWrapper implements Serializable {

    @SerializedName("count")
    private Integer count;

    @SerializedName("success")
    private String success;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
