package com.gallavio.blog.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's blog as the server sends and saves it; every field is boxed, so a field missing from
 * the JSON is null and a save leaves it as it is on the server.
 */
public class Blog implements Serializable {
    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("tagline")
    private String tagline;

    @Expose
    @SerializedName("coverid")
    private Long coverid;

    @Expose
    @SerializedName("public")
    private Boolean isPublic;

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * A blog with no field set, for saving when the user has none yet: the server fills in its
     * defaults.
     */
    public static Blog createNewBlog() {
        return new Blog();
    }

    public String getName() {
        return name;
    }

    public String getTagline() {
        return tagline;
    }

    public Long getCoverid() {
        return coverid;
    }

    public Boolean isPublic() {
        return isPublic;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTagLine(String tagline) {
        this.tagline = tagline;
    }

    public void setCoverid(Long coverid) {
        this.coverid = coverid;
    }

    public void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }
}
