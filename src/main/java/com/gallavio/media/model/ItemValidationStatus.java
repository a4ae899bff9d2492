package com.gallavio.media.model;

import com.google.gson.q.c;

import java.io.Serializable;

/**
 * Id with a status for validation; folderId is always -1 from both constructors.
 */
public class ItemValidationStatus implements Serializable {

    @c("id")
    private Long id;
    @c("folder_id")
    private Long folderId;
    @c("status")
    private String status;

    /**
     * Status starts as an empty string, not null.
     */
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
