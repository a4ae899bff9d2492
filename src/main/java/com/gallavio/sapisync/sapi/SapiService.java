/*
 * Declares server operations whose results are either raw JSON (JSONArray, JSONObject) or domain
 * objects such as StorageRecord lists and LabelBasicInfo.
 */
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
 * Server-side label operations (basic info, join, remove items, collaborative flag) and item metadata queries.
 */
public interface SapiService {

    /**
     * Takes a list of numeric ids and returns one array, while the single-item overloads below
     * return one object each.
     */
    JSONArray getItemsMetadata(List<Long> itemIds, JSONArray fields, String sharedLabelId);

    JSONObject getItemMetadata(Long itemId, JSONArray fields);

    /**
     * Same lookup as the previous overload, with a shared label id added.
     */
    JSONObject getItemMetadata(Long itemId, JSONArray fields, String sharedLabelId);

    /**
     * Declared to throw any Exception, so callers must handle failures generically.
     */
    JSONObject joinLabel(String token) throws Exception;

    JSONObject removeItemsFromLabel(String labelId, List<String> itemIds) throws Exception;

    /**
     * The only method declaring SapiException, together with JSONException.
     */
    List<StorageRecord> loadRemoteItems(List<String> guids, String sharedLabelId, BaseSyncSource labelMediaSyncSource) throws SapiException, JSONException;

    /**
     * Also declares Exception, so callers effectively handle any Exception here.
     */
    void setLabelCollaborative(String labelGuid, boolean collaborative) throws JSONException, Exception;

    LabelBasicInfo getLabelBasicInfo(String labelGuid, boolean checkForSharedItem) throws Exception;
}
