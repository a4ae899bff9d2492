/*
 * Wraps the label endpoints of SAPI through SapiHandler and the item metadata calls through
 * SapiClient. getLabelBasicInfo fetches one label with getLabel, reads its types and item ids, and
 * then loadItemsBatch asks queryItemsMetadata for the ids in batches of 500, parsing each returned
 * item into a LabelItem. queryItemsMetadata sends either a shared label id or, when there is none,
 * the list of external sources. joinLabel posts a token and then reloads the joined label with the
 * shared origin. loadRemoteItems turns remote metadata for a shared label into StorageRecords of a
 * sync source, using a mapper chosen by each item's media type.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.FolderItemHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaRemoteItemsRetriever;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import app.media.MediaTypePluginRegistry;
import app.content.model.labels.LabelBasicInfo;
import app.shared.core.labels.LabelItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class LabelSapiManager implements SapiService {

    private static final String LOG_TAG = "LabelSapiManager";

    /**
     * Used for the label calls: get, join, remove-item and save.
     */
    private final SapiHandler sapiHandler;
    /**
     * Used for item metadata queries and as the client of the remote item retriever.
     */
    private final SapiClient sapiSync;

    public LabelSapiManager(SapiHandler sapiHandler, SapiClient sapiClient) {
        this.sapiHandler = sapiHandler;
        sapiSync = sapiClient;
    }

    /**
     * Both clients are built from the Controller singleton's configuration, and the handler takes
     * its credentials provider from that configuration.
     */
    public static SapiService create() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        final SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsProvider());
        final SapiClient sapiSyncClient = new SapiClient(Controller.getInstance().getConfiguration());
        return new LabelSapiManager(sapiHandler, sapiSyncClient);
    }

    /**
     * Posts label/get with data.labelids holding the single guid, plus data.origin holding SHARED
     * when checkForSharedItem is set. Only the first element of data.labels is returned, since one
     * id is sent; a null answer or one without data or labels gives null.
     */
    private JSONObject getLabel(String labelGuid, boolean checkForSharedItem) throws Exception {
        JSONObject request = new JSONObject();
        JSONArray labelIds = new JSONArray();
        labelIds.append(labelGuid);
        if (checkForSharedItem) {
            JSONArray origins = new JSONArray();
            origins.append(Labels.Origin.SHARED.toString());
            JSONObject datas = new JSONObject();
            datas.put("labelids", labelIds);
            datas.put("origin", origins);
            request.put("data", datas);
        } else {
            JSONObject datas = new JSONObject();
            datas.put("labelids", labelIds);
            request.put("data", datas);
        }
        JSONObject response;
        response = sapiHandler.query("label", "get", null, null, request, "POST");
        if ((response != null) && response.has("data")) {
            JSONObject data = response.getJSONObject("data");
            if (data.has("labels")) {
                JSONArray labels = data.getJSONArray("labels");
                return labels.getJSONObject(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public LabelBasicInfo getLabelBasicInfo(String labelGuid, boolean checkForSharedItem) throws Exception {
        // A blank guid returns null before any request is made.
        if (StringUtils.isBlank(labelGuid)) return null;

        try {
            // Largest number of ids sent in one metadata query.
            final int PAGE_SIZE = 500;
            // Metadata fields asked for on every item of the label.
            final JSONArray fields = new JSONArray();
            fields.append("thumbnails");
            fields.append("creationdate");
            fields.append("modificationdate");

            // getLabel returns null when the answer holds no label, such as an error answer; the
            // load then fails with a clear error.
            JSONObject jsonLabel = getLabel(labelGuid, checkForSharedItem);
            if (jsonLabel == null) throw new Exception("No label " + labelGuid + " in the SAPI response");
            List<String> labelTypes = new ArrayList<>();
            // A label without types yields an empty type list rather than null.
            JSONArray types = jsonLabel.optJSONArray("types");
            if (types != null) {
                for (int i = 0; i < types.length(); i++) {
                    labelTypes.add(types.getString(i));
                }
            }

            final JSONArray items = jsonLabel.optJSONArray("items");
            // A label without an items array returns at once with no items and makes no metadata
            // query.
            if (items == null) return new LabelBasicInfo(labelGuid, new Vector<LabelItem>(), labelTypes);
            // An empty items array still counts as one batch, which then queries with zero ids.
            int numberOfBatches = 1;
            if (items.length() > PAGE_SIZE) {
                // For 1201 ids this gives ceil(1201 / 500.0) = 3 batches; 500 or fewer stay at 1.
                numberOfBatches = (int) Math.ceil(items.length() / (double)PAGE_SIZE);
            }

            final Vector<LabelItem> labelItems = new Vector<>();
            for (int i = 0; i < numberOfBatches; i++) {
                int offset = i * PAGE_SIZE;
                // The count is the smaller of 500 and what remains, so 1201 ids run as offsets 0,
                // 500 and 1000 with counts 500, 500 and 201.
                loadItemsBatch(offset, Math.min(PAGE_SIZE, items.length()-offset), checkForSharedItem,
                        items, fields, labelGuid, labelItems);
            }

            return new LabelBasicInfo(labelGuid, labelItems, labelTypes);

        } catch (Exception e) {
            // The failure is logged and then rethrown, so callers see both request errors and the
            // missing-label error.
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, "Error in getLabelsBasicInfo", e);
            }
            throw e;
        }
    }

    /**
     * Sends the guids with a shared_labelid parameter through a retriever built from the source's
     * media types. Each returned item gets a new record from the source's table, which the mapper
     * for its media type fills from the server JSON. No page, or an empty one, gives an empty
     * list.
     */
    @Override
    public List<StorageRecord> loadRemoteItems(final List<String> guids,
                                               final String sharedLabelId,
                                               final BaseSyncSource labelMediaSyncSource)
            throws SapiException, JSONException {

        AppLogger.debug(LOG_TAG, () -> "Going to retrieve metadata for " + guids.size()
                + " items with shared_labelid " + sharedLabelId);

        Map<String, String> params = new HashMap<>();
        params.put("shared_labelid", sharedLabelId);

        JSONArray items = new JSONArray();
        for (String guid : guids) {
            items.append(guid);
        }

        ItemRetriever getSharedSapiRequest =  newSapiRequest(labelMediaSyncSource);
        getSharedSapiRequest.setItemMetadata(params);

        ItemRetriever.ListResult allItemsList = getSharedSapiRequest.getItems(items);

        if (allItemsList != null && allItemsList.page != null
                && allItemsList.page.items != null && allItemsList.page.items.length() != 0) {

            final JSONArray itemsPage = allItemsList.page.items;
            List<StorageRecord> result = new ArrayList<>();
            for (int index = 0; index < itemsPage.length(); ++index) {
                final JSONObject item = itemsPage.getJSONObject(index);
                final String mediaType = item.optString("mediatype");
                if (mediaType == null) {
                    AppLogger.error(LOG_TAG, () -> "MediaType is null for item with GUID " + item.optString("id")
                            + ": cannot fill the metadata tuple");
                    // Skip the item
                    continue;
                }
                // One new record is created per returned item, before its mapper is chosen.
                final StorageRecord metadataTuple = labelMediaSyncSource.getTable().createNewRecord();
                FolderItemHandler mapper = MediaTypePluginRegistry.createMapperForType(mediaType, null,
                        Controller.getInstance().getPlatformHelper());
                // The server JSON is wrapped in an ExtendedSyncItem keyed by its id, the form the
                // mapper's onItemChanged takes.
                final ExtendedSyncItem itemOnServer =
                        new ExtendedSyncItem(item.getString("id"), mediaType, 'N',
                                null, item, null);
                itemOnServer.setGuid(item.getString("id"));

                // The mapper copies the server item into the new record; the record is then added
                // to the result in page order.
                mapper.onItemChanged(metadataTuple, null, itemOnServer);
                result.add(metadataTuple);
            }
            return result;
        }

        AppLogger.debug(LOG_TAG, () -> "Metadata not found for label " + sharedLabelId);
        return new ArrayList<>();
    }

    /**
     * Joined into the comma-separated string omh,facebook,dropbox,instagram, which
     * queryItemsMetadata sends only when no shared label id is given.
     */
    private String getExternalSources() {
        List<String> ids = new ArrayList<>();
        ids.add("omh");
        ids.add("facebook");
        ids.add("dropbox");
        ids.add("instagram");
        return StringUtils.join(ids, ",");
    }

    /**
     * A new retriever is built for every call, taking its media types from the given source.
     */
    private ItemRetriever newSapiRequest(BaseSyncSource source) {
        return new MediaRemoteItemsRetriever(sapiSync, source.getMediaTypes(), new Vector<>(),
                new ArrayList<>(), null, Controller.getInstance().getServices(),
                Controller.getInstance().getPlayerHolder());
    }

    /**
     * Reads numItems ids from items starting at offset, queries their metadata and appends each
     * parsed LabelItem to the shared labelItems vector, so batches add to one result.
     */
    private void loadItemsBatch(
            int offset,
            int numItems,
            boolean checkForSharedItem,
            JSONArray items,
            JSONArray fields,
            String labelGuid,
            Vector<LabelItem> labelItems) throws Exception {

        // the label lists its item ids as strings, the metadata query wants numbers
        Vector ids = new Vector();
        for (int i = 0; i < numItems; i++) {
            // An id that is not a number throws NumberFormatException, which ends the whole load.
            ids.add(Long.valueOf(items.getString(i+offset)));
        }
        JSONArray itemIds = new JSONArray(ids);

        JSONArray responseItems = null;
        // The label guid is sent as the shared label id only for shared labels; otherwise the
        // query includes external sources.
        if (checkForSharedItem) {
            responseItems = queryItemsMetadata(itemIds, fields, labelGuid);
        } else {
            responseItems = queryItemsMetadata(itemIds, fields, null);
        }

        final MediaItemParser parser = new MediaItemParser();
        // queryItemsMetadata returns null when no page came back; the batch then adds nothing.
        if (responseItems == null) return;
        for (int i = 0; i < responseItems.length(); i++) {
            JSONObject item = responseItems.getJSONObject(i);
            // Items are added as the parser emits them, and a parse error goes to
            // DisposableUtils.LOG_ERROR instead of failing the batch.
            parser.parseMediaItem(item).subscribe(labelItem -> labelItems.add(labelItem), DisposableUtils.LOG_ERROR);
        }
    }

    @Override
    public JSONObject getItemMetadata(Long itemId, JSONArray fields) {
        // With no shared label id, the query includes external sources.
        return getItemMetadata(itemId, fields, null);
    }

    @Override
    public JSONObject getItemMetadata(Long id, JSONArray fields, String shareLabelId) {
        // Returns the first item of the result. Any exception, including the NullPointerException
        // raised when queryItemsMetadata returns null, is logged and turned into null.
        try {
            JSONArray ids = new JSONArray();
            ids.append(id);

            // retrieve the item belonging to a collection, if specified
            return queryItemsMetadata(ids, fields, shareLabelId).optJSONObject(0);
        } catch (Exception e) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, () -> "Error in getItemMetadata", e);
            }
            return null;
        }
    }

    @Override
    public JSONArray getItemsMetadata(List<Long> savedItems,
                                    JSONArray fields,
                                    String shareLabelId) {
        // Ids are sent in the order of savedItems. Errors give null, and so does a query that
        // returns no page.
        try {
            JSONArray ids = new JSONArray();
            for (Long id : savedItems) {
                ids.append(id);
            }

            // retrieve the item belonging to a collection, if specified
            return queryItemsMetadata(ids, fields, shareLabelId);
        } catch (Exception e) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error(LOG_TAG, () -> "Error in getItemMetadata", e);
            }
            return null;
        }
    }

    /*
     SAPI /join
     Request params:
     token=<token>

     Response contains a labelId which may be used to query collection data afterwards:
     {
         "data": {
             "labelid": 106073
         }
     }
    */
    @Override
    public JSONObject joinLabel(String token) throws Exception {
        // A blank token is rejected before any request is made.
        if (StringUtils.isBlank(token)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        try {
            Vector<String> args = new Vector<>();
            args.add(String.format("%s=%s", "token", token));
            // The token goes only as a query argument; the request has no JSON body.
            JSONObject response = sapiHandler.query("label", "join", args, null, null, "POST");
            if ((response != null) && response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                // getInt throws when labelid is missing, and that exception reaches the caller.
                final int labelId = data.getInt("labelid");
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(LOG_TAG, () -> "Label id from join SAPI is: " + String.valueOf(labelId));
                }
                // The joined label is fetched with the shared origin, so the result is null when
                // label/get returns no labels.
                return getLabel(String.valueOf(labelId), true);
            } else if (SapiErrorResponse.hasError(response)) {
                // An error answer becomes a SapiException; any other answer without data becomes a
                // generic exception.
                throw SapiErrorResponse.fromJson(response).toSapiException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /*
         SAPI label /remove-item

         JSON object in the request body:
         {
             "data": {
                 "labelid": "8494",
                 "items": ["23", "32223"]
             }
         }
    */
    @Override
    public JSONObject removeItemsFromLabel(String labelId, List<String> validLabelItemsAsJson) throws Exception {
        // The raw response is returned unchecked, so callers must inspect it for errors.
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", labelId);
        JSONArray items = new JSONArray();
        for (String jsonItem : validLabelItemsAsJson) {
            items.append(jsonItem);
        }
        data.put("items", items);
        body.put("data", data);
        return sapiHandler.query("label", "remove-item", null, null, body, "POST");
    }

    /*
        SAPI label /save

        JSON object in the request body:
        {
             "data": {
                 "labelid": "8494",
                 "collaborative": "true"
             }
        }
    */
    @Override
    public void setLabelCollaborative(String labelGuid, boolean toShare) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject innerData = new JSONObject();
        innerData.put("labelid", labelGuid);
        // collaborative is sent as the string "true" or "false", not as a JSON boolean.
        innerData.put("collaborative", toShare ? "true" : "false");
        data.put("data", innerData);
        JSONObject response = sapiHandler.query("label", "save", null, null, data, "POST");
        // Success is judged only by a data member in the answer.
        if ((response != null) && response.has("data")) {
            AppLogger.trace(LOG_TAG, () -> String.format(
                    "OK SAPI save label collaboration: labelGuid %s, collaboration is now %s",
                    labelGuid, String.valueOf(toShare)));
        } else {
            AppLogger.trace(LOG_TAG, () -> String.format(
                    "Error sapi save label collaboration. LabelGuid %s", labelGuid));
            if (SapiErrorResponse.hasError(response)) {
                throw SapiErrorResponse.fromJson(response).toSapiException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        }
    }

    /**
     * A shared label id and external sources are never sent together: with an id, params hold
     * shared_labelid and includeExternal stays null; without one, params stay null and the
     * external list is sent. Returns the page's items, or null when no page came back.
     */
    private JSONArray queryItemsMetadata(JSONArray ids, JSONArray fields, String sharedLabelId) throws Exception {
        Map<String, String> params = null;
        String includeExternal = null;
        if (sharedLabelId != null) {
            params = new HashMap<>();
            params.put("shared_labelid", sharedLabelId);
        } else {
            includeExternal = getExternalSources();
        }
        SapiClient.SapiItemPage itemPage = sapiSync.getItemsMetadata(ids, fields, includeExternal, params);
        if (null != itemPage) {
            return itemPage.items;
        }
        return null;
    }
}
