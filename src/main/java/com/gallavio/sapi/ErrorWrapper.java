/*
 * Error part of an API response, mapped from JSON by the SerializedName keys, plus a local
 * device-linked flag that defaults to true. The validation key is not a field of its own but
 * another name for data.
 */
package com.gallavio.sapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ErrorWrapper implements Serializable
{

    @SerializedName("cause")

    private String cause;
    @SerializedName("code")
    private String code;
    @SerializedName("data")
    private String data;
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("parameters")
    private List<Map<String, Object>> parameters = null;

    private boolean isDeviceLinked = true;

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public List<Map<String, Object>> getParameters() {
        return parameters;
    }

    /**
     * Reads the same field as getData, so setting either name changes both.
     */
    public String getValidationKey() {
        return getData();
    }

    public boolean isDeviceLinked() {
        return isDeviceLinked;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDeviceLinked(boolean deviceLinked) {
        isDeviceLinked = deviceLinked;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParameters(List<Map<String, Object>> parameters) {
        this.parameters = parameters;
    }

    public void setValidationKey(String validationKey) {
        this.setData(validationKey);
    }

    /**
     * Leaves out data and parameters; null fields print as "null".
     */
    @Override
    public String toString() {
        return "error code: " + code + " message: " + message + " cause: " + cause;
    }
}
