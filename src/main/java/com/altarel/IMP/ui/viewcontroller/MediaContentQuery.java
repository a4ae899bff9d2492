package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryFetchListener;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.RtLogger;

import app.curation.TransferManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs one or more media library queries described by a MediaContentQueryDescriptor and
 * reports the combined result to a listener.
 */
public class MediaContentQuery implements MediaLibraryFetchListener<MediaEntity2>
    {
    /**
     * Receives the begin and end notifications of a media content query.
     */
    public interface MediaContentQueryListener
        {
        abstract void mediaContentQueryWillBegin(MediaContentQuery query);

        abstract void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception exception);
        }

    // private data members
    private MediaContentQueryDescriptor descriptor;
    private TableView.ScrollPosition scrollPosition;
    private List<MediaEntity> presetEntities;
    private MediaContentQueryListener listener;
    private Handler handler;

    private List<MediaQuery> pendingQueries;
    private MediaLibrary.Operation pendingRequest;
    private MediaContentQueryDescriptor pendingDescriptor;
    private List<MediaEntity> results;
    private List<ShareEvent> shareEvents;
    private Comparator<MediaEntity> comparator;
    private boolean aborted;
    private boolean active;
    private MediaContentQueryDescriptor activeDescriptor;

    /**
     * Constructs media content query from a list of entities. The entities list is expected to be already
     * sorted according to the given descriptor.
     * @param entities The entities to be used as query results.
     */
    public MediaContentQuery(List<MediaEntity> entities) {
        this.presetEntities = entities;
        pendingQueries = new ArrayList<MediaQuery>();
    }

    public MediaContentQuery() {
        this(null);
    }

    public MediaContentQueryDescriptor getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(MediaContentQueryDescriptor descriptor)
    {
        // getClass() throws NullPointerException on a null descriptor, so a null is rejected
        // before the field is assigned and start() never sees one.
        descriptor.getClass();
        this.descriptor = descriptor;
    }

    /**
     * @param listener
     * @param handler the handler on which the listener is notified; a new one is created when null
     */
    public void setListener(MediaContentQueryListener listener, Handler handler) {
        this.listener = listener;
        if (listener != null) {
            // A Handler built with no arguments binds to the Looper of the calling thread, so a
            // null handler only works when setListener is called on a thread that has a Looper.
            this.handler = handler != null ? handler : new Handler();
        } else {
            this.handler = null;
        }
    }

    public TableView.ScrollPosition getScrollPosition()
    {
        return this.scrollPosition;
    }

    public void setScrollPosition(TableView.ScrollPosition scrollPosition)
    {
        this.scrollPosition = scrollPosition;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Starts the query.
     */
    public void start()
    {
        RtLogger.debug("RP-MediaLibrary", "query --  query start, preparing querie(s)");

        ArrayList<String> deviceIds = getDeviceNames();
        boolean queryStarted = false;
        ArrayList<MediaQuery> queries = new ArrayList<MediaQuery>(2);
        Comparator<MediaEntity> comparator = null;
        MediaSortOption sortOption;
        
        // The begin notification is posted before the preset check, so the listener always gets
        // mediaContentQueryWillBegin before mediaContentQueryDidEnd, even for preset entities.
        notifyWillBegin();

        // a preset list of entities is reported directly, without querying the media library
        if(this.presetEntities != null) {
            // Preset entities skip narrowing and the media library entirely. activeDescriptor is
            // left as it was, and the entities are passed on unsorted and unfiltered.
            notifyQueryEnd(this.presetEntities, null, this.descriptor, null);
            return;
        }

        // perform any narrowing of the descriptor state
        activeDescriptor = this.descriptor.narrowedCopy();

        // With no supported device nothing is queried. queryStarted stays false and the listener
        // receives an end notification with null entities.
        if (deviceIds.size() > 0) {
            // convert flags to booleans for convenience in the code below
            boolean hasGroup = (activeDescriptor.getMediaTypes() & 6) != 0;
            boolean hasItem = (activeDescriptor.getMediaTypes() & 1) != 0;
            boolean hasStickeredPhoto = (activeDescriptor.getMediaTypes() & 0x18) != 0;
           // A nonzero max count adds a share event query. Its value also picks the query type in
           // createShareEventQuery, and onQueryComplete uses it to decide whether shared ids
           // restrict the later queries.
           boolean hasShares = activeDescriptor.getMaxCount() != 0;
            int pageSize = this.descriptor.getRowLimit();

            // get the sort option
            sortOption = activeDescriptor.getSortDescriptor();

            // calculate how many subqueries the request decomposes into
            int queriesRequired = 0;

            if (hasGroup) {
                queriesRequired += 1;
            }

            if (hasItem) {
                queriesRequired += 1;
            }

            if (hasStickeredPhoto) {
                queriesRequired += 1;
            }

            if (hasShares) {
                queriesRequired += 1;
            }

            // if there are at least two queries required, and the sort option is
            // not the don't care option, we have to sort the entities in memory
            // when the results are combined. To do this we create a comparator that is
            // used to compare two MediaEntity objects
            if ((queriesRequired > 1) && (sortOption != null) && (sortOption.getSortType() != 2)) {
                comparator = new MediaContentComparator(sortOption);
                if (!sortOption.isAscending()) {
                    comparator = Collections.reverseOrder(comparator);
                }
                // set sort option to null so that the created queries will not perform sorting
                sortOption = null;
            } else {
                comparator = null;
            }

            // first query: share events
            if (hasShares) {
                MediaQuery query = createShareEventQuery(sortOption);
                if (query != null) {
                    queries.add(query);
                }
            }

            // second query: groups
            if (hasGroup) {
                MediaQuery query = createMediaGroupQuery(deviceIds, sortOption, pageSize);
                if (query != null) {
                    queries.add(query);
                }
            }

            // third query: get media items
            if (hasItem) {
                MediaQuery query = createMediaItemQuery(deviceIds, sortOption);
                if (query != null) {
                    queries.add(query);
                }
            }

            // fourth query: stickered photos
            if (hasStickeredPhoto) {
                MediaQuery query = createEntityQuery(deviceIds, sortOption, pageSize);
                if (query != null) {
                    queries.add(query);
                }
            }

            // if we have one or more queries in the array, we can begin
            if (queries.size() > 0) {
                // Only the first query runs here; onQueryComplete chains the rest one at a time.
                beginQueries(queries, comparator);
                queryStarted = true;
            }
        }

        // Let clients know that query has finished
        if (!queryStarted) {
            notifyQueryEnd(null, null, descriptor, null);
        }
    }

    /**
     * Aborts the running media library request, if any.
     */
    public void cancel()
    {
        // This uses the same lock as the completion callback. The aborted flag makes the next
        // completion report an AbortedException instead of results.
        synchronized (this.pendingQueries) {
            if (this.pendingRequest != null) {
                this.aborted = true;

                // cancel the query
                this.pendingRequest.abort();
                this.pendingRequest = null;
            }
        }
    }

    /**
     * @param query
     * @param descriptor
     * @param groupPredicate
     */
    private void applyDescriptorFlags(MediaQuery query, MediaContentQueryDescriptor descriptor, int groupPredicate) {
        int flagsExtra = descriptor.getFlagsExtra();

        if (flagsExtra != 0) {
            // A flags-extra value of 2 selects operator 8; any other nonzero value selects
            // operator 10. Zero adds no predicate at all.
            boolean descriptorFlagsExtraClear = flagsExtra == 2;

            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256),
                                                          MediaEntity.PROPERTY_FLAGS,
                                                          descriptorFlagsExtraClear ? 8 : 10),
                                                          groupPredicate);

        }
    }

    /**
     * Create and setup a query for shared content.
     * @param sortOption
     * @return
     */
    private MediaQuery createShareEventQuery(MediaSortOption  sortOption) {
        SortDescriptor alternateSortDescriptor = null;
        SortDescriptor sortDescriptor = null;
        if (sortOption != null) {
            alternateSortDescriptor = sortOption.createAlternateDescriptor();
        }
        if (sortOption != null) {
            sortDescriptor = sortOption.createDescriptor();
        }
        // A max count of 2 selects query type 5; any other nonzero value selects type 4.
        // onQueryComplete treats both types as share event results.
        int queryType =  this.activeDescriptor.getMaxCount() == 2 ? 5 : 4;
        // construct the query object
        MediaQuery shareQuery = new MediaQuery(queryType);
        shareQuery.setLimit(4, 0);
        shareQuery.setLimit(5, 0);
        shareQuery.setLimit(7, 0);
        shareQuery.setLimit(6, 0);
        shareQuery.setLimit(9, Integer.MAX_VALUE);

        shareQuery.setSortDescriptor(alternateSortDescriptor, 0);
        shareQuery.setSortDescriptor(sortDescriptor, 1);
        // Share date descending is always the primary order, whatever sort option was passed in.
        shareQuery.setPrimarySortDescriptor(new SortDescriptor(ShareEvent.SHARE_DATE, false));
        shareQuery.setSorted(false);

        // Add filtering predicates.
        Set<MediaPropertyPredicate> filters = this.activeDescriptor.getContentFlags();
        for (MediaPropertyPredicate predicate : filters) {
            // Content flag predicates are attached under the query type as their group argument.
            shareQuery.addPredicate(predicate, queryType);
        }

        return shareQuery;
    }

    /**
     * @param deviceIds
     * @param sortOption
     * @param pageSize the group subtype to match, or -1 for any
     * @return
     */
    protected MediaQuery createEntityQuery(ArrayList<String> deviceIds, MediaSortOption sortOption, int pageSize)  {
        // prepare query to fetch user content
        SortDescriptor descriptor1 = null;
        SortDescriptor descriptor2 = null;

        if (sortOption != null) {
            descriptor1 = sortOption.createAlternateDescriptor();
        }

        if (sortOption != null) {
            descriptor2 = sortOption.createDescriptor();
        }

        boolean deleted = activeDescriptor.getIncludesDeleted();
        MediaEntity parent = this.activeDescriptor.getGroup();

        MediaQuery query;

        // set up the store name primary filter
        if (parent != null) {
            ArrayList<String> persistentIds = new ArrayList<String>(1);
            persistentIds.add(parent.getPersistentID());
            query = MediaQuery.forPersistentAndDeviceIds(persistentIds, deviceIds, descriptor2);
        } else {
            query = MediaQuery.forDeviceIds(deviceIds, descriptor2);
            // For max count 1 or 2 without a parent, the parent-group predicate is dropped only
            // when its value is null.
            if ((this.activeDescriptor.getMaxCount() == 2 ||
                    this.activeDescriptor.getMaxCount() == 1)) {
                // Remove an empty MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS predicate
                MediaPropertyPredicate p = query.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
                if (p.getValue() == null) {
                    query.removePredicate(p);
                }
            }
        }

        // apply the odf to the query
        query.addPredicate(createVisibilityFilter(this.activeDescriptor.getIncludesAlbums()));

        // create predicate for media entity type
        int propertyFlags = this.activeDescriptor.getMediaTypes();
        int groupTypePredicateValue = 0;
        // Only bits 8 and 0x10 of the media types reach the group type predicate. For example,
        // media types 0x19 give a predicate value of 0x18.
        if ((propertyFlags & 8) != 0) {
                groupTypePredicateValue |= 8;
        }
        if ((propertyFlags & 0x10) != 0) {
                groupTypePredicateValue |= 0x10;
        }
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupTypePredicateValue),
                                                      MediaItemGroup.PROPERTY_GROUP_TYPE,
                                                      8),
                                                      1);

        // Add group sub-type predicate if the subtype is specified
        if (pageSize != -1) {
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(pageSize),
                                                              MediaItemGroup.PROPERTY_GROUP_SUBTYPE,
                                                              8));
        }

        // set query limits appropriately
        query.setLimit(7, 0);
        query.setLimit(6, 0);

        // When deleted entities are included, limit 7 set just above is overwritten from 0 to 5.
        if (deleted) {
            query.setLimit(4, Integer.MAX_VALUE);

            query.setLimit(7, 5);

            query.setSorted(true);
        } else {
            query.setLimit(5, 0);

            query.setSorted(false);
        }
        // set the filter for card name, if applicable
        String cardOwner = AppConfig.getSubscriberId();

        // The owner predicate is added only when a subscriber id is configured.
        if (cardOwner != null) {
            query.addPredicate(new MediaPropertyPredicate(cardOwner,
                                                          MediaEntity.PROPERTY_OWNERID,
                                                          1));
        }

        query.setSortDescriptor(descriptor1, 0);

        attachTransfers(query);

        // The sorted flag is set again here from the cloud setting, after the value chosen in the
        // deleted branch.
        query.setSorted(this.activeDescriptor.getIncludesCloud());

        if (this.activeDescriptor.getExcludesVirtual()) query.setDistinct(Boolean.TRUE);

        query.setProperties(this.activeDescriptor.getProperties());

        return query;
    }

    /**
     * @param deviceIds
     * @param sortOption
     */
    protected MediaQuery createMediaItemQuery(ArrayList<String> deviceIds, MediaSortOption sortOption)  {
        // prepare query to fetch user content
        SortDescriptor sortDescriptor = null;
        if (sortOption != null) {

            sortDescriptor = sortOption.createAlternateDescriptor();
        }

        boolean hidden = activeDescriptor.getIncludesHidden();
        String filterString = activeDescriptor.getSearchText();
        boolean sharing = activeDescriptor.getIncludesSharing();
        String storageIndex = this.activeDescriptor.getSortKeyPath();
        MediaQuery query;
        // set up the store name primary filter
        if (filterString != null && filterString.length() > 0) {

            ArrayList<String> ids = new ArrayList<String>(1);
            ids.add(filterString);
            query = MediaQuery.forItems(ids, deviceIds, sortDescriptor);

        } else {
            query = MediaQuery.forTypeAndIds(this.activeDescriptor.getMediaTypeMask(), deviceIds, this.activeDescriptor.getOffset(), sortDescriptor);

            int groupingMode = this.activeDescriptor.getGroupingMode();

            // A grouping mode of 0 adds no storage type predicate.
            if (groupingMode != 0) {
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupingMode), MediaItem.storageType, 8));
            }
        }

        if (storageIndex != null) {
            query.addPredicate(new MediaPropertyPredicate(storageIndex, MediaItem.storageType, 1));
        }

        // apply the odf to the query
        query.addPredicate(createVisibilityFilter(this.activeDescriptor.getIncludesAlbums()));

        // apply flags to query.
        if (sharing) {
            query.addPredicate(createFlagFilter());
        }

        // Group argument 0 is passed for the extra flags predicate here, and also in the group
        // query.
        applyDescriptorFlags(query, this.activeDescriptor, 0);

        // The share state predicate is added whenever hidden content is included. Unlike the group
        // query, there is no loose-entity exception.
        if (hidden) {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1),
                                                          MediaEntity.PROPERTY_SHARE_STATE,
                                                          9));
        }

        attachTransfers(query);

        query.setSorted(this.activeDescriptor.getIncludesCloud());

        if (this.activeDescriptor.getExcludesVirtual()) query.setDistinct(Boolean.TRUE);

        query.setProperties(this.activeDescriptor.getProperties());

        return query;
    }

    private MediaPropertyPredicate createFlagFilter() {
        return new MediaPropertyPredicate(256, MediaItem.storageType, 10);
    }

    /**
     * @param includeAlbums
     * @return
     */
    private MediaPropertyPredicate createVisibilityFilter(boolean includeAlbums) {
        return new MediaPropertyPredicate(524288,
                                          MediaEntity.PROPERTY_FLAGS,
                                          includeAlbums ? 8 : 10);
    }

    /**
     * Attach transfers if necessary
     * @param query
     */
    private void attachTransfers(MediaQuery query) {
        // Transfers are attached only when local content is included, and only for devices that
        // are ready for the descriptor's property flags.
        if (this.activeDescriptor.getIncludesLocal()) {
            ArrayList<Device> devices = DeviceManager.getInstance().getReadyDevices(this.activeDescriptor.getDeviceTypeMask());
            List<Transfer> transferList = TransferManager.getInstance().transfersForDevices(devices);
            // With no transfers the query's items and distinct flag are left untouched.
            if (transferList.size() > 0) {
                List<MediaEntity2> items = new ArrayList<MediaEntity2>();
                for (Transfer transfer : transferList) {
                    MediaItem item = transfer.getSourceItem();
                    if (item != null) {
                        List<String> groupIds = transfer.getGroupIds();
                        if (groupIds != null) {
                            // The group ids are copied into a new list before being set as the
                            // item's tag list.
                            ArrayList<String> tagList = new ArrayList<String>(groupIds.size());
                            for (String tag : groupIds) {
                                tagList.add(tag);
                            }
                            item.setTagList(tagList);
                        }
                        items.add(item);
                    }
                }
                query.setItems(items);
                query.setDistinct(Boolean.TRUE);
            }
        }
    }

    /**
     * @param entities
     * @param descriptor
     */
    private void removeCuratedStories(List<MediaEntity> entities, MediaContentQueryDescriptor descriptor) {
        boolean videoStoriesOnly = (descriptor.getMediaTypes() & 8) != 0;
        boolean activeAlbum = descriptor.getGroup() != null;
        // Curated video stories are removed only when bit 8 of the media types is set and the
        // descriptor is not active. The list is changed in place through the iterator.
        if (videoStoriesOnly && !activeAlbum) {
            Iterator<MediaEntity> it = entities.iterator();
            while (it.hasNext()) {
                MediaEntity entity = it.next();
                if (entity.isVideoStory() && entity.isCuratedVideoStory()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * @param deviceIds
     * @param sortOption
     * @param pageSize the group subtype to match, or -1 for any
     * @return
     */
    protected MediaQuery createMediaGroupQuery(ArrayList<String> deviceIds, MediaSortOption sortOption, int pageSize)  {
        // prepare query to fetch user content
        SortDescriptor descriptor1 = null;
        SortDescriptor descriptor2 = null;
        if (sortOption != null) {
            descriptor1 = sortOption.createAlternateDescriptor();
        }
        if (sortOption != null) {
            descriptor2 = sortOption.createDescriptor();
        }

        boolean hidden = this.activeDescriptor.getIncludesHidden();
        boolean deleted = this.activeDescriptor.getIncludesDeleted();
        boolean filterText = (this.activeDescriptor.getGroup() != null);
        // Loose entities means a parent group is set and deleted entities are included. In that
        // case the hidden share state predicate below is skipped.
        boolean looseEntities = filterText && deleted;
        boolean sharing = this.activeDescriptor.getIncludesSharing();
        MediaEntity parent = this.activeDescriptor.getGroup();

        MediaQuery query;

        // set up the store
        if (parent != null) {

            ArrayList<String> persistentIds = new ArrayList<String>(1);
            persistentIds.add(parent.getPersistentID());
            query = MediaQuery.forPersistentAndDeviceIds(persistentIds, deviceIds, descriptor2);
        } else {
            query = MediaQuery.forDeviceIds(deviceIds, descriptor2);
            if ((this.activeDescriptor.getMaxCount() == 2 ||
                    this.activeDescriptor.getMaxCount() == 1)) {
                // Remove an empty MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS predicate
                MediaPropertyPredicate p = query.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
                if (p.getValue() == null) {
                    query.removePredicate(p);
                }
            }
        }

        // apply the odf to the query
        query.addPredicate(createVisibilityFilter(this.activeDescriptor.getIncludesAlbums()));

        // apply sharing to query.
        if (sharing) {
            query.addPredicate(createFlagFilter(), 0);
        }

        applyDescriptorFlags(query, this.activeDescriptor, 0);

        // create predicate for media entity type
        int mediaEntityType = this.activeDescriptor.getMediaTypes() & 6;
        int propertyFlags = 0;
        if ((mediaEntityType & 2) != 0) {
            propertyFlags |= 2;
        }

        if ((mediaEntityType & 4) != 0) {
            propertyFlags |= 4;
        }

        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(propertyFlags),
                                                      MediaItemGroup.PROPERTY_GROUP_TYPE,
                                                      8),
                                                      1);

        // Add group sub-type predicate if the subtype is specified
        if (pageSize != -1) {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(pageSize),
                                                          MediaItemGroup.PROPERTY_GROUP_SUBTYPE,
                                                          8));
        }

        int mediaType = this.activeDescriptor.getMediaTypeMask();

        // A media type mask of 0 adds no media type predicate.
        if (mediaType != 0) {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaType), MediaItem.mediaType, 8), 0);
        }

        // set query limits appropriately
        query.setLimit(7, 0);
        query.setLimit(6, 0);

        if (deleted) {
            query.setLimit(4, Integer.MAX_VALUE);

            query.setLimit(7, 5);

            query.setSorted(true);
        } else {
            query.setLimit(5, 0);

            query.setSorted(false);
        }

        if (!looseEntities && hidden) {
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1),
                                                          MediaEntity.PROPERTY_SHARE_STATE,
                                                          9));
        }

        // set the filter for card name, if applicable
        String cardOwner = AppConfig.getSubscriberId();

        if (cardOwner != null) {
            query.addPredicate(new MediaPropertyPredicate(cardOwner,
                                                          MediaEntity.PROPERTY_OWNERID,
                                                          1));
        }

        query.setSortDescriptor(descriptor1, 0);

        attachTransfers(query);

        query.setSorted(this.activeDescriptor.getIncludesCloud());

        if (this.activeDescriptor.getExcludesVirtual()) query.setDistinct(Boolean.TRUE);

        query.setProperties(this.activeDescriptor.getProperties());

        return query;
    }

    /**
     * @return the keys of the ready devices the query covers
     */
    private ArrayList<String> getDeviceNames() {
        ArrayList<String> deviceIds = new ArrayList<String>();
        // A specific device is used alone, and only if it is supported. Otherwise every device
        // matching the property flags is checked.
        Device specificDevice = this.descriptor.getDevice();
        if (specificDevice != null) {
            if (isSupportedDevice(specificDevice)) {
                deviceIds.add(specificDevice.getKey());
            }
        } else {
            ArrayList<Device> devices = DeviceManager.getInstance().getDevicesByFlags(this.descriptor.getDeviceTypeMask());

            // add all relevant deviceIds to the search
            for(Device device : devices) {
                if (isSupportedDevice(device)) {
                    deviceIds.add(device.getKey());
                }
            }
        }
        return deviceIds;
    }

    private void notifyWillBegin() {
        // let the listener know that the query is about to begin
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public void run()   {
                    try {
                        MediaContentQuery.this.listener.mediaContentQueryWillBegin(MediaContentQuery.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * @param device
     * @return
     */
    private boolean isSupportedDevice(Device device) {
        // Only devices whose state is 3 count as supported.
        return device.getState() == 3;
    }

    /**
     * @param queries
     * @param sortComparator
     */
    protected final void beginQueries(List<MediaQuery> queries, Comparator<MediaEntity> sortComparator) {
        // The lock guards the pending list, results, comparator and aborted flag against the
        // completion callback.
        synchronized (this.pendingQueries) {
            this.aborted = false;
            // reset the array of pending queries before starting a new set of queries
            this.pendingQueries.clear();
            this.pendingQueries.addAll(queries);
            // initialize the result array
            this.results = new ArrayList<MediaEntity>();

            this.shareEvents = new ArrayList<ShareEvent>();

            // save the comparator for use when the query returns
            this.comparator = sortComparator;

            // Results are processed with a copy of the active descriptor, so later changes to the
            // descriptor do not alter a query that is already running.
            this.pendingDescriptor = new MediaContentQueryDescriptor(this.activeDescriptor);

            if (this.pendingQueries.size() > 0) {
                runQuery(this.pendingQueries.get(0));
            }
        }
    }

    /**
     * @param query
     */
    private void runQuery(MediaQuery query) {

        synchronized (this.pendingQueries) {
            MediaLibrary library = MediaLibrary.getInstance();
            // start the query
            this.pendingRequest = library.createOperation();
            // This runs asynchronously and reports back to onQueryComplete. The operation is
            // stored first so cancel() can abort it.
            library.executeQueryAsync(query, 3, this.pendingRequest, this);
        }
    }

    /**
     * Using execution flow established at the beginning of the query, process the resulting entity array.
     * @param library
     * @param query
     * @param queryResults
     * @param error
     */
    @Override
    public final void onQueryComplete(MediaLibrary library, MediaQuery query, List<MediaEntity2> queryResults, Exception error) {
        synchronized (this.pendingQueries) {

            MediaContentQueryDescriptor descriptor = this.pendingDescriptor;
            // convert flags to booleans for convenience in the code below
            int mediaTypes = descriptor.getMediaTypes();
            boolean fetchSharing = descriptor.getMaxCount() != 0;

            // no longer have a pending request
            this.pendingRequest = null;

            // After cancel(), results that still arrive are turned into an error and discarded
            // below.
            if (this.aborted) {
                error = new AbortedException();
            }

            // this query has already been removed from the pending list
            if (this.pendingQueries.indexOf(query) == -1) {
                return;
            }

            // Share query results go to shareEvents; all other queries add to results. Entities of
            // any other class are dropped.
            if (queryResults != null) {
                switch (query.getType()) {
                case 4:
                case 5:
                    // get share events for share event queries
                    for (MediaEntity2 e : queryResults) {
                        if (e instanceof ShareEvent) {
                            this.shareEvents.add((ShareEvent) e);
                        }
                    }
                    break;
                default:
                    // Strongly cast return results for other queries
                    for (MediaEntity2 e : queryResults) {
                        if (e instanceof MediaEntity) {
                            this.results.add((MediaEntity) e);
                        }
                    }
                    break;
                }
            }

            // On error the remaining queries are dropped and entities stay null, so the listener
            // gets an empty result together with the error.
            if (error != null) {
                // On errors, clear all remaining queries and results and advance to the "finished" state
                pendingQueries.clear();
                this.results.clear();
                this.shareEvents.clear();
            }

            List<MediaEntity> entities = null;
            List<Section> sectionList = null;
            if (error == null) {
                // remove the completed query before proceeding
                pendingQueries.remove(query);

                // run the next pending query; queries that match no shared ids are skipped
                while (!pendingQueries.isEmpty()) {
                    MediaQuery nextQuery = pendingQueries.get(0);
                    if (!fetchSharing || addSharedIds(nextQuery, this.shareEvents)) {
                        // Fire the next query and exit this method
                        runQuery(nextQuery);
                        return;
                    }
                    pendingQueries.remove(nextQuery);
                }

                // we've run out of queries to run, so process the results into one set

                // start with all entities returned by the query
                entities = this.results;

                // attach the share information when share events were fetched
                if (fetchSharing) {
                    entities = transformSocialInfo(entities, shareEvents);
                }

                // Groups are expanded into their contents only when groups were requested, a
                // parent group is set, and deleted entities are included.
                if (((mediaTypes & 6) != 0) && (descriptor.getGroup() != null) && descriptor.getIncludesDeleted()) {
                    // replace the groups by their contents
                    entities = expandGroups(entities, descriptor.getIncludesEmpty());
                }

                // Curated stories are removed and groups expanded before the sort, so the
                // comparator also orders the expanded children.
                removeCuratedStories(entities, descriptor);
                // sort if necessary
                if (this.comparator != null) {
                    Collections.sort(entities, this.comparator);
                }

                // The list returned by the filter hook is used from here on, so an override may
                // change the given list in place or return a new one.
                entities = filterEntities(entities, descriptor);

                if (descriptor.getSortDescriptor() != null) {
                    sectionList = SectionsGenerator.sectionEntities(descriptor.getSortDescriptor(), entities, AppSession.getInstance().getApplicationContext());
                }

            }

            // clean up
            this.results = null;
            // The descriptor is taken in a local first, so the end notification still has it after
            // this field is cleared.
            this.pendingDescriptor = null;
            this.aborted = false;

            RtLogger.debug("RP-MediaLibrary", "query --  query end, before UI notification");

            notifyQueryEnd(entities, sectionList, descriptor, error);
        }
    }

    /**
     * @param entities
     * @param sectionList
     * @param descriptor
     * @param error
     */
    private void notifyQueryEnd(final List<MediaEntity> entities, final List<Section> sectionList, final MediaContentQueryDescriptor descriptor, final Exception error) {
        // let the listener know that the query has ended
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public void run()   {
                    MediaContentQueryResult result = null;
                    // With null entities, for example after an error or when nothing started, the
                    // result is built with null entities.
                    if (entities != null) {
                        try {

                            // Check to see if we have any devices for the requested flags
                            ArrayList<Device> devices;
                            // The ascending flag picks the lookup: all devices matching the flags,
                            // or only the ready ones. With no device found, or if the lookup
                            // throws, the entities are reported as null.
                            if(descriptor.getAscending()) {
                                devices = DeviceManager.getInstance().getDevicesByFlags(descriptor.getDeviceTypeMask());
                            } else {
                                devices = DeviceManager.getInstance().getReadyDevices(descriptor.getDeviceTypeMask());
                            }

                            if(devices.size() > 0) {
                                result = new MediaContentQueryResult(entities, sectionList);
                            }

                        } catch (Exception exception) {
                            // report an empty result instead
                            result = null;
                        }
                    }

                    if (result == null) {
                        result = new MediaContentQueryResult(null, sectionList);
                    }

                    // Exceptions thrown by the listener are logged so they do not escape the
                    // handler's thread.
                    try {
                        MediaContentQuery.this.listener.mediaContentQueryDidEnd(MediaContentQuery.this, result, error);
                    } catch(Exception e) {
                        RtLogger.errorWithThrowable("RP-Application", "onQueryDidEnd(): ", e);
                    }
                }
            });
        }
    }

    /**
     * Restricts the query to the entities referenced by the matching share events.
     * @return whether the query should be run
     */
    private boolean addSharedIds(MediaQuery query, List<ShareEvent> events) {
        List<Long> shareIds = new ArrayList<Long>();
        int queryType = query.getType();
        int eventType = 0;
        switch (queryType) {
        // Query type 0 matches share event type 1 and query type 1 matches type 2. Any other type
        // except 5 keeps event type 0.
        case 0:
            eventType = 1;
            break;
        case 1:
            eventType = 2;
            break;
        case 5:
            // for grouped share event queries, we don't need to filter
            return true;
        }

        // iterate through share events and add entity ids to the predicate
        for (ShareEvent event : events) {
            if (event.getEventType() == eventType) {
                shareIds.add(event.getEntityId());
            }
        }

        // add the predicate if we've found results
        boolean shouldFireNextQuery = !shareIds.isEmpty();
        if (shouldFireNextQuery) {
            query.addPredicate(new MediaPropertyPredicate(shareIds, DatabaseSchema.idProperty, 5));
        }
        return shouldFireNextQuery;
    }

    /**
     * Hook for subclasses; returns the entities unchanged.
     */
    protected List<MediaEntity> filterEntities(List<MediaEntity> entities, MediaContentQueryDescriptor descriptor) {
        return entities;
    }

    /**
     * Replaces each group by its subgroups and items, optionally keeping the group itself.
     */
    private List<MediaEntity> expandGroups(List<MediaEntity> entities, boolean includeEmpty) {
        List<MediaEntity> output = new ArrayList<MediaEntity>(entities.size());
        for (MediaEntity entity : entities) {
            if (entity instanceof MediaItemGroup) {
                MediaItemGroup group = (MediaItemGroup)entity;
                if (entity.isAlbum()) {
                    group.getIntrinsicRealTimesGroup();
                }
                // When includeEmpty is set, the group itself is kept in front of its subgroups and
                // items.
                if (includeEmpty) {
                    output.add(group);
                }
                output.addAll(group.getGroups());
                output.addAll(group.getItems());
            } else {
                output.add(entity);
            }
        }
        return output;
    }

    /**
     * Builds one entity per share event, carrying the event's participants.
     */
    private List<MediaEntity> transformSocialInfo(List<MediaEntity> entities, List<ShareEvent> shares) {
        List<MediaEntity> output = new ArrayList<MediaEntity>(entities.size());

        // create sets to track the item and group ids already added to the output
        Set<Long> items = new HashSet<Long>();
        Set<Long> groups = new HashSet<Long>();
        // create maps to allow lookups of base entities
        Map<Long, MediaEntity> items2 = new HashMap<Long, MediaEntity>();
        Map<Long, MediaEntity> groups2 = new HashMap<Long, MediaEntity>();
        // extract original items and groups from results
        for (MediaEntity entity : entities) {
            // A virtual item is indexed by the id of its secondary item, so share events for that
            // item map back to the virtual entry.
            if (entity instanceof VirtualMediaItem) {
                VirtualMediaItem virtual = (VirtualMediaItem)entity;
                MediaEntity2 item = virtual.getSecondaryItem();
                if (item != null) {
                    items2.put(item.getObjectID(), entity);
                }
            } else if (entity instanceof MediaItem) {
                items2.put(entity.getObjectID(), entity);
            } else if (entity instanceof MediaItemGroup) {
                groups2.put(entity.getObjectID(), entity);
            }
        }

        // transform results
        for (ShareEvent info : shares) {
            // the share is used only if one of its participants qualifies
            boolean isCurrent = false;
            for (ShareParticipant participant : info.getParticipants()) {
                // A share is used only if at least one participant has an id type other than 2 and
                // status bit 2 set.
                boolean isSharingKeyType = participant.getShareIdType() != 2;
                boolean hasStatusFlag = (participant.getStatus() & 2) != 0;
                if (isSharingKeyType && hasStatusFlag) {
                    isCurrent = true;
                    break;
                }
            }

            if (isCurrent) {
                boolean isIncoming = info.isIncoming();
                MediaEntity baseEntity = null;
                MediaEntity replacementEntity = null;
                boolean isItem = true;

                // determine the type of entity
                switch (info.getEventType()) {
                case 1:
                    isItem = true;
                    baseEntity = items2.get(info.getEntityId());
                    break;
                case 2:
                    isItem = false;
                    baseEntity = groups2.get(info.getEntityId());
                    break;
                default:
                    // unsupported type
                }

                // Incoming shares are used only when the entity's share state has bit 8 set;
                // outgoing shares need no such check.
                if (baseEntity != null && (!isIncoming || (baseEntity.getShareState() & 8) != 0)) {
                    Long id = baseEntity.getObjectID();
                    replacementEntity = baseEntity;
                    // The first share event for an id reuses the base entity from the results.
                    // Later events for the same id get a new copy, so each output entry carries
                    // its own participants.
                    boolean hasMap = isItem ? !items.contains(id) : !groups.contains(id);
                    // if this is the first entry for the entity
                    if (hasMap) {
                        // add it to the entry to the appropriate set
                        if (isItem) {
                            items.add(id);
                        } else {
                            groups.add(id);
                        }
                    } else {
                        // otherwise we add the participants to the previous entry of the same event
                        if (!isIncoming) {
                            MediaEntity existingEntry = null;
                            if (!output.isEmpty()) {
                                existingEntry = output.get(output.size() - 1);
                            }
                            if (existingEntry != null && existingEntry.getObjectID() == id.longValue()) {
                                String eventId1 = existingEntry.getConversationEvent().getEventId();
                                String eventId2 = info.getEventId();
                                if (eventId1 != null && eventId2 != null && eventId1.equals(eventId2)) {
                                    existingEntry.getConversationEvent().getParticipants().addAll(info.getParticipants());
                                    continue;
                                }
                            }
                        }
                        // create a new replacement entity based on the type
                        if (baseEntity instanceof MediaItemGroup) {
                            // handle groups
                            if (baseEntity.isAlbum()) {
                                replacementEntity = new AlbumGroup(baseEntity.getValues(), false);
                            } else if (baseEntity.isVideoStory()) {
                                replacementEntity = new RealTimesGroup(baseEntity.getValues(), false);
                            } else if (baseEntity.isPhotoCollage()) {
                                replacementEntity = new PhotoCollage(baseEntity.getValues(), false);
                            } else if (baseEntity.isStickeredPhoto()) {
                                replacementEntity = new StickeredPhoto(baseEntity.getValues(), false);
                            } else if (baseEntity.isEventGroup()) {
                                replacementEntity = new EventGroup(baseEntity.getValues(), false);
                            } else {
                                // unknown group type: keep the base entity and log it
                                logMessage("transformSocialInfo: Unexpected group type, please add it " + String.valueOf(baseEntity.getClass()));
                            }
                        } else if (baseEntity instanceof VirtualMediaItem) {
                            // handle virtual items
                            replacementEntity = new VirtualMediaItem(((VirtualMediaItem)baseEntity).getItems());
                        } else if (baseEntity instanceof MediaItem) {
                            // handle items
                            replacementEntity = new MediaItem(baseEntity.getValues(), false);
                        } else {
                            // Entities of any other kind are skipped for repeated events.
                            continue;
                        }
                        // ensure that the replacement entity's id is consistent
                        if (!replacementEntity.isVirtual()) {
                            replacementEntity.setObjectID(id);
                        }
                    }
                }

                if (replacementEntity != null) {
                    // finally, add the participant to the replacement entity
                    if (isIncoming) {
                        // Incoming shares set the sharing-from participants, outgoing shares the
                        // sharing-to participants. The event is attached in both cases.
                        replacementEntity.setSharedFromParticipants(info.getParticipants());
                    } else {
                        replacementEntity.setSharedToParticipants(info.getParticipants());
                    }
                    replacementEntity.setConversationEvent(info);
                    output.add(replacementEntity);
                }
            }
        }

        return output;
    }

    private void logMessage(String message) {
        RtLogger.verbose("RP-Application", "[" + this + "] " + message);
    }
    }
