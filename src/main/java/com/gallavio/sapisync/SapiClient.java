package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SAPI client of the sync: reads pages of remote items, single items, the ids of a timeline and
 * the changes since an anchor. Every call goes through a SapiHandler built from the configuration
 * and its credentials; failures become SapiException.
 */
public class SapiClient {

    private static final String TAG_LOG = "SapiClient";

    private final Configuration configuration;

    public SapiClient(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * One remote item: the JSON object the server sent. photoFilter is the prefix that MediaItem2
     * puts before the item's urls; SAPI answers give whole urls, so it stays null.
     */
    public static class SapiNamedItem {
        public JSONObject json;
        public String photoFilter;
        public long version = -1;
    }

    /**
     * The changes reported since an anchor: ids of added, updated and deleted items, the services
     * whose items changed, and the server time to use as the next anchor.
     */
    public static class SapiChanges {
        public JSONArray added;
        public JSONArray updated;
        public JSONArray deleted;
        public JSONArray changedServices;
        public long version = -1;
    }

    /**
     * One page of item JSON objects and the total number of items on the server.
     */
    public static class SapiItemPage {
        public JSONArray items;
        public long total = -1;
    }

    /**
     * Item ids still to be read, and how many there were in all.
     */
    public static class SapiIdPage {
        public List<String> ids = new ArrayList<String>();
        public long total = -1;
    }

    /**
     * Gets one item of the given data type ("folder" ...) by id; its JSON is read from the array
     * named arrayKey in the answer. Null when the server does not have it.
     */
    public SapiNamedItem getNamedItem(String dataType, String arrayKey, String id) throws SapiException {
        Vector<String> params = new Vector<String>();
        params.addElement("id=" + id);
        JSONObject response = call("media/" + dataType, "get", params, null, "GET");
        try {
            JSONArray array = getDataArray(response, arrayKey);
            if (array == null || array.length() == 0) {
                return null;
            }
            return toNamedItem(array.getJSONObject(0));
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Gets a page of items of the given data type; limit and offset may be null to get them all.
     *
     * @param fields the fields to return for each item, may be null
     */
    public SapiItemPage getItemPage(String dataType, String arrayKey, JSONArray fields, String limit, String offset)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        if (limit != null) {
            params.addElement("limit=" + limit);
        }
        if (offset != null) {
            params.addElement("offset=" + offset);
        }
        JSONObject body = null;
        if (fields != null) {
            body = wrapData(null, fields);
        }
        JSONObject response = call("media/" + dataType, "get", params, body, body != null ? "POST" : "GET");
        return toItemPage(response, arrayKey);
    }

    /**
     * Gets the media items with the given ids.
     *
     * @param ids     the item ids
     * @param fields  the fields to return for each item, may be null
     * @param origins comma separated origins to include, may be null
     * @param extra   further query parameters, may be null
     */
    public SapiItemPage getItems(JSONArray ids, JSONArray fields, String origins, Map<String, String> extra)
            throws SapiException {
        Vector<String> params = toParams(extra);
        if (StringUtils.isNotBlank(origins)) {
            params.addElement("origins=" + origins);
        }
        JSONObject response = call("media", "get", params, wrapData(ids, fields), "POST");
        return toItemPage(response, "media");
    }

    /**
     * Gets the given fields of the media items with the given ids.
     *
     * @param includeExternal comma separated external services whose items are included, may be
     *                        null
     */
    public SapiItemPage getItemsMetadata(JSONArray ids, JSONArray fields, String includeExternal,
                                         Map<String, String> extra) throws SapiException {
        Vector<String> params = toParams(extra);
        if (StringUtils.isNotBlank(includeExternal)) {
            params.addElement("includeexternal=" + includeExternal);
        }
        JSONObject response = call("media", "get", params, wrapData(ids, fields), "POST");
        return toItemPage(response, "media");
    }

    /**
     * Gets one media item; null when the server does not have it.
     */
    public SapiNamedItem getItem(String id, JSONArray fields, String origins, Map<String, String> extra)
            throws SapiException {
        JSONArray ids = new JSONArray();
        ids.append(id);
        SapiItemPage page = getItems(ids, fields, origins, extra);
        try {
            if (page.items == null || page.items.length() == 0) {
                return null;
            }
            return toNamedItem(page.items.getJSONObject(0));
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Reads the ids of the items of the given types from the media timeline, grouped by the given
     * granularity ("yearly" ...), newest period first as the server sends them.
     *
     * @param dataType the kind of items, sent as the timeline source when no origin is given
     * @param origin   the origin whose items are listed, may be null
     * @param types    the media types to list
     */
    public SapiIdPage getItemIds(String dataType, String granularity, String origin, Vector<String> types,
                                 List<String> fields) throws SapiException {
        try {
            JSONObject request = new JSONObject();
            request.put("granularity", granularity);
            request.put("source", origin != null ? origin : dataType);
            JSONArray typesArray = new JSONArray();
            if (types != null) {
                for (String type : types) {
                    typesArray.append(type);
                }
            }
            request.put("types", typesArray);
            JSONObject body = new JSONObject();
            body.put("data", request);

            JSONObject response = call("media/timeline", "get", null, body, "POST");
            SapiIdPage page = new SapiIdPage();
            JSONArray periods = getDataArray(response, "periods");
            if (periods != null) {
                for (int i = 0; i < periods.length(); i++) {
                    JSONArray ids = periods.getJSONObject(i).optJSONArray("ids");
                    if (ids != null) {
                        for (int j = 0; j < ids.length(); j++) {
                            page.ids.add(ids.getString(j));
                        }
                    }
                }
            }
            page.total = page.ids.size();
            return page;
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    /**
     * Reads the changes of the given data type since the anchor from profile/changes.
     */
    public SapiChanges getChanges(long from, String dataType, String origin) throws SapiException {
        Vector<String> params = new Vector<String>();
        params.addElement("from=" + from);
        params.addElement("type=" + dataType);
        if (origin != null) {
            params.addElement("origin=" + origin);
        }
        return toChanges(call("profile/changes", "get", params, null, "GET"));
    }

    /**
     * Reads the changes of the given types since the anchor, of the given comma separated origins
     * when there are any; with includeServices the services whose items changed are reported too.
     */
    public SapiChanges getChanges(long from, Vector<String> types, String origins, boolean includeServices)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        params.addElement("from=" + from);
        params.addElement("type=" + StringUtils.joinCommaSeparated(types));
        if (origins != null) {
            params.addElement("origin=" + origins);
        }
        if (includeServices) {
            params.addElement("externalservices=true");
        }
        return toChanges(call("profile/changes", "get", params, null, "GET"));
    }

    /**
     * Logs in to the server with the credentials of the configuration. The session the server
     * answers with is kept by the shared client, so the calls that follow are authenticated.
     */
    public void authenticate() throws SapiException {
        call("login", "login", null, null, "POST");
    }

    /**
     * Throws the SapiException that the error of the response carries, or SapiException.Unknown
     * when it carries none; with throwError false the failure is only logged.
     */
    public static void handleFailedResponse(JSONObject response, String message, boolean throwError)
            throws SapiException {
        AppLogger.error(TAG_LOG, () -> message + ": " + response);
        if (!throwError) {
            return;
        }
        if (SapiErrorResponse.hasError(response)) {
            throw SapiErrorResponse.fromJson(response).toSapiException();
        }
        throw new SapiException.Unknown();
    }

    private JSONObject call(String resource, String action, Vector<String> params, JSONObject body, String method)
            throws SapiException {
        try {
            JSONObject response = createSapiHandler().query(resource, action, params, null, body, method);
            if (response == null || SapiErrorResponse.hasError(response)) {
                handleFailedResponse(response, resource + " " + action + " failed", true);
            }
            return response;
        } catch (NotSupportedCallException e) {
            AppLogger.error(TAG_LOG, () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (NotAuthorizedCallException e) {
            AppLogger.error(TAG_LOG, () -> "SAPI call not authorized " + resource, e);
            boolean disabled = e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER;
            throw new SapiException(disabled ? "HTTP-403" : "HTTP-401", "Not authorized");
        } catch (PaymentRequiredException e) {
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            AppLogger.error(TAG_LOG, () -> "SAPI call failed " + resource, e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    private static SapiException unknown(Exception cause) {
        SapiException exception = new SapiException.Unknown();
        exception.initCause(cause);
        return exception;
    }

    private static Vector<String> toParams(Map<String, String> extra) {
        Vector<String> params = new Vector<String>();
        if (extra != null) {
            Iterator<Map.Entry<String, String>> entries = extra.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                params.addElement(entry.getKey() + "=" + entry.getValue());
            }
        }
        return params;
    }

    private static JSONObject wrapData(JSONArray ids, JSONArray fields) throws SapiException {
        try {
            JSONObject data = new JSONObject();
            if (ids != null) {
                data.put("ids", ids);
            }
            if (fields != null) {
                data.put("fields", fields);
            }
            JSONObject body = new JSONObject();
            body.put("data", data);
            return body;
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    private static JSONArray getDataArray(JSONObject response, String key) throws JSONException {
        if (response == null || !response.has("data")) {
            return null;
        }
        return response.getJSONObject("data").optJSONArray(key);
    }

    private static SapiItemPage toItemPage(JSONObject response, String arrayKey) throws SapiException {
        try {
            SapiItemPage page = new SapiItemPage();
            page.items = getDataArray(response, arrayKey);
            if (page.items == null) {
                page.items = new JSONArray();
            }
            JSONObject data = response.optJSONObject("data");
            page.total = data != null ? data.optLong("total", page.items.length()) : page.items.length();
            return page;
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    private static SapiNamedItem toNamedItem(JSONObject json) {
        SapiNamedItem item = new SapiNamedItem();
        item.json = json;
        item.version = json.optLong("modificationdate", -1);
        return item;
    }

    /**
     * Joins the N, U and D lists of every type in the data of a profile/changes answer.
     */
    private static SapiChanges toChanges(JSONObject response) throws SapiException {
        try {
            SapiChanges item = new SapiChanges();
            item.added = new JSONArray();
            item.updated = new JSONArray();
            item.deleted = new JSONArray();
            item.version = response.optLong("responsetime", -1);
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                item.changedServices = data.optJSONArray("externalservices");
                Enumeration types = data.keys();
                while (types.hasMoreElements()) {
                    JSONObject changes = data.optJSONObject((String) types.nextElement());
                    if (changes != null) {
                        appendAll(item.added, changes.optJSONArray("N"));
                        appendAll(item.updated, changes.optJSONArray("U"));
                        appendAll(item.deleted, changes.optJSONArray("D"));
                    }
                }
            }
            return item;
        } catch (JSONException e) {
            throw unknown(e);
        }
    }

    private static void appendAll(JSONArray to, JSONArray from) throws JSONException {
        if (from != null) {
            for (int i = 0; i < from.length(); i++) {
                to.append(from.getValue(i));
            }
        }
    }
}
