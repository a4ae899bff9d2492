/*
 * Wraps another ItemInfoFactory to adapt item details for family items. create takes the
 * delegate's list, or an empty one, drops the exported entry, drops creation_date for Facebook
 * items, then appends who posted the item and when, if those are known.
 */
package com.gallavio.client.source.family;

import app.messages.MessageResolver;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;

import java.util.ArrayList;
import java.util.List;

public class FamilyItemActions implements ItemInfoFactory {

    /**
     * May be null, in which case only the owner and posting date entries are produced.
     */
    private ItemInfoFactory delegate;
    private FamilyMembers members;

    public FamilyItemActions(ItemInfoFactory delegate, FamilyMembers members) {
        this.delegate = delegate;
        this.members = members;
    }

    /**
     * Removes only the first entry keyed exported and edits the given list in place; breaking
     * right after remove keeps the for-each iterator from advancing over a modified list.
     */
    private List<ItemInfo> removeExported(List<ItemInfo> actions) {
        for(ItemInfo info : actions) {
            if("exported".equals(info.key)) {
                actions.remove(info);
                break;
            }
        }
        return actions;
    }

    @Override
    public List<ItemInfo> create(StorageRecord r, String timestamp, MessageResolver resolver) {
        List<ItemInfo> itemActions = null;
        if (delegate != null) {
            itemActions = delegate.create(r, timestamp, resolver);
        }
        if (itemActions == null) {
            itemActions = new ArrayList<ItemInfo>();
        }
        itemActions = removeExported(itemActions);
        if(MediaMetadataUtils.isFacebookItem(r)) {
            itemActions = removeCreationDate(itemActions);
        }
        return addOwnerAndPostingDate(itemActions, r, resolver);
    }

    private List<ItemInfo> addOwnerAndPostingDate(List<ItemInfo> itemActions, StorageRecord item, MessageResolver mr) {
        if(members != null) {
            // The owner entry needs a members store, a non-null owner column and a stored member
            // with that user id; if any is missing it is left out.
            String ownerId = item.getNullableString(item.columnIndex("owner"));
            if(ownerId != null) {
                StorageRecord member = members.getByUserId(ownerId);
                if(member != null) {
                    itemActions.add(new ItemInfo("owner", mr.lookup("open_item_family_posted_by_label"),
                            FamilyMembers.getDisplayName(member)
                    ));
                }
            }
        }
        // Independent of the owner check, so a posting date can appear without an owner.
        Long timestamp = item.getNullableLong(item.columnIndex("posting_date"));
        if(timestamp != null) {
            itemActions.add(new ItemInfo("posting_date", mr.lookup("open_item_family_posted_on_label"),
                    mr.getFallbackForId(timestamp)
            ));
        }
        return itemActions;
    }

    /**
     * Same pattern as removeExported, applied to the creation_date key.
     */
    private List<ItemInfo> removeCreationDate(List<ItemInfo> actions) {
        for(ItemInfo info : actions) {
            if("creation_date".equals(info.key)) {
                actions.remove(info);
                break;
            }
        }
        return actions;
    }
}
