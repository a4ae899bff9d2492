package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.AppLogger;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class LabelUtils {

    /**
     * Fill an empty StorageRecord representing a Label with the values.
     *
     * @param item the LabelItem to be filled
     * @param label the JSONObject with the values
     */
    public static StorageRecord fillLabelFields(StorageRecord item, JSONObject label) {
        // Copies server label JSON into the record and resets dirty, synchronized and deleted to
        // 0, so the record reads as matching the server.
        item.setValue(item.getFieldIndex("name"),         label.optString("name"));
        item.setValue(item.getFieldIndex("guid"),         label.optString("labelid"));
        item.setValue(item.getFieldIndex("set_id"),       label.optLong("setid",-1L));
        item.setValue(item.getFieldIndex("cover_id"),     label.optLong("coverid"));
        item.setValue(item.getFieldIndex("last_updated"), label.optLong("date"));
        // Without a created field, the "date" is used
        if (label.has("created")) {
            item.setValue(item.getFieldIndex("created"), label.optLong("created"));
        } else {
            item.setValue(item.getFieldIndex("created"), label.optLong("date"));
        }
        String origin = label.optString("origin",Labels.Origin.DEFAULT.toString());
        item.setValue(item.getFieldIndex("origin"), origin);

        item.setValue(item.getFieldIndex("dirty"),0L);
        item.setValue(item.getFieldIndex("synchronized"),0L);
        item.setValue(item.getFieldIndex("deleted"),0L);

        // Albums tagged by item are marked as "suggested"
        boolean isSuggested = origin.equals(Labels.Origin.TAGGED.toString())
                && label.optBoolean("suggested", false);
        item.setValue(item.getFieldIndex("suggested"),isSuggested?1L:0L);

		int itemsCount = 0;
		JSONArray items = label.optJSONArray("items");
		if (items != null) {
			itemsCount = items.length();
		}
		// Count adds owned and shared items, e.g. 3 items plus 2 shareditems gives 5.
		items = label.optJSONArray("shareditems");
		if (items != null) {
			itemsCount += items.length(); 
		}
		AppLogger.debug(LabelUtils.class.getSimpleName(), "total item count: " + itemsCount);
		item.setValue(item.getFieldIndex("item_count"),itemsCount);
		
		JSONArray typesList = label.optJSONArray("types");
		// The type field is set only when a non-empty types list is present; otherwise its
		// previous value stays.
		if (typesList != null && typesList.length() > 0) {
			Vector<String> types = new Vector<String>();
			for (int i = 0; i < typesList.length(); i++) {
				types.add(typesList.optString(i));
			}
			item.setValue(item.getFieldIndex("type"), Labels.categoryFromTypes(types));
		}

		// collaborative flag
		item.setValue(item.getFieldIndex("collaborative"),
			label.optBoolean("collaborative", false) ? 1L : 0L);
		
        return item;
    }
    
	public static String getOrigin(StorageRecord item) {
		return item.getString(item.getFieldIndex("origin"));
	}
	
	/**
	 * Finds the GUID of the first default label of an item that is not owned
	 * by the current user.
	 *  
	 * @param item the media item
	 * @return the label GUID, or null if the item is owned or has no default label
	 */
	public static String findDefaultLabelGuid(final StorageRecord item) {
		// Owned items always yield null, since the lookup is skipped.
		final boolean owned = MediaMetadataUtils.isOwnedByCurrentUser(item);
		String defaultLabelId = null;
		if (owned == false) {
			Labels labels = Controller.getInstance().getLabels();
			final List<Label> labelsForItem = labels.loadLabelsForItem(MediaMetadataUtils.getGuid(item), Collections.singletonList(Labels.Origin.DEFAULT.toString()));
			if (labelsForItem.isEmpty() == false) {
				// getting the default
				final Label defaultLabel = labelsForItem.get(0);
				defaultLabelId = defaultLabel.getGuid();
			}
		}
		return defaultLabelId;
	}

}
