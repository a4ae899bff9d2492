/*
 * Backs a collection with one label fetched from SapiService. setLabelGuid must be called exactly
 * once before load. load fetches the label's item list, sorts it by label type and reports the
 * outcome as a LoadCollectionResult. The index-based getters then read the loaded list, and
 * getItem fetches each item's full metadata from the service on demand and turns it into a typed
 * item.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiService;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.content.model.labels.LabelBasicInfo;

import java.util.Collections;

/**
 * Provides a collection of Items given a Label guid.
 */
public class LabelCollection implements CollectionSource {

    private final SapiService api;

    public LabelCollection(SapiService sapiService) {
        this.api = sapiService;
    }

    /**
     * Null until setLabelGuid, which refuses a second call once this is set.
     */
    private String labelGuid = null;
    /**
     * Passed to the service by load, and also decides which getItemMetadata overload getItem uses.
     */
    private boolean includeItems = false;

    /**
     * Assigned by load; stays null until a load gets a result.
     */
    private LabelBasicInfo labelItems;

    /**
     * Gallery labels sort ascending by gallery sort key, and docs labels descending by docs sort
     * key; when either key is null or the keys tie, the higher item id comes first. Example: ids 5
     * and 9 with no keys give 9 then 5. Any other type keeps the service order. An exception, such
     * as one from a null type, is logged and swallowed, so load still reports success.
     */
    private void sortItems() {
        try {
            if (labelItems.getType().equals("gallery")) {
                Collections.sort(labelItems.getItems(), (x, y) -> {
                    if (x.getGallerySortKey() != null && y.getGallerySortKey() != null) {
                        int cmp = x.getGallerySortKey().compareTo(y.getGallerySortKey());
                        if (cmp != 0) {
                            return cmp;
                        }
                    }
                    return Long.valueOf(y.getItemKey().getId()).compareTo(Long.valueOf(x.getItemKey().getId()));
                });
            } else if (labelItems.getType().equals("docs")) {
                Collections.sort(labelItems.getItems(), (x, y) -> {
                    // The docs sort is inverted
                    if (y.getDocsSortKey() != null && x.getDocsSortKey() != null) {
                        int cmp = y.getDocsSortKey().compareTo(x.getDocsSortKey());
                        if (cmp != 0) {
                            return cmp;
                        }
                    }
                    return Long.valueOf(y.getItemKey().getId()).compareTo(Long.valueOf(x.getItemKey().getId()));
                });
            }
        } catch (Exception e) {
            AppLogger.error("LabelCollection", () -> "Error sorting the collection: no sort will be applied", e);
        }
    }

    /**
     * Set the label guid ans whether the collection relies on an update Items Set call to retrieve the labe items or not.
     */
    public void setLabelGuid(String guid, boolean includeItems) throws Exception {
        if (StringUtils.isBlank(guid)) {
            throw new IllegalArgumentException("argument 'labelGuid' cannot be null or empty");
        } else if (this.labelGuid != null) {
            throw new Exception("setLabelGuid method can be called only once");
        }

        this.labelGuid = guid;
        this.includeItems = includeItems;
    }

    @Override
    public LoadCollectionResult load() throws Exception {
        if (StringUtils.isBlank(this.labelGuid)) {
            throw new Exception("Cannot call 'load' without a valid Label guid: call setlabelGuid");
        }
        LoadCollectionResult result = null;
        try {
            // Any failure here becomes an Error result carrying a message key instead of
            // propagating; only the missing guid above throws.
            labelItems = api.getLabelBasicInfo(this.labelGuid, this.includeItems);
            sortItems();
            result = new LoadCollectionResult();
        } catch (Exception e) {
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("LabelCollection", "Error loading the label items", e);
            }
            result = new LoadCollectionResult(LoadCollectionResult.Status.Error, "label_collection_load_error");
        }

        return result;
    }

    /**
     * These index getters need a completed load: before one, labelItems is null and they throw,
     * while getItemsCount reports 0.
     */
    @Override
    public ItemKey getItemKey(int index) {
        return labelItems.getItems().get(index).getItemKey();
    }

    @Override
    public double getItemValue(int index) {
        return labelItems.getItems().get(index).getValue();
    }

    @Override
    public String getItemLabel(int index) {
        return labelItems.getItems().get(index).getLabel();
    }

    @Override
    public ViewTypes.ViewType getItemViewType(int index) {
        return labelItems.getItems().get(index).getViewType();
    }

    @Override
    public int getItemsCount() {
        return labelItems == null ? 0 : labelItems.getItems().size();
    }

    @Override
    public String getItemUrl(int index) {
        return labelItems.getItems().get(index).getUrl();
    }

    public String getLabelGuid() {
        return labelGuid;
    }

    @Override
    public String getItemMediaType(int index) {
        return labelItems.getItems().get(index).getMediaType();
    }

    /**
     * Makes a service call on every invocation, asking for the knownKeys fields; a null reply
     * gives null, and otherwise CollectionItemFactory picks the item class from the "mediatype"
     * key.
     */
    @Override
    public CollectionItem getItem(int index) {
        JSONObject item;
        if (includeItems) {
            item = api.getItemMetadata(Long.valueOf(getItemKey(index).getId()), JsonItem.knownKeys, labelGuid);
        } else {
            item = api.getItemMetadata(Long.valueOf(getItemKey(index).getId()), JsonItem.knownKeys);
        }
        return item != null ? CollectionItemFactory.createJsonItem(item) : null;
    }
}
