/*
 * Builds size and date strings for collection items, using the message resolver from the
 * Controller singleton's core services. A description joins the formatted size and a labeled
 * modification date with " - ".
 */
package com.gallavio.util;

import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.controller.Controller;

import app.messages.MessageResolver;

public class ItemFormatter {

    public static String formatSize(Long size) {
    	return formatSize(size, Controller.getInstance().getCoreServices());
    }
    
    public static String formatDescription(CollectionItem item) {
        String modificationDate = formatModifiedDate(item);
        String size = getSizeString(item);
        StringBuffer sb = new StringBuffer(size);
        // When size formatting produced nothing, the separator is left out and the description
        // starts with the date label.
        if (sb.length() != 0) {
            sb.append(" - ");
        }
        sb.append(Controller.getInstance().getCoreServices().lookup("open_item_date_modified"));
        sb.append(" ");
        sb.append(modificationDate);
        return sb.toString();
    }

    private static String formatModifiedDate(CollectionItem item) {
        return Controller.getInstance().getCoreServices().getFallbackForId(item.getModificationDate());
    }

    public static CharSequence getSizeText(CollectionItem item) {
    	return formatSize(item.getSize(), Controller.getInstance().getCoreServices());
    }

	private static String getSizeString(CollectionItem item) {
		CharSequence sizeText = getSizeText(item);
		return sizeText.toString();
	}

	/**
	 * A null size gives an empty string. Otherwise the size is formatted, a unit template is
	 * chosen from its magnitude, and ${N} in that template is replaced with the formatted number.
	 */
	public static String formatSize(Long size, MessageResolver mr) {
		String result = "";
		if (size != null) {
			String metricSize = StringUtils.formatSizeValue(size);
			String sizeMsg = mr.lookup(StringUtils.getFileSizeUnitKey(size));
			sizeMsg = StringUtils.replaceAllOccurrences(sizeMsg, "${N}", metricSize);
			result = sizeMsg;
		}
	    return result;
	}

    public static String formatPostedDescription(CollectionItem item) {
        String modificationDate = formatModifiedDate(item);
        String size = getSizeString(item);
        StringBuffer sb = new StringBuffer(size);
        if (sb.length() != 0) {
            sb.append(" - ");
        }
        // Same layout as formatDescription but with the posted label. The date still comes from
        // the item's modification date.
        sb.append(Controller.getInstance().getCoreServices().lookup("family_item_date_posted"));
        sb.append(" ");
        sb.append(modificationDate);
        return sb.toString();
    }
}
