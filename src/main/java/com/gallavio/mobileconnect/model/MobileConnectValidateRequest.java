/*
 * Request body holding the code and state for the validate call. Code outside the class creates
 * one only through the static from factory.
 */
package com.gallavio.mobileconnect.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MobileConnectValidateRequest implements Serializable {

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("code")
    private String code;

    private MobileConnectValidateRequest(String code, String state) {
        this.state = state;
        this.code = code;
    }

    /**
     * Arguments come code first, then state, the same order as the constructor.
     */
    public static MobileConnectValidateRequest from(String code, String state) {
        return new MobileConnectValidateRequest(code, state);
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

}
