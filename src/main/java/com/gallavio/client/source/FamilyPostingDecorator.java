/*
 * Wraps another ItemInfoFactory and appends one more ItemInfo, keyed "posting_date", when the
 * record's guid matches a family record that has a posting date. create first asks the delegate,
 * if there is one, for its list. It uses an empty list when there is no delegate or the delegate
 * returns null, then adds to that list and returns it.
 */
package com.gallavio.client.source;

import app.messages.MessageResolver;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.ItemInfoFactory.ItemInfo;
import com.gallavio.client.source.StorageRecord;

import java.util.ArrayList;
import java.util.List;

public class FamilyPostingDecorator implements ItemInfoFactory {

    private FamilyItemsMetadata family;

    private ItemInfoFactory delegate;

    public FamilyPostingDecorator(ItemInfoFactory delegate, FamilyItemsMetadata family) {
        this.delegate = delegate;
        this.family = family;
    }

    @Override
    public List<ItemInfo> create(StorageRecord storageRecord, String hostUrl, MessageResolver messageResolver) {
        List<ItemInfo> actions = null;
        if (delegate != null) {
            actions = delegate.create(storageRecord, hostUrl, messageResolver);
        }

        // Makes sure addPostingDateAction always gets a list it can add to; with no delegate the
        // result holds at most the posting entry.
        if (actions == null) {
            actions = new ArrayList<ItemInfo>();
        }

        addPostingDateAction(actions, storageRecord, messageResolver);

        return actions;
    }

    private List<ItemInfo> addPostingDateAction(List<ItemInfo> actions, StorageRecord storageRecord, MessageResolver messageResolver) {
        // Without family metadata the list is returned unchanged.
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
                // A family record with a null posting_date gets no posting action.
                if (value != null) {
                    // The label comes from a message lookup, and the shown value is whatever
                    // getFallbackForId yields for the stored long.
                    actions.add(new ItemInfo("posting_date", messageResolver.lookup("open_item_posted_to_family_label"), messageResolver.getFallbackForId(value.longValue())));
                }
            }
        }
        return actions;
    }

}
