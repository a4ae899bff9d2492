/*
 * Gson model of one item's validation state under keys id, folder_id and status; both constructors
 * set folderId to -1, and the one-argument constructor sets status to an empty string.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemValidationStatus implements Serializable {

    @SerializedName("id")
    private Long id;
    @SerializedName("folder_id")
    private Long folderId;
    @SerializedName("status")
    private String status;

    public ItemValidationStatus(Long id) {
        this.id = id;
        this.status = "";
        this.folderId = -1L;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public ItemValidationStatus(Long id, String status) {
        this.id = id;
        this.status = status;
        this.folderId = -1L;
    }
}
