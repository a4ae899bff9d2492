/*
 * Serializable Gson model of the reply to deleting a folder. It holds only a success string and an
 * error wrapper, and either is null when absent from the JSON.
 */
package com.gallavio.folder.model;

import com.gallavio.sapi.ErrorWrapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeleteFolderResponse implements Serializable {

    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("error")
    private ErrorWrapper error;

    public ErrorWrapper getError() {
        return error;
    }

    public String getSuccess() {
        return success;
    }

    public void setError(ErrorWrapper aError){
        this.error = aError;
    }

    public void setSuccess(String aSuccess){
        this.success = aSuccess;
    }
}
