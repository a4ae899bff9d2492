/*
 * Serializable Gson model of a folder as the server describes it. Unlike the folder request and
 * response classes, its fields carry no @Expose, so a Gson instance that requires @Expose would
 * skip every one of them.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Folder implements Serializable {

    /**
     * Primitive long, so a date missing from the JSON reads as 0.
     */
    @SerializedName("date")
    private long date;

    @SerializedName("devicename")
    private String deviceName;

    /**
     * Primitive long, so a missing expiry also reads as 0.
     */
    @SerializedName("expires")
    private long expires;




    @SerializedName("id")
    private long id;

    /**
     * Boxed, so a null link id can be told apart from 0.
     */
    @SerializedName("linkid")
    private Long linkid;

    /**
     * Magic folder flag
     */
    @SerializedName("magic")
    private boolean magic;

    /**
     * Folder name
     */
    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    public long getDate(){
        return this.date;
    }

    public String getDeviceName(){
        return this.deviceName;
    }

    public long getExpires(){
        return this.expires;
    }

    public long getId(){
        return this.id;
    }

    public Long getLinkid(){
        return this.linkid;
    }

    public String getName(){
        return this.name;
    }

    public String getStatus(){
        return this.status;
    }

    public boolean isMagic(){
        return this.magic;
    }
    /**
     * Only expires, magic and name have setters; the other fields are filled by deserialization
     * alone.
     */
    public void setExpires(long aExpires){
        this.expires = aExpires;
    }

    public void setMagic(boolean aMagic){
        this.magic = aMagic;
    }

    public void setName(String aName){
        this.name = aName;
    }
}
