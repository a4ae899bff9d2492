/*
 * Gson-mapped holder for the session id and validation key that the MobileConnect login call
 * returns.
 */
package com.gallavio.mobileconnect.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResponse implements Serializable {

    @SerializedName("jsessionid")
    private String jsessionid;

    @SerializedName("validationkey")
    private String validationkey;

    public String getJsessionid() {
        return jsessionid;
    }

    public String getValidationkey() {
        return validationkey;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public void setValidationkey(String validationkey) {
        this.validationkey = validationkey;
    }

}
