package com.gallavio.sapisync.photo;

import com.gallavio.client.source.ItemKeyResolver;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A media source that resolves item keys and turns server JSON into photo sync items.
 */
public interface MediaSource extends ItemKeyResolver{
	public ItemRetriever toSyncItem(SapiClient client);
	/**
	 * Throws JSONException when the info object cannot be parsed.
	 */
	public PhotoSyncItem createItem(String path, String guid, char syncStatus, String parentKey, JSONObject info, String url) throws JSONException;
	/**
	 * Maps a server guid to the local id of its item, or null when no item has it.
	 */
	public String findLuidByGuid(String guid);
	public Vector<String> getIds();
	public ArrayList<String> getNames();
}
