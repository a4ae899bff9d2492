package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiClient.SapiChanges;
import com.gallavio.sapisync.SapiClient.SapiItemPage;
import com.gallavio.sapisync.SapiClient.SapiNamedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Source of remote items for sync, with single-item lookups and offset-based paging.
 */
public interface ItemRetriever {

    class ItemByIdResult {
        public SapiChanges item = null;
        /**
         * A version of -1 means no version was read.
         */
        public long version = -1;
    }

    class ItemResult {
        public SapiNamedItem item = null;
    }

    class ListResult {
        public SapiItemPage page = null;
        /**
         * A null cursor means there are no more pages to request.
         */
        public Cursor2 cursor = null;
        /**
         * A total of -1 means the server returned no page.
         */
        public long total = -1;
    }

    /**
     * Opaque paging position; only the implementation that created it may read it.
     */
    interface Cursor2 {
    }

    /**
     * Specifies the item keys to use in the response.
     *
     * @param keys
     */
    void setItemKeys(List<String> keys);

    /**
     * Adds a custom parameter to the item response.
     *
     * @param itemMetadata
     */
    void setItemMetadata(Map<String, String> itemMetadata);


    /**
     * retrieve an item
     *
     * @param uid - the uid of the item to be retrieved
     */
    ItemResult getItem(String uid) throws SapiException;

    /**
     * retrieve an item in a specified folder
     *
     * @param uid      - the uid of the item to be retrieved
     * @param parentId - the id of the folder of the item which is to be retrieved
     */
    ItemResult getItemInParent(String uid, String parentId) throws SapiException;

    /**
     * retrieve an item using its uid and options
     */
    ItemResult getItemWithOptions(String uid, JSONArray options, String parentId) throws SapiException;

    /**
     * retrieve a page of items
     */
    ListResult getItems(JSONArray options) throws SapiException;

    ListResult getItemsWithQuery(JSONArray options, JSONArray filters) throws SapiException;

    /**
     * Pass null to start from the first page, otherwise the cursor from the previous ListResult.
     */
    ListResult getNextPage(Cursor2 position, ArrayList<String> options) throws SapiException;

    ItemByIdResult getChanges(long from) throws SapiException;

}
