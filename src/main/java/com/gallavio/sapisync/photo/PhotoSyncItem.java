/*
 * Abstract photo sync item that only passes key, guid, status and parent to SyncItem.
 */
package com.gallavio.sapisync.photo;

import com.gallavio.sync.SyncItem;

public abstract class PhotoSyncItem extends SyncItem{
	public PhotoSyncItem(String key, String guid, char syncStatus, String parentKey){
		super(key, guid, syncStatus, parentKey);
	}

}
