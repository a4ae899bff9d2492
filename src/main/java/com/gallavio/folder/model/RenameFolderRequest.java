package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the folder save action for an existing folder: its id and its new name.
 */
public class RenameFolderRequest implements Serializable {

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("name")
    private String name;

    public RenameFolderRequest(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
