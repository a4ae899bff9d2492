/*
 * Serializable request body naming the item ids to remove from one folder, written by Gson as
 * "items" and "folderid".
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RemoveFromFolderRequest implements Serializable {
    @Expose
    @SerializedName("items")
    private List<Long> items;
    @Expose
    @SerializedName("folderid")
    private Long folderid;

    /**
     * Stores the given list itself, not a copy, so later changes to that list show up in the
     * request.
     */
    public RemoveFromFolderRequest(List<Long> items, Long folderId) {
        this.items = items;
        this.folderid = folderId;
    }

    public Long getFolderid() {
        return folderid;
    }

    public List<Long> getItems() {
        return items;
    }

    public void setFolderid(Long aFolderid){
        this.folderid = aFolderid;
    }

    public void setItems(List<Long> aItems){
        this.items = aItems;
    }
}
