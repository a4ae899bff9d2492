/*
 * Groups several MediaItem objects, kept distinct by object ID, in one array ordered by a rank
 * derived from device type and search state, and answers MediaItem queries by merging them. Most
 * reads take the first usable value in that order and skip items marked search dirty. Masks, flags
 * and share states are OR-ed, play counts are summed, and dates are reduced to the earliest or the
 * latest value. Writes are passed to every contained item. Insertion and removal also maintain a
 * primary item, chosen by mask bits 0x8403, and a secondary item, chosen by mask bit 8; these
 * steer the date, string, file size and curated metric lookups.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.realtimes.Signature;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

// Combines several media items that stand for the same media on different devices
public final class VirtualMediaItem extends MediaItem {
    /**
     * Number of used slots at the front of items; every loop here stops at this count, so slots
     * beyond it are never read.
     */
    private int itemCount;
    /**
     * First item, at insertion time, whose device type mask shares a bit with 0x8403; removeItem
     * recomputes it in array order. Returned by getOnDevice and consulted first by
     * getEarliestDateValue; may be null.
     */
    private MediaItem primaryItem;
    /**
     * Item chosen by device type mask bit 8 in the same way. getStringValue and getFileSize prefer
     * it when it is not search dirty, and the face, sharpness, vivacity and signature getters
     * prefer it when it is curated.
     */
    private MediaItem secondaryItem;
    /**
     * Backing array, ordered by descending getSortRank as computed at each insertion; it grows by
     * two slots when full and is never replaced by a smaller one.
     */
    private MediaItem[] items;

    VirtualMediaItem() {
        // Starts with room for four items; more are accepted because insertItemGrouped grows the
        // array.
        this(4);
    }

    VirtualMediaItem(int n) {
        // n is only the starting capacity: a negative n fails here, and zero works because the
        // first insert grows the array to two slots.
        items = new MediaItem[n];
    }

    public VirtualMediaItem(MediaItem item) {
        items = new MediaItem[1];
        addItem(item);
    }

    public VirtualMediaItem(List<MediaItem> entities) {
        // The array is sized to the list, so entries dropped as duplicate object IDs just leave
        // spare capacity; each entry goes through addItem, which clears its search dirty flag.
        items = new MediaItem[entities.size()];
        for (MediaItem entity : entities) {
            addItem(entity);
        }
    }

    /**
     * Marks items whose mask shares no bit with the allowed types as search dirty, then
     * reports whether any contained item matches at all. Items that do match are left as they
     * were.
     */
    boolean filterByMask(int allowedMediadeviceTypes) {
        boolean result = false;
        // The result comes from the union of all masks, so one matching item keeps the whole
        // group. Example: masks 1 and 8 with allowed types 8 mark only the first item dirty and
        // return true; with no items the union stays 0 and the result is false.
        int totalMask = 0;

        for (int i = 0; i < itemCount; i++) {
            MediaItem item = items[i];
            int mask = item.getDeviceTypeMask();
            if ((mask & allowedMediadeviceTypes) == 0) {
                item.setSearchDirty(true);
            }
            totalMask |= mask;
        }

        // this VirtualMediaItem is filtered in if the result does not equal 0
        result = (totalMask & allowedMediadeviceTypes) != 0;
        return result;
    }

    /**
     * Removes a media item from this virtual item and recomputes the primary and secondary items.
     */
    protected void removeItem(MediaItem item) {
        // Items are matched with equals, not by object ID, and only the first match is removed.
        int index = -1;
        for (int i = 0; i < itemCount; i++) {
            if (items[i].equals(item)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // shift
            int rem = itemCount - index - 1;
            // rem counts the items after the removed one, and shifting them left keeps the rank
            // order. Example: itemCount 5 and index 1 give rem 3, so slots 2 to 4 move into 1 to
            // 3.
            if (rem > 0) {
                System.arraycopy(items, index + 1, items, index, rem);
            }
            itemCount--;

            // recalculate primary/secondary
            primaryItem = null;
            secondaryItem = null;
            // Both roles are rebuilt by scanning in rank order, so after a removal the primary is
            // the highest ranked match, not the earliest inserted one. The two checks are
            // independent, so a single item with mask 9 (bit 8 plus bit 1 of 0x8403) can fill both
            // roles.
            for (int i = 0; i < itemCount; i++) {
                if (primaryItem == null) {
                    int mask = items[i].getDeviceTypeMask();
                    if ((mask & 0x8403) != 0) {
                        primaryItem = items[i];
                    }
                }
                if (secondaryItem == null) {
                    int mask = items[i].getDeviceTypeMask();
                    if ((mask & 8) != 0) {
                        secondaryItem = items[i];
                    }
                }
            }
        }
    }

    public boolean addItem(MediaItem item) {
        // Grouping off: the item goes after every contained item of equal or higher rank and its
        // search dirty flag is cleared. Returns false for a duplicate object ID.
        return addItemWithGrouping(item, false);
    }

    /**
     * @return true if the item was added, false if an item with the same object id is already contained
     */
    protected boolean addItemWithGrouping(MediaItem item, boolean needsReplaceThisGarbageWithGrouping) {
        return insertItemGrouped(item, needsReplaceThisGarbageWithGrouping);
    }

    // Sort rank of an item, derived from its device type and search state
    private int getSortRank(MediaItem item) {
        int rank;
        // Only an exact mask of 1, 2, 8, 512 or 4096 gets a base; a combined or any other mask
        // gets 0. The base is multiplied by ten and 5 is added unless the item is search dirty, so
        // a clean mask 8 ranks 105 and a dirty one 100. The bonus of 5 never outweighs a base
        // difference.
        switch (item.getDeviceTypeMask()) {
            case 1:
            case 2:
                rank = 11;
                break;
            case 8:
                rank = 10;
                break;
            case 512:
                rank = 3;
                break;
            case 4096:
                rank = 1;
                break;
            default:
                rank = 0;
                break;
        }
        rank *= 10;

        rank += (item.isSearchDirty() ? 0 : 5);
        return rank;
    }

    private boolean insertItemGrouped(MediaItem item, boolean needsReplaceThisGarbageWithGrouping) {
        // ensure that no duplicate objects are contained
        long objIDIn = item.getObjectID();
        // Duplicates are detected by object ID only, so two distinct objects with the same ID can
        // never both be held.
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].getObjectID() == objIDIn) {
                return false;
            }
        }

        // keep the items ordered by descending sort rank
        int rank = getSortRank(item);
        // Counts the leading items whose rank is at least the new one; because ranks descend, this
        // count is the insertion index, and equal ranks keep their arrival order. Example: ranks
        // 105, 100, 35 and a new rank 100 give inserts 2 and current 2.
        int inserts = 0;
        int current;
        for (current = 0; current < itemCount; ++current) {
            if (rank <= getSortRank(items[current])) {
                ++inserts;
            } else {
                break;
            }
        }

        // With grouping on, the item moves one slot further when the item at the break point
        // shares its device ID, but only if that item is not the last. Example: ranks 105, 100,
        // 35, 20 and a new rank 100 with the same device as the 35 item give inserts 3. The
        // compared item's device ID must be non-null here.
        if (needsReplaceThisGarbageWithGrouping && current < itemCount - 1 && items[current].getDeviceID().equals(item.getDeviceID())) {
            ++inserts;
        }

        // Grows by two slots only when the array is full.
        if (itemCount == items.length) {
            MediaItem[] nitems = new MediaItem[items.length+2];
            System.arraycopy(items, 0, nitems, 0, items.length);
            items = nitems;
        }

        // Shifts the tail right one slot to open index inserts; nothing moves when the item goes
        // at the end.
        if (inserts < itemCount) {
            System.arraycopy(items, inserts, items, inserts+1, itemCount-inserts);
        }
        items[inserts] = item;

        // The flag is set after the rank was computed, so a grouped item is stored as search dirty
        // at a position chosen from its earlier state.
        item.setSearchDirty(needsReplaceThisGarbageWithGrouping);

        ++itemCount;

        int typemask = item.getDeviceTypeMask();
        // Fills only a role that is still empty, and an item that qualifies for both takes only
        // the primary role; later inserts never replace an existing primary or secondary.
        if (primaryItem == null && ((typemask & 0x8403) != 0)) {
            primaryItem = item;
        } else if (secondaryItem == null && ((typemask & 8) != 0)) {
            secondaryItem = item;
        }

        return true;
    }

    public MediaItem getSecondaryItem() {
        return secondaryItem;
    }

    @Override
    public int getDeviceTypeMask() {
        // OR of every contained mask, search dirty or not; 0 when there are no items.
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            result |= items[i].getDeviceTypeMask();
        }
        return result;
    }

    @Override
    public PropertyMap getAllProperties() {
        // Starts from this object's own values, then adds each property reported by any contained
        // item.
        PropertyMap result = new PropertyMap(getValues());

        // A set, so each property is resolved once however many items carry it.
        Collection<MediaProperty> propset = new HashSet<MediaProperty>();

        for (int i = 0; i < itemCount; ++i) {
            PropertyMap map = items[i].getAllProperties();
            if (map != null) {
                for (MediaProperty property : map) {
                    propset.add(property);
                }
            }
        }

        for (MediaProperty property : propset) {
            // Resolved through this object's getValueForProperty, so merged properties such as
            // dates and file size get the combined value; properties that resolve to null are left
            // out.
            Object object = getValueForProperty(property);
            if (object != null) {
                result.put(property, object);
            }
        }

        return result;
    }

    public List<MediaItem> getItems() {
        // A new list, so adding to or removing from it leaves this group unchanged; its capacity
        // follows the array length, not the item count.
        List<MediaItem> result = new ArrayList<MediaItem>(items.length);
        for (int i = 0; i < itemCount; ++i) {
            result.add(items[i]);
        }
        return result;
    }

    @Override
    public String getDeviceID() {
        String result = null;
        // First non-null device ID in rank order, search dirty items included.
        for (int i = 0; i < itemCount; ++i) {
            result = items[i].getDeviceID();
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public int getPlayCount() {
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            // Sum over all contained items.
            result += items[i].getPlayCount();
        }
        return result;
    }

    @Override
    public MediaItem withDeviceId(String deviceId) {
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            // deviceId must be non-null since equals is called on it; returns the first item with
            // that ID, or null.
            if (deviceId.equals(item.getDeviceID())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public float getFaces() {
        // Uses the secondary item's value only when a secondary exists and is curated, otherwise
        // the inherited value; sharpness, vivacity and signature below follow the same rule.
        return isSecondaryCurated() ? getSecondaryItem().getFaces() : super.getFaces();
    }

    @Override
    public float getSharpness() {
        return isSecondaryCurated() ? getSecondaryItem().getSharpness() : super.getSharpness();
    }

    @Override
    public float getVivacity() {
        return isSecondaryCurated() ? getSecondaryItem().getVivacity() : super.getVivacity();
    }

    @Override
    public Signature getSignature() {
        return isSecondaryCurated() ? getSecondaryItem().getSignature() : super.getSignature();
    }

    @Override
    public URL getArtistArtworkURL() {
        return getUrlProperty(artistArtworkUrl);
    }

    private URL getUrlProperty(MediaProperty property) {
        URL result = null;
        // First non-null URL from a non search dirty item in rank order, or null; unlike
        // getValueForURLProperty, dirty items are skipped.
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForURLProperty(property);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public VirtualMediaItem getVirtualItem() {
        return null;
    }

    private boolean isSecondaryCurated() {
        final MediaItem secondary = getSecondaryItem();
        // Only the curated flag is checked; the secondary's search dirty state does not matter
        // here.
        return (secondary != null) && secondary.isCurated();
    }

    @Override
    public boolean isNew() {
        // True as soon as any contained item is new, whether dirty or not.
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].isNew()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getValueForProperty(MediaProperty property) {
        // Merged properties are routed to their combining getters, so generic lookups and
        // getAllProperties give the same values as those getters.
        if (PROPERTY_RELEASE_DATE == property) {
            return getReleaseDate();
        }
        if (PROPERTY_TITLE == property) {
            return getTitle();
        }
        if (PROPERTY_LOCATION_NAME == property) {
            return getLocationName();
        }
        // getFileSize returns a primitive, so this branch yields a boxed Long and never null.
        if (fileSize == property) {
            return getFileSize();
        }

        if (PROPERTY_LIBRARY_INSERTION_DATE == property) {
            return getLibraryInsertionDate();
        }
        if (PROPERTY_LAST_MODIFICATION_DATE == property) {
            return getLastModificationDate();
        }

        if (lastPlayedDate == property) {
            return getLastPlayedDate();
        } else if (PROPERTY_FLAGS == property) {
            return getFlags();
        } else {
            // Any other property takes the first non-null value from a non search dirty item in
            // rank order, or null when none has one.
            Object result = null;
            for (int i = 0; i < itemCount; ++i) {
                MediaItem item = items[i];
                if (!item.isSearchDirty()) {
                    result = item.getValueForProperty(property);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return result;
        }
    }

    @Override
    public int getMediaType() {
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            // OR of the media types of all items.
            result |= items[i].getMediaType();
        }
        return result;
    }

    public void reset() {
    }

    @Override
    public URL getValueForURLProperty(MediaProperty name) {
        URL result = null;
        // Search dirty items are included here, unlike getUrlProperty and the typed getters below.
        for (int i = 0; i < itemCount; ++i) {
            result = items[i].getValueForURLProperty(name);
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    @Override
    protected void setValueForURLProperty(MediaProperty urlProperty, URL url) {
        // Writes go to every contained item, search dirty or not; every setter below does the
        // same.
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForURLProperty(urlProperty, url);
        }
    }

    @Override
    public void setValueForProperty(Object value, MediaProperty name) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForProperty(value, name);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String cname = VirtualMediaItem.class.getName();
        builder.append(cname + ": " + hashCode());

        // Merged properties come first, then each contained item's own text in rank order.
        PropertyMap map = getAllProperties();
        builder.append("\n\tCombined virtualized properties ----------------");
        for (MediaProperty p : map) {
            builder.append("\n\t");
            builder.append(p.toString());
            builder.append(": ");
            builder.append(map.get(p));
        }

        int i = 0;
        for (int j = 0; j < itemCount; ++j) {
            MediaItem item = items[j];
            builder.append("\n\tContained item: " + i + " properties ------------\n\t");
            builder.append(item.toString());
            i++;
        }
        return builder.toString();
    }

    private Date getLatestDateValue(MediaProperty property) {
        // Latest Date across all items, search dirty ones included; a non-Date value counts as
        // missing. While nothing has been found, any value replaces the current one, so a found
        // Date is kept from then on. Example: null, D1, then a later D2 gives D2.
        Date date = null;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            Object o = item.getValueForProperty(property);
            Date d = (o instanceof Date ? (Date) o : null);
            if (date == null || (d != null && date.before(d))) {
                date = d;
            }
        }
        return date;
    }

    private Date getEarliestDateValue(MediaProperty property, boolean curatedOnly) {
        // The primary is tried first, then the secondary unless curatedOnly, keeping the earlier
        // date; only if both give nothing are all non search dirty items scanned for the earliest.
        // So a dated primary hides earlier dates on items other than the secondary.
        Date date = (primaryItem != null && !primaryItem.isSearchDirty() ? primaryItem.getValueForDateProperty(property) : null);
        if (!curatedOnly && secondaryItem != null && !secondaryItem.isSearchDirty()) {
            Date d = secondaryItem.getValueForDateProperty(property);
            if (date == null || (d != null && d.before(date))) {
                date = d;
            }
        }
        if (date == null) {
            for (int i = 0; i < itemCount; ++i) {
                MediaItem item = items[i];
                if (!item.isSearchDirty()) {
                    Date d = item.getValueForDateProperty(property);
                    if (date == null || (d != null && d.before(date))) {
                        date = d;
                    }
                }
            }
        }
        return date;
    }

    private Date getInsertionDateValue(MediaProperty property) {
        // The insertion date also weighs the secondary, unlike getReleaseDate, which passes
        // curatedOnly.
        return getEarliestDateValue(property, false);
    }

    @Override
    public Date getValueForDateProperty(MediaProperty property) {
        // First non-null Date from a non search dirty item in rank order, with no earliest or
        // latest selection.
        Date result = null;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForDateProperty(property);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected void setValueForDateProperty(MediaProperty name, Date value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForDateProperty(name, value);
        }
    }

    @Override
    protected double getValueForDoubleProperty(MediaProperty property) {
        // Zero counts as missing, so a stored zero is passed over for the next clean item's
        // nonzero value, and 0 is returned when every clean item gives zero. The float, int and
        // long getters below work the same way.
        double result = 0;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForDoubleProperty(property);
                if (result != 0) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected void setValueForDoubleProperty(MediaProperty name, double value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForDoubleProperty(name, value);
        }
    }

    @Override
    protected void setValueForFloatProperty(MediaProperty name, float value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForFloatProperty(name, value);
        }
    }

    @Override
    public float getValueForFloatProperty(MediaProperty property) {
        float result = 0;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForFloatProperty(property);
                if (result != 0) return result;
            }
        }
        return result;
    }

    @Override
    protected void setValueForIntProperty(MediaProperty name, int value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForIntProperty(name, value);
        }
    }

    @Override
    public int getValueForIntProperty(MediaProperty property) {
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForIntProperty(property);
                if (result != 0) return result;
            }
        }
        return result;
    }


    @Override
    public long getValueForLongProperty(MediaProperty property) {
        long result = 0;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForLongProperty(property);
                if (result != 0) return result;
            }
        }
        return result;
    }

    @Override
    protected void setValueForLongProperty(MediaProperty name, long value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForLongProperty(name, value);
        }
    }

    @Override
    public String getValueForStringProperty(MediaProperty property) {
        // First non-null string from a non search dirty item; getStringValue falls back to this.
        String result = null;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                result = item.getValueForStringProperty(property);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected void setValueForStringProperty(MediaProperty name, String value) {
        for (int i = 0; i < itemCount; ++i) {
            items[i].setValueForStringProperty(name, value);
        }
    }

    @Override
    public boolean isAutoUploaded() {
        // Always false for the group, whatever the contained items report.
        return false;
    }

    @Override
    public Date getLibraryAutoInsertionDate() {
        // Latest auto insertion date across all items, dirty or not; the manual insertion date
        // below is merged the same way.
        Date result = null;
        for (int i = 0; i < itemCount; ++i) {
            Date date = items[i].getLibraryAutoInsertionDate();
            if (result == null || (date != null && result.before(date))) {
                result = date;
            }
        }
        return result;
    }

    @Override
    public Date getLibraryManualInsertionDate() {
        Date result = null;
        for (int i = 0; i < itemCount; ++i) {
            Date date = items[i].getLibraryManualInsertionDate();
            if (result == null || (date != null && result.before(date))) {
                result = date;
            }
        }
        return result;
    }

    @Override
    public int getFlags() {
        // OR of all item flags.
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            result |= items[i].getFlags();
        }
        return result;
    }


    @Override
    public MediaItem getOnDevice() {
        // The primary item, or null when no item's mask has a bit of 0x8403.
        return primaryItem;
    }

    @Override
    public List<ShareParticipant> getSharedFromParticipants() {
        // Takes the first non-empty list in rank order as its item returned it, without merging
        // lists; a new empty list when there is none. getSharedToParticipants works the same way.
        List<ShareParticipant> result = null;
        for (int i = 0; i < itemCount; ++i) {
            List<ShareParticipant> participants = items[i].getSharedFromParticipants();
            if (participants != null && participants.size() > 0) {
                result = participants;
                break;
            }
        }
        return result == null ? new ArrayList<>() : result;
    }

    @Override
    public List<ShareParticipant> getSharedToParticipants() {
        List<ShareParticipant> result = null;
        for (int i = 0; i < itemCount; ++i) {
            List<ShareParticipant> participants = items[i].getSharedToParticipants();
            if (participants != null && participants.size() > 0) {
                result = participants;
                break;
            }
        }
        return result == null ? new ArrayList<>() : result;
    }

    @Override
    public int getShareState() {
        // OR of all share states.
        int result = 0;
        for (int i = 0; i < itemCount; ++i) {
            result |= items[i].getShareState();
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof VirtualMediaItem)) {
            return false;
        }

        VirtualMediaItem item = (VirtualMediaItem) object;

        boolean result = false;

        MediaItem[] a1 = this.items;
        MediaItem[] a2 = item.items;

        // The item counts must match, and matches must reach the item count.
        if (a1 == null && a2 == null) {
            return true;
        } else if ((a1 == null && a2 != null) ||
                (a1 != null && a2 == null) ||
                (this.itemCount != item.itemCount)) {
            return false;
        }

        // Equal when the counts match and each item here has an equal item somewhere in the other
        // group, in any order.
        int matches = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            MediaEntity2 entity = a1[i];
            final int jlen = item.itemCount;
            for (int j = 0; j < jlen; ++j) {
                if (entity.equals(a2[j])) {
                    ++matches;
                    break;
                }
            }
        }
        result = (matches == this.itemCount);
        return result;
    }

    @Override
    public String getTitle() {
        String title = getStringValue(PROPERTY_TITLE);
        // Never null: a missing title becomes an empty string.
        return title == null ? "" : title;
    }


    /**
     * Looks up a string property, preferring the value of the secondary item unless that item
     * is hidden from search or is marked with share state bit 4 without bit 1.
     *
     * @param property The MediaProperty value to lookup.
     * @return the secondary item's value, or else the first value found on the contained items
     */
    public String getStringValue(MediaProperty property) {
        String result = null;
        MediaItem secondary = getSecondaryItem();
        if (secondary != null && !secondary.isSearchDirty()) {
            int shareState = secondary.getShareState();
            if ((shareState & 4) != 4 || (shareState & 1) == 1) {
                result = secondary.getValueForStringProperty(property);
            }
        }

        if (result == null) {
            result = getValueForStringProperty(property);
        }
        return result;
    }

    @Override
    public long getFileSize() {
        Object result = null;
        MediaItem secondary = getSecondaryItem();
        if (secondary != null && !secondary.isSearchDirty()) {
            int shareState = secondary.getShareState();
            if ((shareState & 4) != 4 || (shareState & 1) == 1) {
                result = secondary.getValueForProperty(fileSize);
            }
        }

        // The secondary's value is used only if it is a Long; any other type or null falls back to
        // the first nonzero long from a non search dirty item, or 0.
        if (result instanceof Long) {
            return (Long) result;
        }

        return getValueForLongProperty(fileSize);
    }

    @Override
    public Date getReleaseDate() {
        // Curated only, so the secondary is skipped: the primary's date is used, or else the
        // earliest among clean items.
        return getEarliestDateValue(PROPERTY_RELEASE_DATE, true /*curated*/);
    }

    @Override
    public Date getLibraryInsertionDate() {
        return getInsertionDateValue(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    @Override
    public String getLocationName() {
        // The location fields follow getStringValue's secondary-first rule.
        return getStringValue(PROPERTY_LOCATION_NAME);
    }

    @Override
    public String getLocationCountry() {
        return getStringValue(PROPERTY_LOCATION_COUNTRY);
    }

    @Override
    public String getLocationRegion() {
        return getStringValue(PROPERTY_LOCATION_REGION);
    }

    @Override
    public String getLocationCity() {
        return getStringValue(PROPERTY_LOCATION_CITY);
    }

    @Override
    public double getLastPlayedPosition() {
        double result = 0;
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            double d = item.getValueForDoubleProperty(lastPlayedPosition);
            // Keeps the largest position across all items, dirty ones included, and a zero so far
            // is replaced by the next value. Example: positions 0, 12.5, 7 give 12.5.
            if (result == 0 || result < d) {
                result = d;
            }
        }
        return result;
    }

    @Override
    public List<String> getTagList() {
        List<String> result = new ArrayList<String>();

        // Union of the tags of non search dirty items in first-seen order; the contains check
        // keeps each tag once.
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = items[i];
            if (!item.isSearchDirty()) {
                List<String> list = item.getTagList();
                if (list != null) {
                    for (final String string : list) {
                        if (!result.contains(string)) {
                            result.add(string);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Date getLastPlayedDate() {
        // Latest value across all items via getLatestDateValue; the modification date below is
        // merged the same way.
        return getLatestDateValue(lastPlayedDate);
    }

    @Override
    public Date getLastModificationDate() {
        return getLatestDateValue(PROPERTY_LAST_MODIFICATION_DATE);
    }
}
