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

    JSONArray saveItemsToSet(List<Long> itemIds, JSONArray fields, String sharedLabelId);

    JSONObject getMediaSet(Long itemId, JSONArray fields);

    JSONObject updateMediaSet(Long itemId, JSONArray fields, String sharedLabelId);

    JSONObject fetchMediaSet(String token) throws Exception;

    JSONObject createMediaSet(String labelId, List<String> itemIds) throws Exception;

    /**
     * Loads storage records for the given remote ids through the passed sync source.
     */
    List<StorageRecord> loadRemoteItems(List<String> guids, String sharedLabelId, BaseSyncSource labelMediaSyncSource) throws SapiException, JSONException;

    void setMediaSetShared(String labelGuid, boolean collaborative) throws JSONException, Exception;

    LabelBasicInfo shareMediaSet(String labelGuid, boolean checkForSharedItem) throws Exception;
}
