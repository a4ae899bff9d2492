/*
 * Stores a join label request taken from a URI's query as a JSON string in the controller's global
 * properties under JOIN_LABEL, where later readers of that property pick it up.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * Handler for JOIN_LABEL commands
 */
public class JoinLabelAction implements ClientActionDispatcher.ClientActionHandler {

    @Override
    public void handle(URI uri) {
        Map<String, Vector<String>> params = StringUtils.parseQueryParams(uri.toString());
        // Only the first value of each parameter is used, and the URI is expected to carry all
        // three keys.
        String joinLabelToken = params.get("joinLabelToken").get(0);
        String sourceName = params.get("sourceName").get(0);
        String sourceTypes = params.get("sourceTypes").get(0);
        try {
            JSONObject json = buildJoinLabelJson(joinLabelToken,
                    sourceName,
                    sourceTypes);
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL, json.toString());
        } catch (JSONException e) {
            AppLogger.error("ClientActionJoinLabel", "Error while composing join album json", e);
        }

    }

    /**
     * Builds an object holding only the non-null fields, so a null value leaves its key out
     * instead of writing null. Example: token t1, name n1 and null types give {joinLabelToken: t1,
     * sourceName: n1}.
     */
    private JSONObject buildJoinLabelJson(String joinLabelToken,
                                          String sourceName,
                                          String sourceTypes)
            throws JSONException {
        JSONObject json = new JSONObject();
        if (joinLabelToken != null) {
            json.put("joinLabelToken", joinLabelToken);
        }
        if (sourceName != null) {
            json.put("sourceName", sourceName);
        }
        if (sourceTypes != null) {
            json.put("sourceTypes", sourceTypes);
        }
        return json;
    }
}
