package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.photo.PhotoSyncItem;

/**
 * This class extends the {@link PhotoSyncItem} and adds the
 * information about the folder.
 * 
 */
public class FolderSyncItem extends PhotoSyncItem {
   
    private FolderInfo folderInfo = null;

    /**
     * type is passed to super only as part of the key data; the folder details come from data, and
     * a null data gives a FolderInfo with default fields.
     */
    public FolderSyncItem(String key, String parentKey, char state, String updated, JSONObject data, String type) throws JSONException {
        super(key, parentKey, state, updated);
        this.folderInfo = new FolderInfo(data);
    }
    
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }
}
