/*
 * Shared base for media entries that Gson reads from JSON, mapping keys such as id, name, mime,
 * dates, thumbnails, mediatype and origin onto fields, and keeping client-side state: a local URI
 * and a list of client properties. Subclasses set their MediaType in their constructor, and
 * isMovie reads a flag from the client properties. The nested MediaType enum converts between the
 * JSON strings picture, video, file and audio and its constants.
 */
package com.gallavio.media.model;

import com.gallavio.sapisync.photo.item.Origin;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.upload.model.SupportedClientProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so Gson cannot build it directly; JSON must be read into a concrete subclass such as
 * Picture or Video unless an adapter is registered.
 */
public abstract class Item implements Serializable {
    @SerializedName("size")
    private long size;
    @SerializedName("name")
    private String name;
    @SerializedName("userid")
    private String userid;
    @SerializedName("etag")
    private String etag;
    @SerializedName("mime")
    private String mime;
    @SerializedName("id")
    private long guid;
    @SerializedName("folderid")
    private long folderId;
    @SerializedName("date")
    private long date;
    @SerializedName("uploaded")
    private long uploadeddate;
    @SerializedName("creationdate")
    private long creationdate;
    @SerializedName("modificationdate")
    private long modificationdate;
    @SerializedName("thumbnails")
    private Thumbnail[] thumbnails;
    /**
     * Read from either mediatype or type; Gson writes it back under mediatype.
     */
    @SerializedName(value="mediatype", alternate={"type"})
    private MediaType mediatype;
    @SerializedName("status")
    private String status;
    @SerializedName("origin")
    private Origin origin;
    private String url;
    @SerializedName("favorite")
    private boolean isFavorite;

    private List<ClientProperty> clientProperties;

    private String localUri;

    /**
     * Gson runs this through a subclass's no-argument constructor, so a missing id key leaves guid
     * at -1 and clientProperties starts as an empty list.
     */
    public Item() {
        this.guid = -1;
        this.clientProperties = new ArrayList<>();
    }

    /**
     * Throws NullPointerException if setClientProperties stored null.
     */
    public void addClientProperty(ClientProperty clientProperty) {
        clientProperties.add(clientProperty);
    }

    /**
     * Returns the live list, so a caller's changes show in this item.
     */
    public List<ClientProperty> getClientProperties() {
        return clientProperties;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public long getDate() {
        return date;
    }

    public String getEtag() {
        return etag;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getGuid() {
        return guid;
    }

    public String getLocalUri() {
        return localUri;
    }

    public MediaType getMediatype() {
        return mediatype;
    }

    public String getMime() {
        return mime;
    }

    public long getModificationdate() {
        return modificationdate;
    }

    public String getName() {
        return name;
    }

    public Origin getOrigin() {
        return origin;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public Thumbnail[] getThumbnails() {
        return thumbnails;
    }

    public long getUploadeddate() {
        return uploadeddate;
    }

    public String getUrl() {
        return url;
    }

    public String getUserid() {
        return userid;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * The first property whose name matches IS_MOVIE decides: value "true" in any case gives true,
     * e.g. "TRUE" true, "yes" false. No match or a null list gives false.
     */
    public boolean isMovie() {
        if(clientProperties == null) {
            return false;
        }
        for(ClientProperty clientProperty : getClientProperties()) {
            if(clientProperty.getName().equals(SupportedClientProperty.IS_MOVIE.getPropertyName())) {
                return "true".equalsIgnoreCase(clientProperty.getValue());
            }
        }
        return false;
    }

    /**
     * Stores the given list itself, which may be null.
     */
    public void setClientProperties(List<ClientProperty> clientPropertyList) {
        this.clientProperties = clientPropertyList;
    }

    public void setCreationdate(long creationdate) {
        this.creationdate = creationdate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public void setIsFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public void setMediatype(MediaType mediatype) {
        this.mediatype = mediatype;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setModificationdate(long modificationdate) {
        this.modificationdate = modificationdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThumbnails(Thumbnail[] thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setUploadeddate(long uploadeddate) {
        this.uploadeddate = uploadeddate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public static enum MediaType implements Serializable {

        @SerializedName("picture")
        Picture("picture"),
        @SerializedName("video")
        Video("video"),
        @SerializedName("file")
        File("file"),
        @SerializedName("audio")
        Music("audio");

        private String value;

        MediaType(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive lookup: "audio" gives Music, "Audio" throws
         * IllegalArgumentException, and null throws NullPointerException from the string switch.
         */
        public static MediaType from(String value) {
            switch (value) {
                case "picture":
                    return Picture;
                case "video":
                    return Video;
                case "file":
                    return File;
                case "audio":
                    return Music;
                default:
                    throw new IllegalArgumentException("Unknown media type value");
            }
        }

        public String getValue() {
            return value;
        }

    }

}
