package app.content.model.labels;

import app.shared.core.labels.LabelItem;

import java.util.List;

/**
 * A label as loaded from the server: its guid, its items and its types.
 */
public class LabelBasicInfo {

    private final String guid;
    private final List<LabelItem> items;
    private final List<String> types;

    public LabelBasicInfo(String guid, List<LabelItem> items, List<String> types) {
        this.guid = guid;
        this.items = items;
        this.types = types;
    }

    /**
     * The items in a list that may be sorted in place.
     */
    public List<LabelItem> getItems() {
        return items;
    }

    /**
     * The label's first type ("gallery", "docs" ...), null when the server gave none.
     */
    public String getType() {
        return types.isEmpty() ? null : types.get(0);
    }
}
