/*
 * Gson model of a file's metadata on top of BaseMetadata, mapping the name, folder,
 * modificationdate and url keys.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class FileMetadata extends BaseMetadata {

    @SerializedName("name")
    private String fileName;
    /**
     * Has no setter, so it is only filled from JSON.
     */
    @SerializedName("folder")
    private long folderId;
    @SerializedName("modificationdate")
    private long lastModificationDate;
    @SerializedName("url")
    private String url;


    /**
     * Two instances are equal when their ids are equal, whatever the other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FileMetadata)) {
            return false;
        }
        BaseMetadata rhs = (FileMetadata) obj;
        // The id of this instance must be non-null here, since equals is called on it.
        return getId().equals(rhs.getId());
    }

    public String getFileName() {
        return fileName;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getLastModificationDate() {
        return lastModificationDate;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Matches equals when an id is present; with no id it falls back to the BaseMetadata hash.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getId().hashCode();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLastModificationDate(long lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
