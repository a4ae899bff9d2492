/*
 * Serializable request body for creating a folder. It carries the folder name and the parent
 * folder id, and both fields are marked @Expose for Gson.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateFolderRequest implements Serializable {
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * The parent id is boxed so it can be null. By default Gson leaves null fields out of the JSON
     * it writes.
     */
    @Expose
    @SerializedName("parentid")
    private Long parentid;

    public CreateFolderRequest(String name, Long parentid) {
        this.name = name;
        this.parentid = parentid;
    }

    public String getName() {
        return name;
    }

    public Long getParentid(){  return parentid; }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentid(Long id) {
        this.parentid = id;
    }
}
