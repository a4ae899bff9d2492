package com.altarel.IMP.medialibrary;

import android.text.format.DateFormat;

import app.curation.HomeLocationResolver;
import app.curation.MediaGroupTitles;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.AppInfo;
import com.altarel.util.DateFormats;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import bd.com.robi.mydrive.R;

public abstract class MediaItemGroup extends MediaEntity {
    public static final String GROUP_NAME_LOCAL_MUSIC_ROOT = "__MUSIC";

    public static final String SCHEME_DYNAMIC_GROUP = "dyngrp://";
    public static final String SCHEME_GROUP = "grp://";
    public static final String SCHEME_REALTIMES_VIDEO = "rltms://";

    public static final int SUBTYPE_MASK_ANY                    = -1;

    public static final int SUB_GROUP_SUGGESTED_REALTIMES       = 0x002E;

    public static final MediaProperty PROPERTY_ITEM_COUNT                   = new MediaProperty("ITEMCOUNT", 562949953421312L);
    public static final MediaProperty PROPERTY_START_DATE                   = new MediaProperty("STARTDATE", 1L);
    public static final MediaProperty PROPERTY_GROUP_TYPE                   = new MediaProperty("GROUPTYPE", 1L);
    public static final MediaProperty PROPERTY_GROUP_SUBTYPE                = new MediaProperty("GROUPSUBTYPE", 1L);
    public static final MediaProperty PROPERTY_SHARED_FROM_IDS              = new MediaProperty("SHAREDFROMIDS", 1L);
    public static final MediaProperty PROPERTY_SHARED_TO_IDS                = new MediaProperty("SHAREDTOIDS", 1L);
    public static final MediaProperty PROPERTY_ARTWORK_URL                  = new MediaProperty("ARTWORKURL", 32768L);
    public static final MediaProperty PROPERTY_ORDERED                      = new MediaProperty("ORDERED", 1L);
    public static final MediaProperty PROPERTY_EDITABLE                     = new MediaProperty("EDITABLE", 1L);
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_ID   = new MediaProperty("PARENTGROUPPERSISTENTID", 1L);
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_IDS  = new MediaProperty("PARENTGROUPIDS", 1L);

    public static final int TYPE_ALBUM                  = 2;
    public static final int TYPE_EVENT                  = 4;
    public static final int TYPE_REALTIMES              = 8;
    public static final int TYPE_COLLAGE                = 16;
    public static final int TYPE_STICKERED_PHOTO        = 32;

    private static ArrayList<MediaProperty> SUPPORTED_MEDIA_GROUP_PROPERTIES = new ArrayList<MediaProperty>(22);

    static {
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GLOBAL_PERSISTENT_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_PERSISTENT_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_TITLE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_DEVICE_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_LAST_MODIFICATION_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_LIBRARY_INSERTION_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_DESCRIPTION);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_SHARE_STATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_ITEM_COUNT);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GROUP_TYPE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GROUP_SUBTYPE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_RELEASE_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_START_DATE);
    }

    protected List<MediaItem> mMediaItems;
    protected List<MediaItemGroup> mChildGroups;

    private List<String> mParentGroupIds;
    private Locations mLocations;
    private List<URL> mCachedArtworkUrls;

    RealTimesGroup mRealTimesGroup;

    /** Lazily computed and cached properties, they will have to be dumped once the contents of this group change */
    EdgeDateKeeper mEdgeDateKeeper;

    public static String dateRangeStringForMediaItemGroup(MediaItemGroup group) {
        return dateRangeStringForMediaItemGroup(group, true);
    }

    public static String dateStringForMediaItemGroup(MediaItemGroup group) {
        String dateString = null;
        MediaItem firstItem = group.getFirstItem();
        Date date = firstItem != null ? firstItem.getReleaseDate() : null;

        if (date == null) {
            date = firstItem != null ? firstItem.getLibraryInsertionDate() : null;
        }

        if (date != null) {
            java.text.DateFormat format = DateFormats.getInstance().getMediumDate();
            dateString = format.format(date);
        }
        return dateString;
    }

    private class EdgeDateKeeper {
        private Date earliestDate = null;
        private Date latestDate = null;
        private boolean useReleaseDate = true;

        public EdgeDateKeeper(boolean useRelease) {
            useReleaseDate = useRelease;
        }

        public Date getLatestDate() {
            if (latestDate == null) {
                Date endDate = null;

                // The first item sets endDate even when its date is null. A later non-null date
                // then replaces it, because null fails the after() comparison only on the
                // candidate side. Both items and child groups take part, so a nested group's date
                // can be the latest.
                if (!getItems().isEmpty()) {
                    for (MediaItem item : getItems()) {
                        Date mediaItemDate = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();
                        // The endDate == null branch accepts a null candidate. If every date is
                        // null, the result stays null and is recomputed on every call, because the
                        // cache only holds non-null values.
                        if (endDate == null
                                || (mediaItemDate != null && mediaItemDate.after(endDate))) {
                            endDate = mediaItemDate;
                        }
                    }
                }

                if (!getGroups().isEmpty()) {
                    for (MediaItemGroup group : getGroups()) {
                        Date mediaItemGroupDate = useReleaseDate ? group.getReleaseDate() : group.getLibraryInsertionDate();
                        if (endDate == null
                                || (mediaItemGroupDate != null && mediaItemGroupDate.after(endDate))) {
                            endDate = mediaItemGroupDate;
                        }
                    }
                }
                latestDate = endDate;
            }
            return latestDate;
        }

        public Date getEarliestDate() {
            // A null result is never cached, so a group with no dated items rescans its items on
            // each call. Unlike getLatestDate, child groups are not consulted here.
            if (earliestDate == null) {
                Date newEarliestDate = null;

                if (!getItems().isEmpty()) {
                    for (MediaItem item : getItems()) {
                        Date itemDate = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();
                        if (newEarliestDate == null
                                || (itemDate != null && itemDate.before(newEarliestDate))) {
                            newEarliestDate = itemDate;
                        }
                    }
                }
                earliestDate = newEarliestDate;
            }
            return earliestDate;
        }

        public boolean getUseReleaseDate() {
            return useReleaseDate;
        }
    }

    ////////////////////////////// Constructors //////////////////////////////////

    /**
     * Instantiates a MediaItemGroup identified by a global persistent ID
     * @param globalPersistentID globalPersistentID maintained by the library for this group
     */
    public MediaItemGroup(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties) {
        super(objectId, isFault, values, prefetchedProperties);
    }

    /**
     * Instantiates an empty MediaItemGroup
     */
    public MediaItemGroup() {
        this(null, null, true);
    }

    /**
     * Instantiates a MediaItemGroup with the given meta-data
     * @param metaData the group meta-data. If {@code null}, then an empty meta-data is assumed.
     * @param copyMetaData when {@code true}, the meta-data values are copied to a new map.
     *                     Otherwise, the given meta-data map is adopted directly by this object.
     */
    public MediaItemGroup(PropertyMap metaData, boolean copyMetaData) {
        this(null, metaData, copyMetaData);
    }

    /**
     * Instantiates a MediaItemGroup with the given meta-data and initial list of items,
     * copying both the meta-data and the items.
     * @param items the list media items. If {@code null} or empty, no item list is set.
     * @param metaData the group meta-data. If {@code null}, then an empty meta-data is assumed.
     */
    public MediaItemGroup(List<MediaItem> items, PropertyMap metaData) {
        this(items, metaData, true);
    }

    /**
     * Instantiates a MediaItemGroup with the given meta-data and initial list of items
     * @param items the list media items. If {@code null} or empty, no item list is set.
     * @param metaData the group meta-data. If {@code null}, then an empty meta-data is assumed.
     * @param copyMetaData when {@code true}, the meta-data values and the items are copied to new containers.
     *                     Otherwise, the given meta-data map and item list are adopted directly by this object.
     */
    public MediaItemGroup(List<MediaItem> items, PropertyMap metaData, boolean copyMetaData) {
        super(metaData, copyMetaData);
        // A null or empty list leaves mMediaItems null, so a stored group can still load its items
        // lazily in getItems.
        if (items != null && items.size() > 0) {
            if (copyMetaData) {
                mMediaItems = new ArrayList<>(items);
            } else {
                mMediaItems = items;
            }
        }
    }

    /**
     * IMPORTANT: Cached properties should be dumped right after the contents of this group change
     */

    private void dumpCachedProperties() {
        dumpCachedRealTimesGroup();
        invalidateDateEdgeKeeper();
        mCachedArtworkUrls = null;
    }

    /**
     * Dropping the cached group lets getIntrinsicRealTimesGroup rebuild it from the current
     * contents on the next call.
     */
    private void dumpCachedRealTimesGroup() {
        mRealTimesGroup = null;
    }

    /**
     * Leaves an existing non-empty normalized title untouched. A fresh one is built only when it
     * is absent, so a title change must clear it first, which setTitle does through
     * resetSearchFlag.
     */
    protected final void generateSearchTag() {
        String curTag = getValueForStringProperty(PROPERTY_TITLE_NORMALIZED);
        if (curTag != null && !curTag.isEmpty()) {
            return;
        }

        String title = IMPUtil.stripAccents(getTitle());
        StringBuilder searchTag = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            // Each part is prefixed with a space, so a non-empty tag always starts with ' '. When
            // there is no title and no date, the tag becomes the empty string.
            searchTag.append(' ').append(title);
        }
        // Curated video stories get no date in their search tag, only the title.
        if (!isCuratedVideoStory()) {
            Date date = getLibraryInsertionDate();
            if (date != null) {
                java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(AppSession.getInstance().getApplicationContext());
                searchTag.append(' ').append(IMPUtil.stripAccents(dateFormat.format(date)));
            }
        }

        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, searchTag.toString());
    }

    @Override
    public void prepareForSave() {
        generateSearchTag();
    }

    public void addItemToLocation(MediaItem item) {
        initializeLocations();
        mLocations.addItem(item);
    }

    //////////////////////////////////// Private \\\\\\\\\\\\\\\\\\\\\\\\\\

    private void invalidateDateEdgeKeeper() {
        mEdgeDateKeeper = null;
    }

    /**
     * Only one keeper is kept. Asking with the other useReleaseDate flag throws away the cached
     * dates, so alternating callers recompute each time.
     */
    private EdgeDateKeeper getEdgeDateKeeper(boolean useReleaseDate) {
        if (mEdgeDateKeeper != null) {
            if (mEdgeDateKeeper.getUseReleaseDate() != useReleaseDate) {
                invalidateDateEdgeKeeper();
            }
        }

        if (mEdgeDateKeeper == null) {
            mEdgeDateKeeper = new EdgeDateKeeper(useReleaseDate);
        }
        return mEdgeDateKeeper;
    }

    //////////////////////////////////// Overridden MediaEntity \\\\\\\\\\\\\\\\\\\\\\\\\\

    private static final HashSet<MediaProperty> ALWAYS_COMPARE_PORPERTIES = new HashSet<>(4);
    static {
        ALWAYS_COMPARE_PORPERTIES.add(PROPERTY_LAST_MODIFICATION_DATE);
        ALWAYS_COMPARE_PORPERTIES.add(PROPERTY_LIBRARY_INSERTION_DATE);
        ALWAYS_COMPARE_PORPERTIES.add(PROPERTY_ITEM_COUNT);
        ALWAYS_COMPARE_PORPERTIES.add(PROPERTY_TITLE_NORMALIZED);
    }

    @Override
    protected long contentValuesEquals(PropertyMap map, boolean addDiffToMap) {
        // Compares values, always including the insertion date, modification date, item count and
        // normalized title, as listed in ALWAYS_COMPARE_PORPERTIES.
        return contentValuesEquals(map, ALWAYS_COMPARE_PORPERTIES, addDiffToMap);
    }

    @Override
    public Date getLibraryInsertionDate() {
        Date insertionDate = super.getLibraryInsertionDate();
        // return the super date if properly set
        if (insertionDate != null) {
            return insertionDate;
        }

        // When no stored insertion date exists, falls back to the newest insertion date among the
        // items. A null first item date stays only until a non-null one appears, because the null
        // check tests the accumulator. An empty item list yields null.
        for (MediaItem item : getItems()) {
            Date newDate = item.getLibraryInsertionDate();
            if (insertionDate == null || (newDate != null && insertionDate.before(newDate))) {
                insertionDate = newDate;
            }
        }
        return insertionDate;
    }

    @Override
    public Date getReleaseDate() {
        Date releaseDate = super.getReleaseDate();
        if (releaseDate == null) {
            // A missing stored release date falls back to the latest release date among items and
            // child groups. If that is also missing, it falls back to the stored insertion date
            // from the superclass, not the item-derived one.
            releaseDate = getEdgeDateKeeper(true).getLatestDate();
        }

        // Fall back to library insertion date if Release Date still can not be found.
        return (releaseDate != null) ? releaseDate : super.getLibraryInsertionDate();
    }

    @Override
    public String getLocationName() {
        // A stored group (non-zero object ID) reads its persisted location name. An unsaved group
        // derives the name from its items' locations and returns "" rather than null when none is
        // found.
        if (getObjectID() != 0) {
            return getValueForStringProperty(PROPERTY_LOCATION_NAME);
        }

        String name = getLocations().getLocationNames().getFirstName();
        if (name != null) {
            return name;
        }

        return "";
    }

    @Override
    public void setLocationName(String aLocationName) {
        setValueForStringProperty(PROPERTY_LOCATION_NAME, aLocationName);
    }

    @Override
    public void setLibraryInsertionDate(Date groupLibraryInsertionDate) {
        setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, groupLibraryInsertionDate);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        resetSearchFlag();
    }

    @Override
    public Date getLastModificationDate() {
        Date modificationDate = null;

        // Uses the items' manual insertion dates. The latest one wins, and an empty list or
        // all-null dates yield null.
        for (MediaItem item : getItems()) {
            Date newDate = item.getLibraryManualInsertionDate();
            if (modificationDate == null ||
                    (newDate != null && modificationDate.before(newDate))) {
                modificationDate = newDate;
            }
        }

        // Backs the date off by one millisecond so the result sorts just before the newest item.
        // setTime mutates the Date returned by the item, so that item's own date object is shifted
        // as well. For example, 1000 ms becomes 999 ms.
        if (modificationDate != null) {
            // Subtract one millisecond
            modificationDate.setTime(modificationDate.getTime() - 1);
        }

        return modificationDate;
    }

    @Override
    public String getAugmentedTitle() {
        String title = getTitle();
        Date  date   = getReleaseDate();

        java.text.DateFormat dateFormat = DateFormats.getInstance().getDateTime();
        // getReleaseDate can return null here when no dates exist at all, in which case the date
        // part is left out.
        String strDate = (date != null) ? dateFormat.format(date) : "";

        if (title == null || title.length() == 0) {
            title = strDate;
        }
        else if (date != null) {
            String mask = AppSession.getInstance().getResources().getString(R.string.mi_default_format_title);
            title = String.format(mask, title, strDate);
        }

        return title;
    }

    /**
     * Sets the start date property for this group.
     */
    public void setStartDate(Date date) {
        setValueForDateProperty(PROPERTY_START_DATE, date);
    }

    /**
     * The method gets the start date of the items contained in the media item group.
     */
    public Date getStartDate() {
        return getStartDate(true);
    }

    /**
     * @param useReleaseDate
     * true if used only the release date to find the correct start date
     * false we will ignore the release date and use the library insertion date
     */
    public Date getStartDate(boolean useReleaseDate) {
        Date date;
        // A stored group reads the persisted start date, even if it is null, and never falls back
        // to the items. An unsaved group computes the earliest item date.
        if (getObjectID() != 0) {
            date = getValueForDateProperty(PROPERTY_START_DATE);
        } else {
            date = getEdgeDateKeeper(useReleaseDate).getEarliestDate();
        }

        return date;
    }

    /**
     * Gets the end date of the items contained in the group.
     */
    public Date getEndDate() {
        return getEndDate(true);
    }

    /**
     * @param useReleaseDate
     * true if used only the release date to find the correct end date
     * false we will ignore the release date and use the library insertion date
     */
    public Date getEndDate(boolean useReleaseDate) {
        // For a stored group, the end date is the persisted release date. Unlike the start date,
        // it falls back to the computed latest date when that property is null.
        Date date = null;
        if (getObjectID() != 0) {
            date = getValueForDateProperty(PROPERTY_RELEASE_DATE);
        }

        if (date == null) {
            date = getEdgeDateKeeper(useReleaseDate).getLatestDate();
        }

        return date;
    }

    @Override
    public Object getValueForProperty(MediaProperty property) {
        Object value;

        if (PROPERTY_LIBRARY_INSERTION_DATE.equals(property)) {
            value = getLibraryInsertionDate();
        } else if (PROPERTY_LAST_MODIFICATION_DATE.equals(property)) {
            value = getLastModificationDate();
        } else if (PROPERTY_LOCATION_NAME.equals(property)) {
            value = getLocationName();
        } else {
            value = super.getValueForProperty(property);
        }

        return value;
    }

    @Override
    public double getShareDurationLimit() {
        double durationLimit = 0;
        for (MediaItem item : getItems()) {
            double newDurationLimit = item.getShareDurationLimit();
            // Zero means no limit. The result is the smallest non-zero limit among items, and
            // stays 0 when no item has a limit. For example, limits 0, 30 and 15 give 15.
            if (newDurationLimit != 0 && (durationLimit == 0 || newDurationLimit < durationLimit)) {
                durationLimit = newDurationLimit;
            }
        }
        return durationLimit;
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return new ParticipantSharedToEvent();
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return new ParticipantSharedFromEvent();
    }

    ////////////////////////// Public Properties ///////////////////////////

    public static ArrayList<MediaProperty> getAllPropertyKeys() {
        return SUPPORTED_MEDIA_GROUP_PROPERTIES;
    }

    /**
     * Gets the item contained by this group.
     * @return list of contained items, loaded on demand if needed.
     */
    public List<MediaItem> getItems() {
        return getItems(true);
    }

    public MediaItem getFirstItem() {
        MediaItem firstMediaItem = null;
        if (getItems().size() > 0) {
            firstMediaItem = getItems().get(0);
        }
        return firstMediaItem;
    }

    public MediaItem getLastItem() {
        MediaItem lastMediaItem = null;
        if (getItems().size() > 0) {
            lastMediaItem = getItems().get(getItems().size() - 1);
        }
        return lastMediaItem;
    }
    /**
     * Assigns the specified list as item list.
     * Note {@code this} object is now referencing the specified list.
     * Changes to the list will affect the group's item list.
     * @param items list of items.
     */
    void setItems(List<MediaItem> items) {
        mMediaItems = items;
    }

    /**
     * Assigns the specified list as child group list.
     * Note {@code this} object is now referencing the specified list.
     * Changes to the list will affect the group's child group list.
     * @param groups list of child groups
     */
    public void setGroups(List<MediaItemGroup> groups) {
        mChildGroups = groups;
        dumpCachedProperties();
    }

    /**
     * Gets the item contained by this group.
     * @param allowLoad whether the items of a stored group may be loaded from the library.
     * @return list of contained items, empty if the item list was not filled before and could not be loaded.
     */
    List<MediaItem> getItems(boolean allowLoad) {
        // Filling the list lazily: unsaved groups get a fresh empty list. A stored group asked with
        // allowLoad false returns an empty list without keeping it, so a later load can still
        // happen. A stored group with a positive item count asks the library to fill its items
        // from ready devices. A load failure is logged and leaves an empty list, which is then
        // cached, so no reload is tried later.
        if (mMediaItems == null) {
            if (getObjectID() == 0) {
                mMediaItems = new ArrayList<>(5);
            } else if (!allowLoad) {
                return new ArrayList<>(0);
            } else {
                // loading group items on-demand
                int itemCount = getValueForIntProperty(PROPERTY_ITEM_COUNT);
                if (itemCount > 0) {
                    try {
                        ArrayList<String> includedDeviceIds = DeviceManager.getInstance().getReadyDeviceIds(-1);
                        // fillGroupItems is expected to assign mMediaItems through setItems. If it
                        // does not, the empty list below is used.
                        MediaLibrary.getInstance().fillGroupItems(this, null, includedDeviceIds, null);
                    } catch (Exception e) {
                        RtLogger.errorWithThrowable("RP-MediaLibrary", "Delayed group loading failed", e);
                    }
                }

                if (mMediaItems == null) {
                    mMediaItems = new ArrayList<>(0);
                }
            }
        }

        return mMediaItems;
    }

    public boolean itemsInitialzed() {
        return mMediaItems != null;
    }

    public MediaEntity getChild(int index) {
        List<MediaItem> items = getItems();
        // Indexes run over items first, then child groups. An index at or past items plus groups,
        // or a negative one, throws from the list.
        if (index < items.size()) {
            return items.get(index);
        }
        return getGroups().get(index - items.size());
    }

    public MediaEntity getEntityAt(int index) {
        MediaEntity entity;

        int count = getItems().size();
        if (index < count) {
            entity = getItems().get(index);
        } else {
            entity = getGroups().get(index - count);
        }

        return entity;
    }

    public List<MediaEntity> getChildEntities() {
        List<MediaEntity> entities = new ArrayList<MediaEntity>(getItems().size() + getGroups().size());
        entities.addAll(getItems());
        entities.addAll(getGroups());
        return entities;
    }

    public List<MediaItemGroup> getGroups() {
        if (mChildGroups == null) {
            mChildGroups = new ArrayList<MediaItemGroup>(1);
        }
        return mChildGroups;
    }


    /**
     * Convenience method for adding a MediaItem to the list of media item.
     * @param mediaItem the media item to add
     */
    public void addMediaItem(MediaItem mediaItem) {
        getItems().add(mediaItem);
        dumpCachedProperties();
    }

    /**
     * Convenience method for adding MediaItems to the list of media item.
     * @param mediaItems the list of media items to add
     */
    public void addMediaItems(Collection<MediaItem> mediaItems) {
        getItems().addAll(mediaItems);
        dumpCachedProperties();
    }

    /**
     * Removes the specified media item from the list of media items that the media item group contains
     * @param mediaItem the media item to remove
     */
    public void removeMediaItem(MediaItem mediaItem) {
        if (mediaItem != null) {
            getItems().remove(mediaItem);
            dumpCachedProperties();
        }
    }

    /**
     * Convenience method for adding a MediaItemGroup to the list of child media items.
     * @param mediaItemGroup the media item group
     */
    public void addMediaItemGroup(MediaItemGroup mediaItemGroup) {
        getGroups().add(mediaItemGroup);
        dumpCachedProperties();
    }

    /**
     * Convenience method indicating whether the specified MediaItem is included in the group.
     * @return {@code true} if this media group includes the specified MediaItem.
     */
    public boolean containsMediaItem(MediaItem mediaItem) {
        boolean contains = false;
        if (mediaItem != null) {
            contains = getItems().contains(mediaItem);
        }

        return contains;
    }

    public RealTimesGroup getIntrinsicRealTimesGroup() {
        if (mRealTimesGroup == null) {
            if (canCreateIntrinsicRealTimesGroup()) {
                List<MediaItem> nestedItems = getNestedItemsForRealTimes();
                mRealTimesGroup = new RealTimesGroup(this, nestedItems);

                // Marks the intrinsic group with subtype 32, which overrides any subtype the
                // constructor may have set.
                mRealTimesGroup.setGroupSubtype(32);

                RtLogger.debug("RP-Application", "reading theme: " + mRealTimesGroup.getTheme());
            }
        }

        return mRealTimesGroup;
    }

    public boolean canCreateIntrinsicRealTimesGroup() {
        // An already built group always counts as creatable. Otherwise creation needs Jelly Bean
        // MR2 or later, a device type mask sharing a bit with 0x208, and at least one nested
        // non-real-times item.
        boolean canCreate = mRealTimesGroup != null;

        if (!canCreate && AppInfo.isJellyBeanMr2OrLater()) {
            int mediaTypeMask = getDeviceTypeMask();

            canCreate = (mediaTypeMask & 0x208) != 0;

            if (canCreate) {
                int itemCount = getNestedItemsForRealTimes().size();
                canCreate = itemCount > 0;
            }
        }

        return canCreate;
    }

    public int getGroupType() {
        return getValueForIntProperty(PROPERTY_GROUP_TYPE);
    }

    public void setGroupType(int type) {
        setValueForIntProperty(PROPERTY_GROUP_TYPE, type);
    }

    public int getGroupSubtype() {
        return getValueForIntProperty(PROPERTY_GROUP_SUBTYPE);
    }

    public void setGroupSubtype(int subtype) {
        setValueForIntProperty(PROPERTY_GROUP_SUBTYPE, subtype);
    }

    public boolean isAutoUploaded() {
        boolean isMake = false;
        // Requires every entry to carry flag 0x8. The loop stops at the first entry without it. A
        // virtual item qualifies when any of its sub-items has the flag. An empty group returns
        // false.
        for (MediaEntity item : getItems()) {
            // A virtual item counts as auto-uploaded when any of its items carries the flag (0x8)
            if (item instanceof VirtualMediaItem) {
                VirtualMediaItem itemEntity = (VirtualMediaItem)item;
                List<MediaItem> mediaItems = itemEntity.getItems();
                if (mediaItems != null) {
                    for (MediaItem subItem : mediaItems) {
                        if ((subItem.getFlags() & 8) != 0) {
                            isMake = true;
                            break;
                        }
                    }
                }
            } else {
                isMake = (item.getFlags() & 8) != 0;
            }
            if (!isMake) {
                break;
            }
        }
        return isMake;
    }

    public int getCount() {

        // Once items are loaded, the count is items plus child groups. Before that, it is the
        // stored item count, which avoids triggering a load.
        if (mMediaItems != null) {
            return mMediaItems.size() + (mChildGroups == null ? 0 : mChildGroups.size());
        } else {
            return getValueForIntProperty(PROPERTY_ITEM_COUNT);
        }
    }

    public int getVideoCount() {
        int count = 0;
        for (MediaItem item : getItems()) {
            // Media type 65536 is counted as a photo, and every other type counts toward the video
            // count, so the two counts always add up to the item count.
            if (item.getMediaType() != 65536) {
                count++;
            }
        }
        return count;
    }

    public int getPhotoCount() {
        int count = 0;
        for (MediaItem item : getItems()) {
            if (item.getMediaType() == 65536) {
                count++;
            }
        }
        return count;
    }

    public Date getLastPlayedDate() {
        Date lastPlayedDate = null;

        for (MediaItem item : getItems()) {
            Date itemLastPlayedDate = item.getLastPlayedDate();
            if (lastPlayedDate == null ||
                    (itemLastPlayedDate != null && lastPlayedDate.before(itemLastPlayedDate))) {
                lastPlayedDate = itemLastPlayedDate;
            }
        }

        return lastPlayedDate;
    }

    public Date getLibraryAutoInsertionDate() {
        Date lastAutoInsertionDate = null;

        for (MediaItem item : getItems()) {
            Date itemAutoAddDate = item.getLibraryAutoInsertionDate();

            if (lastAutoInsertionDate == null ||
                    (itemAutoAddDate != null && lastAutoInsertionDate.before(itemAutoAddDate))) {
                lastAutoInsertionDate = itemAutoAddDate;
            }
        }

        return lastAutoInsertionDate;
    }

    public Date getLibraryManualInsertionDate() {
        Date lastManualInsertionDate = null;

        for (MediaItem item : getItems()) {
            Date itemManualAddDate = item.getLibraryManualInsertionDate();

            if (lastManualInsertionDate == null ||
                    (itemManualAddDate != null && lastManualInsertionDate.before(itemManualAddDate))) {
                lastManualInsertionDate = itemManualAddDate;
            }
        }

        return lastManualInsertionDate;
    }

    public boolean isMediaItemInLocations(MediaItem mediaItem, double proximity) {
        initializeLocations();
        return mLocations.matchesItem(mediaItem, proximity);
    }

    public boolean isMediaItemInLocationNames(MediaItem mediaItem) {
        initializeLocations();
        return mLocations.containsName(mediaItem.getLocationName());
    }

    public List<String> getParentGroupPersistentIDs() {
        if (mParentGroupIds == null) {
            mParentGroupIds = new ArrayList<String>();
        }
        return mParentGroupIds;
    }

    public void setParentGroupPersistentIDs(List<String> parentIDs) {
        // A null argument is replaced by an empty list, so getParentGroupPersistentIDs never
        // returns null. A non-null list is adopted by reference, not copied.
        if (parentIDs == null) {
            mParentGroupIds = new ArrayList<String>();
        } else {
            mParentGroupIds = parentIDs;
        }
    }

    public Locations getLocations() {
        initializeLocations();
        return mLocations;
    }

    public void refreshLocations() {
        initializeLocations(true);
    }

    public boolean hasLocationPlaceNames() {
        initializeLocations();
        return mLocations.hasLocationName();
    }

    public boolean hasGeoLocation() {
        initializeLocations();
        return mLocations.hasLocations();
    }

    public int getLocationsCount() {
        initializeLocations();
        return mLocations.getLocationCount();
    }

    public void initializeLocations() {
        initializeLocations(false);
    }

    private void initializeLocations(boolean force) {
        // Built once from the items present at first use. Items added later through addMediaItem
        // are not reflected until refreshLocations is called, or until addItemToLocation is used.
        if (force || mLocations == null) {
            mLocations = new Locations();
            for (MediaItem item : getItems()) {
                mLocations.addItem(item);
            }
        }
    }

    public static String locationRangeStringForMediaItemGroup(MediaItemGroup group) {
        return MediaGroupTitles.groupTitle(group, HomeLocationResolver.getInstance().getHomeLocation(),
                AppSession.getInstance().getApplicationContext());
    }

    public static String dateRangeStringForMediaItemGroup(MediaItemGroup group, boolean showYear) {
        return MediaGroupTitles.dateRangeTitle(group, false, showYear,
                AppSession.getInstance().getApplicationContext());
    }

    public int getMediaTypes() {
        int mediaTypes = 0;
        for (MediaItem item : getItems()) {
            mediaTypes |= item.getMediaType();
        }

        return mediaTypes;
    }

    /**
     * Despite the name, this uses the last item's release date, or its insertion date when that is
     * missing. It returns 0 for an empty group or when no date exists.
     */
    public static long getGroupStartDateNumber(MediaItemGroup group) {
        Date date = null;
        MediaItem lastItem = group.getLastItem();
        if (lastItem != null) {
            date = lastItem.getReleaseDate();
            if (date == null) {
                date = lastItem.getLibraryInsertionDate();
            }
        }

        return date != null ? date.getTime() : 0;
    }

    /**
     * The arguments are ignored. The id depends only on the start date number, so two groups with
     * the same last-item date get the same id, and empty groups all get "?date=0".
     */
    public String generateGroupPid(final Object... args) {
        StringBuilder sb = new StringBuilder();

        // example: grp://real/?date=134352345
        sb.append(SCHEME_GROUP);
        sb.append("real/");
        sb.append("?date=");
        sb.append(getGroupStartDateNumber(this));

        return sb.toString();
    }

    /**
     * Collects non-real-times items from this group and, recursively, from every child group.
     * Items present in several groups are added more than once.
     */
    public List<MediaItem> getNestedItemsForRealTimes() {
        List<MediaItem> imageItems = new ArrayList<>();

        List<MediaItem> groupItems = getItems();
        for (MediaItem item : groupItems) {
            if (!item.isRealTimesVideo()) {
                imageItems.add(item);
            }
        }

        List<MediaItemGroup> nestedGroups = getGroups();
        for (MediaItemGroup group : nestedGroups) {
            imageItems.addAll(group.getNestedItemsForRealTimes());
        }

        return imageItems;
    }

    @Override
    public boolean mediaEntityContainedItemEqual(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof MediaItemGroup)) {
            return false;
        }

        boolean res = true;
        MediaItemGroup other = (MediaItemGroup)o;

        // Items
        List<MediaItem> myItems = getItems(false);
        List<MediaItem> oItems = other.getItems(false);
        res = comareTwoArrays(myItems, oItems);

        // Parent Groups
        if (res) {
            List<String> myParentGroups = getParentGroupPersistentIDs();
            List<String> oParentGroups = other.getParentGroupPersistentIDs();
            res = comareTwoArrays(myParentGroups, oParentGroups);

        }

        // Shared From
        if (res) {
            List<ShareParticipant> mySharedFrom = getSharedFromParticipants();
            List<ShareParticipant> oSharedFrom = other.getSharedFromParticipants();
            res = comareTwoArrays(mySharedFrom, oSharedFrom);
        }

        // shared To
        if (res) {
            List<ShareParticipant> mySharedTo = getSharedToParticipants();
            List<ShareParticipant> oSharedTo = other.getSharedToParticipants();
            res = comareTwoArrays(mySharedTo, oSharedTo);
        }

        return res;
    }

    public URL getArtworkURL() {
        return getValueForURLProperty(PROPERTY_ARTWORK_URL);
    }

    public void setArtworkURL(URL artworkURL) {
        setValueForURLProperty(PROPERTY_ARTWORK_URL, artworkURL);
    }
}
