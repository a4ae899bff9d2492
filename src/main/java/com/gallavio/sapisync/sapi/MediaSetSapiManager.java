/*
 * Builds request bodies for creating a media set and hands them to the base class's
 * postMediaSetRequest. A set is described either by item ids with an optional description or by a
 * label id. Any exception while building or posting is logged and turns into a null result.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.shared.domain.label.LabelLinkResult;

import java.util.List;

public class MediaSetSapiManager extends BaseMediaSetSapiManager {
    private static final String TAG_LOG = "MediaSetSapiManager";

    public MediaSetSapiManager(SapiHandler sapiHandler) {
        super(sapiHandler);
    }

    /**
     * Same as the two-argument form with no description.
     */
    public LabelLinkResult saveMediaSetForItems(List<String> validLabelItemsAsJson) {
        return saveMediaSetForItems(validLabelItemsAsJson, null);
    }

    /*
         JSON object in the request body:
         {
             "data": {
                 "set": {
                     "description": "Description of the set",
                     "items": ["23", "32223"]
                 }
             }
         }
    */
    @Override
    public LabelLinkResult saveMediaSetForItems(List<String> validLabelItemsAsJson, String labelDescription) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG_LOG, () -> "saveMediaSetForItems");
        }
        try {
            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();
            JSONArray items = new JSONArray();
            for (String jsonItem : validLabelItemsAsJson) {
                items.append(jsonItem);
            }

            // A blank description is left out of the set entirely instead of being sent empty.
            if (!StringUtils.isBlank(labelDescription)) {
                set.put("description", labelDescription);
            }

            set.put("items", items);
            data.put("set", set);
            body.put("data", data);
            return postMediaSetRequest(body);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error creating the JSON request", e);
            return null;
        }
    }

    @Override
    public LabelLinkResult saveMediaSetForLabel(Label label) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG_LOG, () -> "saveMediaSetForLabel");
        }
        try {
            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();
            // The label guid is sent as a number; a guid that is not numeric throws
            // NumberFormatException, which is caught and gives null.
            set.put("labelid", Long.valueOf(label.getGuid()));
            data.put("set", set);
            body.put("data", data);
            return postMediaSetRequest(body);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error creating the JSON request", e);
            return null;
        }
    }
}
