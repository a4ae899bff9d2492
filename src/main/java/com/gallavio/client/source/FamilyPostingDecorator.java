package com.gallavio.client.source;

import app.messages.MessageResolver;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.StorageRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps another factory and appends a "posting_date" action for items found in the family metadata
 * by guid.
 */
public class FamilyPostingDecorator implements ItemInfoFactory {

    private FamilyItemsMetadata family;

    private ItemInfoFactory delegate;

    public FamilyPostingDecorator(ItemInfoFactory delegate, FamilyItemsMetadata family) {
        this.delegate = delegate;
        this.family = family;
    }

    @Override
    public List<Action> getActions(StorageRecord storageRecord, String hostUrl, MessageResolver messageResolver) {
        // A missing delegate or a null result gives an empty list, so the posting action can still
        // be added.
        List<Action> actions = null;
        if (delegate != null) {
            actions = delegate.getActions(storageRecord, hostUrl, messageResolver);
        }

        if (actions == null) {
            actions = new ArrayList<Action>();
        }

        addPostingDateAction(actions, storageRecord, messageResolver);

        return actions;
    }

    private List<Action> addPostingDateAction(List<Action> actions, StorageRecord storageRecord, MessageResolver messageResolver) {
        if (family == null) {
            return actions;
        }

        int guidIdx = storageRecord.getColumnIndex("guid");
        String itemGuid = storageRecord.getOptionalString(guidIdx);

        if (itemGuid != null) {
            StorageRecord item = family.getByGuid(itemGuid);
            if (item != null) {
                int postingDateIndex = item.getColumnIndex("posting_date");
                Long value = item.getNullableLong(postingDateIndex);
                // A family record with a null posting_date throws NullPointerException here.
                actions.add(new Action("posting_date", messageResolver.lookup("open_item_posted_to_family_label"), messageResolver.getFallbackForId(value.longValue())));
            }
        }
        return actions;
    }

}
