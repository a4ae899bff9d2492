package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.dal.LabelStorage;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.core.common.labels.LabelOwner;

import java.io.IOException;
import java.util.List;

/**
 * Used to get information about a particular item such as the geolocalized
 * label names.
 */
public class LabelsItemInfoFactory {
    private final LabelsMembership membership;
    private final LabelStorage userDao;

    public LabelsItemInfoFactory(LabelsMembership membership, LabelStorage userDao) {
        this.membership = membership;
        this.userDao = userDao;
    }

    public static LabelsItemInfoFactory create() {
        return new LabelsItemInfoFactory(Controller.getInstance().getLabels().getStore(), LabelUsersRepository.getInstance());
    }

    /**
     * Given an item, it collects all the labels that appear associated to
     * a media item. Then, it creates a display string that contains all
     * those geolocalized names
     *
     * @param item the media item
     * @return string with the list of geonames associated to the item. Null
     * if the item has no "id" field.
     */
    public String getGeolocalizedNames(StorageRecord item) {
        String result;
        String itemGuid;
        List<Long> labelIds;

        // A record without "id" returns null; with one, the result is at least the empty string.
        if (item.hasField("id")) {
            result = "";
            itemGuid = MediaMetadataUtils.getGuid(item);
            if (StringUtils.isNotBlank(itemGuid)) {
                StorageRecord labelItem;
                // Get the list of labels for this item
                labelIds = membership.findLabelIdsByItemGuid(itemGuid);
                if (labelIds != null) {
                    Labels labels = new Labels();
                    String labelOrigin;

                    for (Long aLabelId : labelIds) {

                        // Get the labelItem with _id = labelId
                        labelItem = labels.getLabelRecord(aLabelId.longValue());

                        if (labelItem != null) {
                            labelOrigin = labelItem.getString(labelItem.getFieldIndex("origin"));

                            // Only GEOLOCALIZED labels contribute, their names joined with "; ",
                            // e.g. "Rome; Italy".
                            if (labelOrigin.equals(Labels.Origin.GEOLOCALIZED.toString())) {
                                // Append labelItem name
                                if (StringUtils.isBlank(result)) {
                                    result = labelItem.getString(labelItem.getFieldIndex("name"));
                                } else {
                                    result = result + "; " + labelItem.getString(labelItem.getFieldIndex("name"));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return null;
        }

        return result;
    }

    /**
     * A read failure or an unknown owner both return the empty string, never null.
     */
    public String getUserName(long currentUserId, String currentUsername) {
        final LabelOwner owner;
        try {
            owner = userDao.findItem(currentUsername, currentUserId);
        } catch (IOException e) {
            AppLogger.error(LabelsItemInfoFactory.class.getSimpleName(),  () -> "Error reading the user by userId", e);
            return "";
        }
        if (owner == null) {
            return "";
        }
        return owner.toString();
    }
}
