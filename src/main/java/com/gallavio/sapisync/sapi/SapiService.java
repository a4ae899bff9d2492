package com.gallavio.sapisync.sapi;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;

import app.content.model.labels.LabelBasicInfo;

import java.util.List;

/**
 * Server-side media set and remote item operations.
 */
public interface SapiService {

    JSONArray saveItemsToSet(List<Long> items, JSONArray setsAddedTo, String setId);

    JSONObject getMediaSet(Long set, JSONArray requestedFields);

    JSONObject updateMediaSet(Long set, JSONArray updates, String secondsTimeout);

    JSONObject fetchMediaSet(String guid) throws Exception;

    JSONObject createMediaSet(String name, List<String> itemIds) throws Exception;

    /**
     * Loads storage records for the given remote ids through the passed sync source.
     */
    List<StorageRecord> loadRemoteItems(List<String> ids, String records, BaseSyncSource btVideoPlugin) throws SapiException, JSONException;

    void setMediaSetShared(String guid, boolean shared) throws JSONException, Exception;

    LabelBasicInfo shareMediaSet(String labelId, boolean shared) throws Exception;
}
