/*
 * Holds one remote folder's metadata, filled either field by field through the setters or in one
 * pass from a JSON object, and read back by the sync code that copies it into table rows. Equality
 * looks only at the numeric id and the name.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

/**
 * Class descriptor for a folder
 * 
 */
public class FolderInfo {
   
    private long id;
    private String name;
    
    private String deviceName;
    private String status;
    private String guid;

    private String parentId;
    private long lastUpdate;

    private long revision;
    private long magicValue;

    private String [] mediaTypes;
    
    public FolderInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }
    
    public String getDeviceName() {
        return deviceName;
    }
    
    public String getGuid() {
        return guid;
    }
    
    public long getId() {
        return id;
    }
	
   public long getLastUpdate() {
      return lastUpdate;
   }

    public String[] getMediaTypes() {
        return mediaTypes;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof FolderInfo)) {
            return false;
        }

        FolderInfo foo = (FolderInfo)o;
        // Only id and name take part in equality; two folders differing in guid, device, status or
        // any other field still compare equal.
        if (foo.getId() != this.getId()) {
            return false;
        }

        if (!this.getName().equals(foo.getName())) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }
    
    public String getParentId() {
        return parentId;
    }
    
    public long getRevision() {
        return revision;
    }
    
    public String getStatus() {
        return status;
    }
    
    public long getMagicValue() {
        return magicValue;
    }
    /**
     * Magic means a stored value of exactly 1, the value the JSON constructor stores for a true
     * magic flag.
     */
    public boolean isMagic(){
        return getMagicValue() == 1;
    }
    
    @Override
    public String toString() {
        return "Folder [id=" + id + ", name=" + name + " device= " + deviceName + " ]";
    }
    
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }

    public void setMediaTypes(String [] types) {
        this.mediaTypes = types;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }
    
    public void setMagicValue(long magicValue) {
        this.magicValue = magicValue;
    }

    public FolderInfo(JSONObject json) {
        // A null object leaves every field at its default: null strings and zero numbers.
        if (json == null) {
            return;
        }
        
        this.name = json.optString("name");
        // The JSON "id" fills the guid; the numeric id is never set by this constructor and stays
        // 0.
        this.guid = json.optString("id");
        this.deviceName = json.optString("devicename");
        this.status = json.optString("status");
        
        if (json.optBoolean("magic", false)) {
            this.magicValue = 1;
        } else {
            this.magicValue = 0;
        }

        // An absent parentid stays null, since null is passed as the default; an absent date
        // becomes 0.
        this.parentId = json.optString("parentid", null);
        this.lastUpdate = json.optLong("date", 0);

        JSONArray mediaTypesJson = json.optJSONArray("mediatypes");
        // Without a mediatypes array the field stays null rather than an empty array.
        if (mediaTypesJson != null) {
            mediaTypes = new String[mediaTypesJson.length()];
            for (int i = 0; i < mediaTypesJson.length(); ++i) {
                mediaTypes[i] = mediaTypesJson.optString(i);
            }
        }
    }

    public void setLastUpdate(long date) {
    	lastUpdate = date;
    }

}
