/*
 * Serializable Gson model of the reply to creating a folder: the new folder's id, a success value,
 * an error wrapper and a last-update value. Every field is a reference type, so any of them is
 * null when it is missing from the JSON.
 */
package com.gallavio.folder.model;

import com.gallavio.sapi.ErrorWrapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateFolderResponse implements Serializable {

    @Expose
    @SerializedName("id")
    private Long id;

    /**
     * The success value is kept as a String, not a boolean, so it holds whatever text the server
     * sent.
     */
    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("error")
    private ErrorWrapper error;

    /**
     * Boxed Long, so a missing last update reads as null rather than 0.
     */
    @Expose
    @SerializedName("lastupdate")
    private Long lastupdate;

    public ErrorWrapper getError() {
        return error;
    }

    public Long getId() {
        return id;
    }

    public Long getLastupdate() {
        return lastupdate;
    }

    public String getSuccess() {
        return success;
    }

    public void setError(ErrorWrapper aError){
        this.error = aError;
    }

    public void setId(Long aId){
        this.id = aId;
    }

    public void setLastupdate(Long aLastupdate){
        this.lastupdate = aLastupdate;
    }

    public void setSuccess(String aSuccess){
        this.success = aSuccess;
    }
}
