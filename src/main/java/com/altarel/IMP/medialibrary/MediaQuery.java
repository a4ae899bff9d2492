/*
 * Builds and holds a query description across six slots. Each slot index 0 to 5 has its own set of
 * MediaPropertyPredicate filters and its own list of SortDescriptor entries, and the query's type
 * picks the slot that the slot-less methods use. Static factories create a query of type 0, 1 or
 * 2, add predicates (mostly operator 0 for one value and operator 5 for a list) and set the
 * primary sort. The object also carries distinct, sorted and merged flags, a table of twelve
 * limits, and an item list whose entries get fresh insertion dates each time getItems reads it.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MediaQuery {
    /**
     * Slot count: getPredicates, getSortDescriptors and setPredicates accept only slots 0 through
     * 5, and toString and copyTo walk the same six.
     */
    static final int NUM_PREDICATES = 6;

    /**
     * Default slot for addPredicate, getPredicates, removePredicate, findPredicate and the primary
     * sort methods; it is fixed at construction since nothing reassigns it.
     */
    private int type;
    /**
     * One HashSet per slot, so adding an equal predicate twice keeps one entry; getPredicates
     * hands these sets out live.
     */
    private ArrayList<HashSet<MediaPropertyPredicate>> predicates;
    /**
     * One list per slot; setSortDescriptors can replace a slot's list with the caller's own list
     * object.
     */
    private ArrayList<List<SortDescriptor>> sortDescriptors;
    private boolean sorted;
    private boolean merged;
    private boolean distinct;
    /**
     * Twelve entries read and written by index through getLimit and setLimit; an index outside 0
     * to 11 throws ArrayIndexOutOfBoundsException.
     */
    private int[] limits;
    /**
     * Set by setItems and returned by getItems; while it is null, getItems returns null without
     * stamping anything.
     */
    private List<MediaEntity2> items;

    /**
     * Every slot starts with an empty predicate set and an empty sort list, and later setters only
     * ever store non-null ones, so the slot getters never return null for a valid slot.
     */
    public MediaQuery(int type) {
        this.type = type;
        new PropertySet(0);
        this.predicates = new ArrayList(NUM_PREDICATES);
        for (int i = 0; i < NUM_PREDICATES; i++) {
            this.predicates.add(new HashSet());
        }
        this.sortDescriptors = new ArrayList(NUM_PREDICATES);
        for (int i3 = 0; i3 < NUM_PREDICATES; i3++) {
            this.sortDescriptors.add(new ArrayList());
        }
        this.sorted = false;
        this.merged = false;
        this.distinct = false;
        this.limits = new int[12];
        for (int i4 = 0; i4 < this.limits.length; i4++) {
            this.limits[i4] = Integer.MAX_VALUE;
        }
        // After this reset only indices 0, 1 and 5 keep Integer.MAX_VALUE; every other index
        // starts at 0.
        int[] iArr = this.limits;
        iArr[3] = 0;
        iArr[2] = 0;
        iArr[4] = 0;
        iArr[7] = 0;
        iArr[6] = 0;
        iArr[7] = 0;
        iArr[8] = 0;
        iArr[9] = 0;
        iArr[10] = 0;
        iArr[11] = 0;
    }

    /**
     * Type 0 query matching the id that realTimesGroup.getGPIDForSavedRealTimes returns,
     * optionally narrowed to the given devices. The device predicate uses operator 5 with the
     * whole list even when it holds one id, and this factory also marks the query sorted.
     */
    public static MediaQuery forSavedRealTimes(RealTimesGroup realTimesGroup, List<String> deviceIds, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(0);
        String gPIDForSavedRealTimes = realTimesGroup.getGPIDForSavedRealTimes();
        if (deviceIds != null && deviceIds.size() > 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5));
        }
        mediaQuery.addPredicate(new MediaPropertyPredicate(gPIDForSavedRealTimes, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        mediaQuery.setSorted(true);
        return mediaQuery;
    }

    /**
     * Type 1 query. For each list, null or empty adds nothing, one element adds an operator-0
     * predicate on that element, and more adds an operator-5 predicate on the list. With both
     * lists empty the query keeps only the sort.
     */
    public static MediaQuery forPersistentAndDeviceIds(List<String> persistentIds, List<String> deviceIds, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(1);
        int size = persistentIds != null ? persistentIds.size() : 0;
        int size2 = deviceIds != null ? deviceIds.size() : 0;
        if (size > 0) {
            mediaQuery.addPredicate(size > 1 ? new MediaPropertyPredicate(persistentIds, MediaEntity.PROPERTY_PERSISTENT_ID, 5) : new MediaPropertyPredicate(persistentIds.get(0), MediaEntity.PROPERTY_PERSISTENT_ID, 0));
        }
        if (size2 > 0) {
            mediaQuery.addPredicate(size2 > 1 ? new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5) : new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0));
        }
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Type 0 query like forPersistentAndDeviceIds, except each non-empty list always becomes an
     * operator-5 list predicate, even when it has a single element.
     */
    public static MediaQuery forGlobalAndDeviceIds(List<String> globalPersistentIds, List<String> deviceIds, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(0);
        if (globalPersistentIds != null && globalPersistentIds.size() > 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(globalPersistentIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5));
        }
        if (deviceIds != null && deviceIds.size() > 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5));
        }
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Builds the owner-id predicate that forParticipants adds. It asks DeviceManager for the
     * device found by flag 8; with no such device or no session it falls through to the size check
     * on the collected ids.
     */
    private static MediaPropertyPredicate cloudOwnerPredicate() {
        MediaPropertyPredicate mediaPropertyPredicate;
        DeviceManager instance = DeviceManager.getInstance();
        ArrayList arrayList = new ArrayList();
        Device device = instance.findDeviceByFlags(8);
        if (device != null && device.getSession() != null) {
            device.getSession();
            // A cloud device with a session always ends in a NullPointerException here.
            throw null;
        }
        // Zero collected ids yield an operator-15 predicate with a null value plus an error log
        // entry, one id yields operator 0 on that id, and several yield operator 5 on the list.
        int size = arrayList.size();
        if (size <= 0) {
            mediaPropertyPredicate = new MediaPropertyPredicate(null, MediaEntity.PROPERTY_OWNERID, 15);
            RtLogger.error("RP-MediaLibrary", "MediaPropertyPredicate: No user guids for device type cloud.");
        } else {
            if (size > 1) {
                mediaPropertyPredicate = new MediaPropertyPredicate(arrayList, MediaEntity.PROPERTY_OWNERID, 5);
            } else {
                mediaPropertyPredicate = new MediaPropertyPredicate(arrayList.get(0), MediaEntity.PROPERTY_OWNERID, 0);
            }
        }
        return mediaPropertyPredicate;
    }

    /**
     * Reads the slot chosen by type.
     */
    public Set<MediaPropertyPredicate> getPredicates() {
        return getPredicates(this.type);
    }

    public int getType() {
        return this.type;
    }

    public SortDescriptor getPrimarySortDescriptor() {
        return getPrimarySortDescriptor(this.type);
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    /**
     * Lists each non-empty predicate slot as "p[NAME]:" with its predicates joined by " && " in
     * set order, then every descriptor of all slots inside one "sortyBy [" group separated by
     * commas. Example: type 0 with predicates a and b in slot 0 and one descriptor gives "Type:
     * ITEM;    p[ITEM]:a && b  sortyBy [Sort key: ...  ASC]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Type: " + typeName(this.type) + ";  ");
        int i = 0;
        for (int i2 = 0; i2 < this.predicates.size(); i2++) {
            int i3 = 0;
            for (MediaPropertyPredicate mediaPropertyPredicate : this.predicates.get(i2)) {
                if (i3 == 0) {
                    sb.append("  p[" + typeName(i2) + "]:");
                } else {
                    sb.append(" && ");
                }
                sb.append(mediaPropertyPredicate.toString());
                i3++;
            }
        }
        // This counter runs across all slots, so only the very first descriptor opens the bracket,
        // and the closing bracket is added once after the loop.
        int i4 = 0;
        while (i < NUM_PREDICATES) {
            List<SortDescriptor> list = this.sortDescriptors.get(i);
            if (list != null) {
                for (SortDescriptor sortDescriptor : list) {
                    if (i4 == 0) {
                        sb.append("  sortyBy [" + sortDescriptor.toString());
                    } else {
                        sb.append(", " + sortDescriptor.toString());
                    }
                    i4++;
                }
            }
            i++;
        }
        if (i4 > 0) {
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Returns the slot's live list, so a caller that modifies it changes the query; slots outside
     * 0 to 5 throw IllegalArgumentException.
     */
    public List<SortDescriptor> getSortDescriptors(int slot) {
        if (slot < 0 || slot > 5) {
            throw new IllegalArgumentException();
        }
        return this.sortDescriptors.get(slot);
    }

    /**
     * First descriptor of the slot, or null when the slot has none.
     */
    public SortDescriptor getPrimarySortDescriptor(int slot) {
        List<SortDescriptor> slotDescriptors = getSortDescriptors(slot);
        if (slotDescriptors.size() > 0) {
            return slotDescriptors.get(0);
        }
        return null;
    }

    /**
     * Type 1 query matching group type 8, subtype 64, the exact release date as epoch milliseconds
     * and the exact title; a null releaseDate throws NullPointerException. The owner filter
     * (operator 1 on the subscriber id) is added only when AppConfig returns one, and results sort
     * by library insertion date ascending.
     */
    public static MediaQuery forTitleAndReleaseDate(String title, Date releaseDate) {
        MediaQuery mediaQuery = new MediaQuery(1);
        mediaQuery.addPredicate(new MediaPropertyPredicate(8, MediaItemGroup.PROPERTY_GROUP_TYPE, 0));
        mediaQuery.addPredicate(new MediaPropertyPredicate(64, MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 0));
        mediaQuery.addPredicate(new MediaPropertyPredicate(Long.valueOf(releaseDate.getTime()), MediaEntity.PROPERTY_RELEASE_DATE, 0));
        mediaQuery.addPredicate(new MediaPropertyPredicate(title, MediaEntity.PROPERTY_TITLE, 0));
        String subscriberId = AppConfig.getSubscriberId();
        if (subscriberId != null) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(subscriberId, MediaEntity.PROPERTY_OWNERID, 1));
        }
        mediaQuery.setPrimarySortDescriptor(new SortDescriptor(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, true));
        return mediaQuery;
    }

    /**
     * Restamps the stored items on every call, so two reads give different dates; it returns the
     * same list object, not a copy.
     */
    public List<MediaEntity2> getItems() {
        assignInsertionDates(this.items);
        return this.items;
    }

    /**
     * Type 2 query. sharedIds must be non-null because its size is read directly. An empty list
     * adds no id filter, but the owner predicate from cloudOwnerPredicate is added in every case.
     */
    public static MediaQuery forParticipants(List<String> sharedIds, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(2);
        int size = sharedIds.size();
        if (size > 0) {
            mediaQuery.addPredicate(size > 1 ? new MediaPropertyPredicate(sharedIds, ShareParticipant.SHARED_ID, 5) : new MediaPropertyPredicate(sharedIds.get(0), ShareParticipant.SHARED_ID, 0));
        }
        mediaQuery.addPredicate(cloudOwnerPredicate());
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Type 0 query with no sort. An empty list adds no predicate, so the query carries no filter
     * at all; a null list throws NullPointerException.
     */
    public static MediaQuery forGlobalPersistentIds(List<String> globalPersistentIds) {
        MediaQuery mediaQuery = new MediaQuery(0);
        int size = globalPersistentIds.size();
        if (size > 0) {
            mediaQuery.addPredicate(size > 1 ? new MediaPropertyPredicate(globalPersistentIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5) : new MediaPropertyPredicate(globalPersistentIds.get(0), MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
        }
        return mediaQuery;
    }

    /**
     * Type 0 variant of forValues; addPredicates decides the predicate from the list size.
     */
    private static <T> MediaQuery forProperty(List<T> list, MediaProperty mediaProperty, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(0);
        addPredicates(mediaQuery, list, mediaProperty, sortDescriptor);
        return mediaQuery;
    }

    /**
     * Type 0 query with two operator-0 predicates and no sort, unlike forPersistentAndDeviceIds,
     * which builds type 1; null arguments go through as predicate values.
     */
    public static MediaQuery forPersistentAndDeviceId(String persistentId, String deviceId) {
        MediaQuery mediaQuery = new MediaQuery(0);
        mediaQuery.addPredicate(new MediaPropertyPredicate(persistentId, MediaEntity.PROPERTY_PERSISTENT_ID, 0));
        mediaQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
        return mediaQuery;
    }

    /**
     * Stores the caller's list itself, so later changes to it are seen by getItems.
     */
    public void setItems(List<MediaEntity2> list) {
        this.items = list;
    }

    /**
     * Type 0 query on MediaItem.groupNames; null or empty lists add no predicate, as
     * forPropertyAndDevices handles them.
     */
    public static MediaQuery forItems(ArrayList<String> groupNames, ArrayList<String> deviceIds, SortDescriptor sortDescriptor) {
        return forPropertyAndDevices(groupNames, deviceIds, MediaItem.groupNames, sortDescriptor);
    }

    /**
     * Type 0 query in which a zero mediaType, a zero fileLocation and a null or empty deviceId
     * each leave their filter out; the two int filters use operator 8. With all three left out
     * only the sort remains.
     */
    public static MediaQuery forTypeAndDevice(int mediaType, String deviceId, int fileLocation, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(0);
        if (mediaType != 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaType), MediaItem.mediaType, 8));
        }
        if (deviceId != null && deviceId.length() > 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
        }
        if (fileLocation != 0) {
            mediaQuery.addPredicate(new MediaPropertyPredicate(Integer.valueOf(fileLocation), MediaItem.localFileLocation, 8));
        }
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Routes a single device id through forTypeAndDevice as an operator-0 filter. With more ids it
     * passes null there and then adds one operator-5 predicate on the whole list; for example, ids
     * a and b give no single-id filter plus one list filter on both.
     */
    public static MediaQuery forTypeAndIds(int mediaType, ArrayList<String> deviceIds, int fileLocation, SortDescriptor sortDescriptor) {
        int size = deviceIds != null ? deviceIds.size() : 0;
        MediaQuery query = forTypeAndDevice(mediaType, size == 1 ? deviceIds.get(0) : null, fileLocation, sortDescriptor);
        if (size > 1) {
            query.addPredicate(new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5));
        }
        return query;
    }

    public void removePredicate(MediaPropertyPredicate mediaPropertyPredicate) {
        removePredicate(mediaPropertyPredicate, this.type);
    }

    /**
     * A null predicate is ignored without checking the slot; otherwise an invalid slot throws
     * IllegalArgumentException, and removal matches by the predicate's equals and hashCode.
     */
    public void removePredicate(MediaPropertyPredicate mediaPropertyPredicate, int slot) {
        if (mediaPropertyPredicate != null) {
            getPredicates(slot).remove(mediaPropertyPredicate);
        }
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isSorted() {
        return this.sorted;
    }

    public int getLimit(int index) {
        return this.limits[index];
    }

    /**
     * Gives item i of n the current time plus (n - i) seconds, so earlier items get later dates.
     * Example: three items stamped at time t get t+3s, t+2s and t+1s.
     */
    private void assignInsertionDates(List<MediaEntity2> list) {
        Date date = new Date();
        if (list != null) {
            int size = list.size();
            int i = 0;
            for (MediaEntity2 mediaEntity2 : list) {
                Date date2 = new Date(date.getTime() + (size - i) * 1000L);
                // Only MediaItem entries are stamped, but other entries still advance i and so
                // leave a one-second gap; insertion and last modification dates get the same
                // value.
                if (mediaEntity2 instanceof MediaItem) {
                    MediaEntity mediaEntity = (MediaItem) mediaEntity2;
                    mediaEntity.setLibraryInsertionDate(date2);
                    mediaEntity.setLastModificationDate(date2);
                }
                i++;
            }
        }
    }

    /**
     * Type 1 query. A null or empty parent list does not drop the filter: it adds an operator-0
     * predicate with a null value on the parent group ids property. Device ids follow the usual
     * none, one or many rule.
     */
    public static MediaQuery forParentGroupsAndDevices(List<String> parentGroupIds, List<String> deviceIds, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(1);
        int size = parentGroupIds != null ? parentGroupIds.size() : 0;
        int size2 = deviceIds != null ? deviceIds.size() : 0;
        if (size > 0) {
            MediaProperty mediaProperty = MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS;
            mediaQuery.addPredicate(size > 1 ? new MediaPropertyPredicate(parentGroupIds, mediaProperty, 5) : new MediaPropertyPredicate(parentGroupIds.get(0), MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
        } else {
            mediaQuery.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
        }
        if (size2 > 0) {
            mediaQuery.addPredicate(size2 > 1 ? new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5) : new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0));
        }
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * No parent ids are passed, so the resulting type 1 query carries the null-valued parent-group
     * predicate in every case.
     */
    public static MediaQuery forDeviceIds(ArrayList<String> deviceIds, SortDescriptor sortDescriptor) {
        return forParentGroupsAndDevices(null, deviceIds, sortDescriptor);
    }

    /**
     * Type 1 query with one operator-0 predicate on the group type, built through forValues from a
     * one-element list.
     */
    public static MediaQuery forGroupType(int groupType, SortDescriptor sortDescriptor) {
        ArrayList groupTypes = new ArrayList();
        groupTypes.add(Integer.valueOf(groupType));
        return forValues(groupTypes, MediaItemGroup.PROPERTY_GROUP_TYPE, sortDescriptor);
    }

    /**
     * Type 0 query on DatabaseSchema.idProperty. An empty list yields an operator-0 predicate with
     * a null value, and a null list throws NullPointerException.
     */
    public static MediaQuery forRowIds(List<Long> rowIds, SortDescriptor sortDescriptor) {
        return forProperty(rowIds, DatabaseSchema.idProperty, sortDescriptor);
    }

    /**
     * Shared by forProperty and forValues. More than one value gives operator 5 on the list, one
     * value gives operator 0 on it, and none gives operator 0 with null. It adds to the query's
     * own slot, sets the primary sort and returns the same query.
     */
    private static <T> MediaQuery addPredicates(MediaQuery mediaQuery, List<T> list, MediaProperty mediaProperty, SortDescriptor sortDescriptor) {
        MediaPropertyPredicate mediaPropertyPredicate;
        int size = list.size();
        if (size > 1) {
            mediaPropertyPredicate = new MediaPropertyPredicate(list, mediaProperty, 5);
        } else if (size == 1) {
            mediaPropertyPredicate = new MediaPropertyPredicate(list.get(0), mediaProperty, 0);
        } else {
            mediaPropertyPredicate = new MediaPropertyPredicate(null, mediaProperty, 0);
        }
        mediaQuery.addPredicate(mediaPropertyPredicate);
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Type 1 variant of forProperty.
     */
    private static <T> MediaQuery forValues(List<T> list, MediaProperty mediaProperty, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(1);
        addPredicates(mediaQuery, list, mediaProperty, sortDescriptor);
        return mediaQuery;
    }

    /**
     * Wraps the id in a one-element list, so forGlobalPersistentIds builds an operator-0
     * predicate; a null id becomes a null predicate value.
     */
    public static MediaQuery forGlobalPersistentId(String globalPersistentId) {
        ArrayList globalPersistentIds = new ArrayList(1);
        globalPersistentIds.add(globalPersistentId);
        return forGlobalPersistentIds(globalPersistentIds);
    }

    /**
     * Type 0 query matching one global persistent id and one device id, both with operator 0, and
     * no sort.
     */
    public static MediaQuery forGlobalAndDeviceId(String globalPersistentId, String deviceId) {
        MediaQuery mediaQuery = new MediaQuery(0);
        mediaQuery.addPredicate(new MediaPropertyPredicate(globalPersistentId, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
        mediaQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
        return mediaQuery;
    }

    /**
     * Matches the asset URL by its string form; a null url throws NullPointerException.
     */
    public static MediaQuery forUrl(URL url) {
        MediaQuery mediaQuery = new MediaQuery(0);
        mediaQuery.addPredicate(new MediaPropertyPredicate(url.toString(), MediaItem.assetUrl, 0));
        return mediaQuery;
    }

    /**
     * Adds a group id filter to the given query's own slot and returns that same instance for
     * chaining.
     */
    static MediaQuery withLong(MediaQuery mediaQuery, Long groupId) {
        mediaQuery.addPredicate(new MediaPropertyPredicate(groupId, MediaItem.groupIds, 0));
        return mediaQuery;
    }

    public void setProperties(PropertySet propertySet) {
        new PropertySet(propertySet);
    }

    /**
     * Searches only the slot chosen by type and returns null when nothing matches. When several
     * predicates match both operator and property, the one the HashSet yields last wins, and that
     * order is unspecified.
     */
    public MediaPropertyPredicate findPredicate(MediaProperty mediaProperty, int operator) {
        MediaPropertyPredicate mediaPropertyPredicate = null;
        for (MediaPropertyPredicate mediaPropertyPredicate2 : getPredicates()) {
            if (mediaPropertyPredicate2.getOperator() == operator && mediaPropertyPredicate2.getProperty().equals(mediaProperty)) {
                mediaPropertyPredicate = mediaPropertyPredicate2;
            }
        }
        return mediaPropertyPredicate;
    }

    /**
     * Returns the live set for the slot; slots outside 0 to 5 throw IllegalArgumentException.
     */
    public Set<MediaPropertyPredicate> getPredicates(int slot) {
        if (slot < 0 || slot > 5) {
            throw new IllegalArgumentException();
        }
        return this.predicates.get(slot);
    }

    /**
     * Null predicates are rejected with IllegalArgumentException, and equal predicates collapse
     * into one HashSet entry.
     */
    public void addPredicate(MediaPropertyPredicate mediaPropertyPredicate) {
        if (mediaPropertyPredicate != null) {
            addPredicate(mediaPropertyPredicate, this.type);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Same null rule as the one-argument form, but aimed at an explicit slot.
     */
    public void addPredicate(MediaPropertyPredicate mediaPropertyPredicate, int slot) {
        if (mediaPropertyPredicate != null) {
            getPredicates(slot).add(mediaPropertyPredicate);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * A null set clears the slot in place, with getPredicates checking the slot. Any other set is
     * copied into a new HashSet, so later changes to the caller's set do not reach the query.
     */
    public void setPredicates(Set<MediaPropertyPredicate> set, int slot) {
        if (set == null) {
            getPredicates(slot).clear();
        } else if (slot < 0 || slot > 5) {
            throw new IllegalArgumentException();
        } else {
            this.predicates.set(slot, new HashSet(set));
        }
    }

    /**
     * Replaces the whole sort list of the type slot with this one descriptor, or clears it for
     * null.
     */
    public void setPrimarySortDescriptor(SortDescriptor sortDescriptor) {
        setSortDescriptor(sortDescriptor, this.type);
    }

    /**
     * Edits the slot's existing list in place, so a list handed in through setSortDescriptors or
     * shared by copyTo changes as well.
     */
    public void setSortDescriptor(SortDescriptor sortDescriptor, int slot) {
        List<SortDescriptor> slotDescriptors = getSortDescriptors(slot);
        if (sortDescriptor == null) {
            if (slotDescriptors.size() > 0) {
                slotDescriptors.clear();
                return;
            }
            return;
        }
        slotDescriptors.clear();
        slotDescriptors.add(sortDescriptor);
    }

    /**
     * The getSortDescriptors call checks the slot before anything is stored. A null list clears
     * the current list in place; any other list object is stored itself, not copied.
     */
    public void setSortDescriptors(List<SortDescriptor> list, int slot) {
        List<SortDescriptor> slotDescriptors = getSortDescriptors(slot);
        if (list == null) {
            slotDescriptors.clear();
        } else {
            this.sortDescriptors.set(slot, list);
        }
    }

    public boolean isMerged() {
        return this.merged;
    }

    /**
     * Index must be 0 to 11; any int value is stored as given.
     */
    public void setLimit(int index, int limit) {
        this.limits[index] = limit;
    }

    /**
     * Type 0 query. Each list adds nothing when null or empty, operator 0 on its single value, or
     * operator 5 on the whole list when larger.
     */
    private static MediaQuery forPropertyAndDevices(ArrayList<String> values, ArrayList<String> deviceIds, MediaProperty mediaProperty, SortDescriptor sortDescriptor) {
        MediaQuery mediaQuery = new MediaQuery(0);
        int size = values != null ? values.size() : 0;
        int size2 = deviceIds != null ? deviceIds.size() : 0;
        if (size > 0) {
            mediaQuery.addPredicate(size > 1 ? new MediaPropertyPredicate(values, mediaProperty, 5) : new MediaPropertyPredicate(values.get(0), mediaProperty, 0));
        }
        if (size2 > 0) {
            mediaQuery.addPredicate(size2 > 1 ? new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5) : new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0));
        }
        mediaQuery.setPrimarySortDescriptor(sortDescriptor);
        return mediaQuery;
    }

    /**
     * Unboxes the argument, so null throws NullPointerException.
     */
    public void setDistinct(Boolean bool) {
        this.distinct = bool.booleanValue();
    }

    public void notifyChanged(boolean z) {
    }

    /**
     * Copies only the sort lists of all six slots, and shares the list objects instead of copying
     * them; the target's predicates, limits, flags and items stay as they were.
     */
    protected void copyTo(MediaQuery mediaQuery) {
        for (int i = 0; i < 6; i++) {
            mediaQuery.setSortDescriptors(getSortDescriptors(i), i);
        }
    }

    /**
     * Display name for a slot in toString; slot 3 and anything outside 0 to 5 show as UNKNOWN.
     */
    private String typeName(int slot) {
        if (slot == 0) {
            return "ITEM";
        }
        if (slot == 1) {
            return "GROUP";
        }
        if (slot == 2) {
            return "PARTICIPANT";
        }
        if (slot == 4) {
            return "SHARE_FROM_EVENT";
        }
        if (slot != 5) {
            return "UNKNOWN";
        }
        return "SHARE_TO_EVENT";
    }
}
