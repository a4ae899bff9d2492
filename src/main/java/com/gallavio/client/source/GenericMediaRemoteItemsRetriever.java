package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract retriever for remote media items; subclasses supply getLabelNames(), the attributes
 * asked for when fetching single items or item pages.
 */
public abstract class GenericMediaRemoteItemsRetriever implements ItemRetriever {

    private SapiClient sapi;
    private Map<String, String> extraParams;
    private List<String> labelNames;
    private List<String> specialNames;
    private String userId;
    private String origin;
    private Vector<String> primaryLabelGuids;
    private Vector<String> sharedLabelGuids;
    private boolean enabled;
    private int pageSize = 100; // TODO parameterize?

    /**
     * Keeps the given vectors and lists without copying, so later changes by the caller show up in
     * queries; the retriever starts disabled.
     */
    public GenericMediaRemoteItemsRetriever(SapiClient sapi, String userId, String origin,
            Vector<String> labelGuids, Vector<String> sharedLabelGuids, Vector<String> originGuids, List<String> excludeLabels) {
        this.sapi = sapi;
        this.userId = userId;
        this.origin = origin;
        this.primaryLabelGuids = labelGuids;
        this.sharedLabelGuids = sharedLabelGuids;
        this.labelNames = originGuids;
        this.specialNames = excludeLabels;
        this.enabled = false;

    }

    /**
     * Single-GUID form; a null GUID leaves the matching vector empty instead of holding null;
     * origin stays null here.
     */
    public GenericMediaRemoteItemsRetriever(SapiClient sapi, String userId, String labelGuid,
            String sharedLabelGuid, Vector<String> originGuids, List<String> excludeLabels) {
        this.sapi = sapi;
        this.userId = userId;
        this.primaryLabelGuids = new Vector<String>();
        if (labelGuid != null) {
            this.primaryLabelGuids.add(labelGuid);
        }
        this.sharedLabelGuids = new Vector<String>();
        if (sharedLabelGuid != null) {
            this.sharedLabelGuids.add(sharedLabelGuid);
        }
        this.labelNames = originGuids;
        this.specialNames = excludeLabels;
        this.enabled = false;
    }

    /**
     * Returns a new array with array1's entries followed by array2's; a null argument counts as
     * empty, and a read error is logged and the partial result returned.
     */
    private JSONArray joinJsonArrays(JSONArray array1, JSONArray array2) {
        JSONArray out = new JSONArray();
        try {
            if (array1 != null) {
                for (int i = 0; i < array1.length(); i++) {
                    out.append(array1.getValue(i));
                }
            }
            if (array2 != null) {
                for (int i = 0; i < array2.length(); i++) {
                    out.append(array2.getValue(i));
                }
            }
        } catch (JSONException e) {
            AppLogger.error(GenericMediaRemoteItemsRetriever.class.getSimpleName(), () -> "Failed to join JSONArray items", e);
        }
        return out;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     *
     * @param itemIds [in] array of item ID
     * @param itemLabelGuids [in] array of item label GUIDs. Optional, can be null
     * @return the page of items, or null if no item ID is given
     */
    private SapiClient.SapiItemPage queryItems(JSONArray itemIds, JSONArray itemLabelGuids) throws SapiException {
        // Null or empty input short-circuits, so no request is sent for an empty id list.
        if (itemIds == null || itemIds.length() == 0) {
            return null;
        }
        return sapi.getItems(itemIds, itemLabelGuids, StringUtils.joinCommaSeparated(labelNames), extraParams);
    }

    @Override
    public void setItemMetadata(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    @Override
    public void setItemKeys(List<String> originGuids) {
        this.labelNames = originGuids;
    }

    @Override
    public ItemResult getItem(String itemGuid) throws SapiException {
        return getItemWithOptions(itemGuid, labelNamesJson(), null);
    }

    /**
     *
     * @return labelNames as a JSONArray
     */
    private JSONArray labelNamesJson() {
        List<String> labelNames = getLabelNames();
        JSONArray outArray = new JSONArray();
        for (String labelName: labelNames) {
            outArray.append(labelName);
        }
        return outArray;
    }

    public abstract List<String> getLabelNames();

    @Override
    public ItemResult getItemInParent(String itemGuid, String parentItemGuid) throws SapiException {
        return getItemWithOptions(itemGuid, labelNamesJson(), parentItemGuid);
    }

    @Override
    public ItemResult getItemWithOptions(String itemGuid, JSONArray extra, String parentId) throws SapiException {
        ItemResult result = new ItemResult();
        String labels = null;
        try {
            Long.parseLong(itemGuid);
        } catch (NumberFormatException e) {
            AppLogger.debug(GenericMediaRemoteItemsRetriever.class.getSimpleName(), () -> e.getMessage());
            SapiException.Unknown unknown = new SapiException.Unknown();
            unknown.addSuppressed(e);
            throw unknown;
        }
        Map<String, String> params = null;
        // With a parent, the item is fetched through the shared label and labelNames is not sent;
        // without one, labelNames is joined and params stays null.
        if (parentId != null) {
            params = new HashMap<String, String>();
            params.put("shared_labelid", parentId);
        } else {
            labels = StringUtils.joinCommaSeparated(labelNames);
        }
        result.item = sapi.getItem(itemGuid, extra, labels, params);
        // read so that a missing item fails here
        long version = result.item.version;
        return result;
    }

    @Override
    public ListResult getItems(JSONArray filterGuids) throws SapiException  {
        return getItemsWithQuery(filterGuids, labelNamesJson());
    }

    /**
     *
     * @param labelNames JSONArray containing the attributes to be returned in the response of each media item
     */
    @Override
    public ListResult getItemsWithQuery(JSONArray filterGuids, JSONArray labelNames) throws SapiException {
        SapiClient.SapiItemPage page = queryItems(filterGuids, labelNames);
        ListResult res = new ListResult();
        res.cursor = null;
        if (page != null) {
            res.page = page;
            res.total = page.total;
        }
        return res;
    }

    private SapiClient.SapiIdPage loadYearlyPage() throws SapiException {
        return sapi.getItemIds(userId, "yearly", origin, primaryLabelGuids, labelNames);
    }

    @Override
    public ItemRetriever.ListResult getNextPage(Cursor2 cursor, ArrayList<String> guidToSkip) throws SapiException {
        SapiClient.SapiIdPage idPageInput = null;
        ResultCursor cur = (ResultCursor) cursor;
        if (cur == null || cur.page.ids.isEmpty()) {
            idPageInput = loadYearlyPage();
        } else {
            idPageInput = cur.page;
        }

        // first stage, load the page with the ids
        // get them in JSON ready to ask an array of media items to SAPI
        JSONArray itemGuids = new JSONArray();
        // Removes ids from the shared page so the next call resumes where this one stopped;
        // skipped ids still count as consumed but not toward pageSize, e.g. 5 skipped of the first
        // 105 still yields 100 ids.
        while (itemGuids.length() < pageSize && !idPageInput.ids.isEmpty()) {
            String nextItem = idPageInput.ids.remove(0);
            if (guidToSkip != null && guidToSkip.contains(nextItem)) {
                AppLogger.trace(GenericMediaRemoteItemsRetriever.class.getSimpleName(), () -> "skipping item id: " + nextItem);
                continue;
            }
            itemGuids.append(nextItem);
        }

        // so far so good, now get requested items and return
        SapiClient.SapiItemPage page = queryItems(itemGuids, labelNamesJson());
        ListResult res = new ListResult();
        res.page = page;
        res.total = idPageInput.total;
        // A cursor is returned only while ids remain, so a null cursor means the listing is done.
        if (!idPageInput.ids.isEmpty()) {
            res.cursor = new ResultCursor(idPageInput);
        }
        return res;
    }

    @Override
    public ItemByIdResult getChanges(long id) throws SapiException  {
        ItemByIdResult result = new ItemByIdResult();

        // We have to deal with the item id = 0, which is the special code for
        // one of the fake label items like the normal media its special
        // label or the insync photos or the insync videos.
        if (id > 0 && specialNames != null && specialNames.size() > 0) {
            // we need to include in the query all the labels that are not
            // fake labels. For labels that are fake ones we instead get a
            // list of items without specifying an id.

            // select labels that are not special (fake) ones and add the
            // normal labels to this array. We put all the non fake labels in
            // a single query, we want to avoid one query per label
            Vector<String> filterLabels = new Vector<String>();

            // for the fake labels we run the query using the faked syntax,
            // adding the item. For the other normal labels, we run a single
            // query for all of them.
            for (String labelid : labelNames) {
                // Special labels other than "omh" are queried one by one with id 0; the rest are
                // joined into a single query.
                if (specialNames.contains(labelid) && !"omh".equals(labelid)) {
                    SapiClient.SapiChanges item = sapi.getChanges(0L, sharedLabelGuids, labelid, enabled);
                    addItem(result, item);
                } else {
                    filterLabels.add(labelid);
                }
            }

            if (!filterLabels.isEmpty()) {
                SapiClient.SapiChanges item = sapi.getChanges(id, sharedLabelGuids,
                        StringUtils.joinCommaSeparated(filterLabels), enabled);
                addItem(result, item);
            }
        } else {
            // none of the labels is fake, run a single query to get the
            // item
            SapiClient.SapiChanges item = sapi.getChanges(id, sharedLabelGuids,
                    StringUtils.joinCommaSeparated(labelNames), enabled);
            addItem(result, item);
        }

        return result;
    }

    // this method calculates the new item to return with a getChanges. With
    // special labels, we have to merge multiple items to combine all the
    // "items" returned by multiple queries to generate fake labels and create
    // a single returned item.
    private void addItem(ItemByIdResult result, SapiClient.SapiChanges item) {
        // The first item found becomes the result and fixes the version; later items only add
        // their added, updated and deleted entries.
        if (item != null) {
            if (result.item == null) {
                result.item = item;
                result.version = result.item.version;
            } else {
                // otherwise we merge the new one with the existing
                mergeInto(item, result.item);
            }
        }
    }

    private void mergeInto(SapiClient.SapiChanges from, SapiClient.SapiChanges to) {
        // Appends entries from the later item after the existing ones; version and other fields of
        // the first item are kept.
        to.added = joinJsonArrays(to.added, from.added);
        to.updated = joinJsonArrays(to.updated, from.updated);
        to.deleted = joinJsonArrays(to.deleted, from.deleted);
    }

    /**
     * Cursor holding the partly consumed id page between getNextPage calls.
     */
    private class ResultCursor implements Cursor2 {
        public SapiClient.SapiIdPage page = null;
        private ResultCursor(SapiClient.SapiIdPage page) {
            this.page = page;
        }
    }

}
