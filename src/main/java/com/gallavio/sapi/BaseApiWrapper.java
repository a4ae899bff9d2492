/*
 * Generic envelope for an API response, holding a payload of type T with a paging cursor, an
 * error, timing fields and a success string, all keyed in JSON by the SerializedName annotations.
 * Callers tell the outcomes apart with isErrorResponse and isDataResponse.
 */
package com.gallavio.sapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseApiWrapper<T extends Serializable> implements Serializable {

    @SerializedName("cursor")

    private String cursor;
    @SerializedName("data")
    private T data;
    @SerializedName("error")
    private ErrorWrapper error;
    @SerializedName("responsetime")
    private Long responsetime;
    /**
     * success and requesttime have no setters. success is filled only by deserialization, and
     * requesttime also by the four-argument constructor.
     */
    @SerializedName("success")
    private String success;
    @SerializedName("requesttime")
    private Long requesttime;

    public BaseApiWrapper() {}

    public BaseApiWrapper(T data) {
        this.data = data;
    }

    public BaseApiWrapper(T data, ErrorWrapper error) {
        this.data = data;
        this.error = error;
    }

    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
    }

    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime, Long requesttime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
        this.requesttime = requesttime;
    }

    public String getCursor() {
        return cursor;
    }

    public T getData() {
        return data;
    }

    public ErrorWrapper getError() {
        return error;
    }

    public Long getRequesttime() {
        return requesttime;
    }

    public Long getResponsetime() {
        return responsetime;
    }

    public String getSuccess() {
        return success;
    }

    /**
     * An error takes precedence: a response with both data and an error counts as an error. One
     * with neither is not a data response.
     */
    public boolean isDataResponse() {
        return data != null && !isErrorResponse();
    }

    public boolean isErrorResponse() {
        return error != null;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setError(ErrorWrapper error) {
        this.error = error;
    }

    public void setResponsetime(Long responsetime) {
        this.responsetime = responsetime;
    }

}
