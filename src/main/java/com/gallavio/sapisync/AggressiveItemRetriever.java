/*
 * Serves ItemRetriever lookups by forwarding each one to a SapiClient bound to one data type and
 * array key, and wrapping what comes back in ItemResult, ListResult or ItemByIdResult. Item keys
 * and item metadata are accepted but ignored. Paging is offset-based: getNextPage asks for a fixed
 * page of 100 items starting at the offset stored in a CursorImpl, and returns a new cursor only
 * after a full page. A null cursor therefore means there is nothing more to fetch.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiClient.SapiChanges;
import com.gallavio.sapisync.SapiClient.SapiItemPage;
import com.gallavio.sapisync.SapiClient.SapiNamedItem;
import com.gallavio.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * this class is trivial because the SAPI part and most of the logic is in the sapi client.
 */
public class AggressiveItemRetriever implements ItemRetriever {
    private SapiClient client;
    private String dataType;
    private String arrayKey;

    /**
     * Used as the limit on every getNextPage request; no method here changes it.
     */
    private int pageSize = 100;

    public AggressiveItemRetriever(SapiClient client, String dataType, String arrayKey) {
        super();
        this.client = client;
        this.dataType = dataType;
        this.arrayKey = arrayKey;
    }

    /**
     * Holds the offset of the next item to request; getNextPage creates it and reads it back.
     */
    private class CursorImpl implements ItemRetriever.Cursor2 {
        public int position = 0;

        private CursorImpl(int position) {
            super();
            this.position = position;
        }
    }

    @Override
    public void setItemKeys(List<String> staticItemKeys) {
        // we'll ignore this
    }

    @Override
    public void setItemMetadata(Map<String, String> itemMetadata) {
        // we'll ignore this
    }

    @Override
    public ItemResult getItem(String uid) throws SapiException {
        // Item lookups all go through getItemWithOptions, so they share one code path.
        return getItemWithOptions(uid, null, null);
    }

    @Override
    public ItemResult getItemInParent(String uid, String parentId) throws SapiException {
        return getItemWithOptions(uid, null, parentId);
    }

    @Override
    public ItemResult getItemWithOptions(String uid, JSONArray options, String parentId)
            throws SapiException {
        ItemResult itemResult = new ItemResult();

        // Only uid is passed to the client; options and parentId do not affect the result.
        SapiNamedItem sapiItem = client.getNamedItem(dataType, arrayKey, uid);
        itemResult.item = sapiItem;
        // When the client finds no item, the result still comes back, with a null item, instead of
        // an exception.
        if (sapiItem != null) {
            long version = sapiItem.version;
        } else {
            AppLogger.debug("SapiRemoteItemsAggressiveRetriever", () -> "Cannot retrieve item remotelly " + "maybe it does not exist ");
        }
        return itemResult;
    }

    @Override
    public ListResult getItems(JSONArray options) throws SapiException {
        return getItemsWithQuery(options, null);
    }

    @Override
    public ListResult getItemsWithQuery(JSONArray options, JSONArray filters) throws SapiException {
        // Only options reach the client; filters, limit and offset are not sent.
        SapiItemPage itemPage = client.getItemPage(dataType, arrayKey, options, null, null);

        ListResult listResult = new ListResult();

        // Results here never carry a cursor, so paging cannot continue from them.
        listResult.cursor = null;
        if (itemPage != null) {
            listResult.page = itemPage;
            listResult.total = itemPage.total;
        }
        return listResult;
    }

    @Override
    public ListResult getNextPage(Cursor2 prevCursor, ArrayList<String> options) throws SapiException {
        int limit = pageSize;
        int position = 0;
        JSONArray jsonArray = null;

        if (prevCursor != null) {
            // The cursor must be a CursorImpl from this class, or the cast throws
            // ClassCastException; a null cursor starts at offset 0.
            position = ((CursorImpl) prevCursor).position;
        }
        // The options argument is not used; the page is requested with null JSON options.
        SapiItemPage itemPage = client.getItemPage(dataType, arrayKey, jsonArray, String.valueOf(limit), String.valueOf(position));
        ListResult listResult = new ListResult();
        if (itemPage != null) {
            listResult.page = itemPage;
            listResult.total = itemPage.total;
        }
        // A missing page or missing items array counts as zero items.
        int res = ((itemPage == null || itemPage.items == null) ? 0 : itemPage.items.length());

        // a full page means there may be more items to fetch
        if (res == limit) {
            // Example: offset 0 returns 100 items, so the next cursor is 100; if that call returns
            // 37, no cursor is set.
            listResult.cursor = new CursorImpl(position + res);
        }
        return listResult;
    }

    @Override
    public ItemByIdResult getChanges(long from) throws SapiException {
        ItemByIdResult result = new ItemByIdResult();
        SapiChanges item = client.getChanges(from, dataType, null);
        if (item != null) {
            result.item = item;
            result.version = item.version;
        } else {
            // Returns null rather than an empty result, so callers must check for null.
            return null;
        }
        return result;

    }
}
