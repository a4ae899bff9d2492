/*
 * A lazily created singleton fills in place names for media items that have coordinates, using a
 * low-priority background thread. Library-change notifications start the thread through
 * startResolver, which limits restarts to one per five seconds by scheduling a single timer retry.
 * Each pass of the thread calls runResolution. It fetches up to 50 candidates, copies names from
 * named library items with the same global persistent ID, and then copies them from a small cache
 * of nearby named locations. It saves each newly named item and announces those items in one
 * change notification. The home location is loaded from preferences at construction and is
 * replaced when resolveLocation finds a cached match.
 */
package app.curation;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeLocationResolver implements NotificationObserver {
    /**
     * Created on first use by getInstance, which holds the class lock.
     */
    private static HomeLocationResolver instance;
    /**
     * pendingCount is the number of items the last batch left without a name, and unresolvedCount
     * is reset to 0 each run and grows by each flush size. Both start at -1, meaning not yet
     * computed, and both are guarded by countLock.
     */
    private int pendingCount, unresolvedCount;

    /**
     * How close a cached location must be for geocodeItems to borrow its name, in whatever unit
     * findNearbyLocation uses.
     */
    private static final double DISTANCE_THRESHOLD = 0.5;

    /**
     * Items saved with a name but not yet announced. flushPending replaces the list instead of
     * clearing it, so the list passed to notifyChanged is not modified again here.
     */
    List<MediaItem> pendingItems;
    /**
     * Becomes true when a run finds no candidates. After that, handleNotification may start the
     * resolver, and resolveLocation stops queueing unmatched locations.
     */
    private boolean listening;
    /**
     * Named locations taken from library matches, capped at BATCH_SIZE entries by
     * cacheItemLocation.
     */
    private Locations locationCache;
    private Location homeLocation;
    /**
     * A location that resolveLocation could not match. The thread takes it and retries it at the
     * top of its next loop.
     */
    private Location pendingLocation;
    private ResolverThread resolverThread;
    private boolean suspended;
    /**
     * Guards pendingCount and unresolvedCount.
     */
    private final Object countLock = new Object();
    /**
     * The thread waits on this monitor while the last batch still has unnamed items.
     */
    private final Object resolveLock = new Object();
    /**
     * Non-null while a delayed startResolver is scheduled, so at most one retry is queued at a
     * time.
     */
    private Timer retryTimer;
    /**
     * Set when the thread stops. startResolver refuses to start a new thread until
     * RESOLVE_JOB_FREQUENCY has passed since then.
     */
    private long lastResolveTime;
    /**
     * Limits both the candidate query and the size of the location cache.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Five seconds. It is both the back-off sleep and the minimum gap between resolver runs.
     */
    private static final long RESOLVE_JOB_FREQUENCY = 5 * 1000;

    private class ResolverThread extends Thread {
        /**
         * Once this is false, the loop ends after the current pass. A stopped thread is never
         * restarted, and startResolver creates a new one.
         */
        private boolean running = true;

        public boolean isRunning() {
            return running;
        }

        public void stopRunning() {
            running = false;
            // Stamps the stop time that startResolver measures its five-second gap from.
            lastResolveTime = System.currentTimeMillis();
        }

        public boolean hasPendingWork() {
            // True while the media library has active threads or background activity is suspended.
            // The loop then sleeps five seconds and skips resolution for that pass.
            return MediaLibrary.getInstance().getActiveThreadCount() > 0 ||  suspended;
        }

        @Override
        public void run() {
            try {
                setPriority(Thread.MIN_PRIORITY);
                // Waits 2.5 seconds before the first pass.
                Thread.sleep(2500);
                while (isRunning()) {
                    if (pendingLocation != null) {
                        // The field is copied and cleared before the call, so if resolveLocation
                        // queues the location again, it survives for the next pass.
                        final Location location = pendingLocation;
                        pendingLocation = null;
                        resolveLocation(location);
                    }
                    // Longer delay in this case
                    if (hasPendingWork()) {
                        Thread.sleep(RESOLVE_JOB_FREQUENCY);
                    } else {
                        Thread.sleep(3000);
                        // runResolution returns false only when the candidate query came back
                        // empty, which ends the thread.
                        if (isRunning() && !runResolution()) {
                            stopRunning();
                        }
                        if (!isRunning() || !isRunning()) {
                            continue;
                        }

                        // Blocks while pendingCount is above zero and the thread is running, and
                        // rechecks both after every wake-up.
                        synchronized (resolveLock) {
                            while (!isPendingEmpty() && isRunning()) {
                                // Wait until all the media items have been processed.
                                resolveLock.wait();
                            }
                        }
                    }
                } // end while
            } catch (Exception ex) {
                // Any exception ends the loop, including an InterruptedException from sleep or
                // wait. It is logged and the thread exits.
                RtLogger.errorWithThrowable("RP-MediaLibrary", "GEO Location Resolver thread failed with exception ", ex);
            }
        }
    }

    /**
     * Private, because getInstance is the only way to create the object.
     */
    private HomeLocationResolver() {
        pendingItems = new ArrayList<MediaItem>(BATCH_SIZE);
        resolverThread = null;
        pendingCount = -1;
        unresolvedCount = -1;
        listening = false;
        locationCache = new Locations();
        homeLocation = null;
        pendingLocation = null;
        retryTimer = null;

        final boolean enabled = PreferenceStore.getBoolean("HomeLocation_enabled", true);
        final boolean automatic = PreferenceStore.getBoolean("HomeLocation_use_automatic", true);
        // The automatic flag chooses which preference key supplies the stored home location.
        // setHomeLocation always writes the automatic key.
        if (automatic) {
            homeLocation = (Location) PreferenceStore.getObject("HomeLocation", null);
        } else {
            homeLocation = (Location) PreferenceStore.getObject("HomeLocation_manual_setting", null);
        }

        // Register for notifications but don't start the lookup yet
        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        // Observers are registered in the constructor, so notifications reach the singleton from
        // its creation on.
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    /**
     * Run for each batch: 1 - Find existing, 2 - Use Cache for Nearby, 3 - Return the items still without a location name
     */
    private List<MediaItem> resolveBatch(List<MediaItem> input) {
        // Fill in any place information for new media we have already resolved locations previously
        storeItems(matchExistingLocations(input));
        // Lookup names using our MediaItem Location cache
        storeItems(geocodeItems(input));
        // Returns the input items that are still unnamed after both passes. For example, if 50 are
        // fetched, 30 match by ID and 5 match the cache, 15 come back.
        return itemsWithoutLocation(input);
    }

    /**
     * storeItem skips items without a name, so whole batches can be passed in.
     */
    private void storeItems(List<MediaItem> list) {
        for (MediaItem item : list) {
            storeItem(item);
        }
    }

    private List<MediaItem> fetchCandidateItems() {
        // Asks for at most BATCH_SIZE items, newest release date first, filtered by predicates on
        // location name, longitude and latitude.
        MediaQuery candidateQuery = new MediaQuery(0);
        candidateQuery.setLimit(0, BATCH_SIZE);
        candidateQuery.addPredicate(new MediaPropertyPredicate(null, MediaEntity.PROPERTY_LOCATION_NAME, 0));
        candidateQuery.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
        candidateQuery.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));
        candidateQuery.setPrimarySortDescriptor(new SortDescriptor(MediaEntity.PROPERTY_RELEASE_DATE, false));
        List<Device> availableDevices = DeviceManager.getInstance().getDevicesByFlags(33795);
        // When no device matches the flag mask, no device filter is added and items from all
        // devices qualify.
        if (availableDevices != null && availableDevices.size() > 0) {
            List<String> devicesToFilter = new ArrayList<String>(availableDevices.size());
            for (Device device : availableDevices) {
                devicesToFilter.add(device.getKey());
            }
            candidateQuery.addPredicate(new MediaPropertyPredicate(devicesToFilter, MediaEntity.PROPERTY_DEVICE_ID, 5));
        }

        // Runs on the calling thread, which is the resolver thread when called from run.
        return MediaLibrary.getInstance().executeBlockingQuery(candidateQuery);
    }

    /**
     * Clears the unresolved total at the start of each run.
     */
    private void resetUnresolvedCount() {
        synchronized(countLock) {
            unresolvedCount = 0;
        }
    }

    /**
     * Announces the collected items as changed, after storeItem saved them, then starts a fresh
     * batch list.
     */
    private void flushPending() {
        // Does nothing on an empty list, so no empty change notification is sent.
        final int n = pendingItems.size();
        if (n > 0) {
            addUnresolved(n);
            // This resolver is passed as the originator of the change notification.
            MediaLibraryNotification.notifyChanged(pendingItems, null, null, this, null);
            pendingItems = new ArrayList<MediaItem>(BATCH_SIZE);

            RtLogger.debug("RP-MediaLibrary", "Resolved n = " + n + " in suplemental GEO location lookup");
        }
    }

    @Override
    public void handleNotification(String message, Object originator, Object data) {
        if (message.equals("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE")) {
            // Only reacts after a run has set listening and while no resolver thread is running.
            // Other library changes are ignored.
            if (originator instanceof MediaLibraryNotification && listening && !isResolverActive()) {
                MediaLibraryNotification mln = (MediaLibraryNotification) originator;
                // Make sure we have something worth resolving (at least one item with Coordinates but without Names)
                boolean startOrResume = false;
                List<MediaEntity> entities = mln.getEntities();
                if (entities != null) {
                    for (Object o : entities) {
                        if (o instanceof MediaItem) {
                            MediaItem item = (MediaItem) o;
                            // An item counts as needing work when its longitude is not 0.0 and it
                            // has no name. Latitude is not checked. The first such item is enough
                            // to start the resolver.
                            if (item.getLongitude() != 0.0 && item.getLocationName() == null) {
                                startOrResume = true;
                                RtLogger.debug("RP-MediaLibrary", "We need to resolve more entities, since some were added without a name.");
                                break;
                            }
                        }
                    }
                }
                if (startOrResume) {
                    startResolver();
                }
            }
        } else if (message.equals("app.suspend.background.activity")) {
            // hasPendingWork reads this flag, which makes the thread back off while it is set.
            suspended = true;
        } else if (message.equals("app.resume.background.activity")) {
            suspended = false;
        }
    }

    /**
     * False before the first start and after the thread has stopped itself.
     */
    public boolean isResolverActive() {
        return resolverThread != null && resolverThread.isRunning();
    }

    /**
     * One resolution cycle. It returns false only when there are no candidates, which tells the
     * thread to stop.
     */
    public boolean runResolution() {
        final List<MediaItem> inputMedia = fetchCandidateItems();
        final List<MediaItem> unresolved = resolveBatch(inputMedia);

        int n = unresolved.size();
        // Records how many items are left unnamed, which gates the wait in the thread loop.
        setPendingCount(n);
        resetUnresolvedCount();

        // Three outcomes: some items left unnamed go to onItemsUnresolved, zero candidates stop
        // the resolver, and a fully named batch is flushed.
        if (n > 0) {
            onItemsUnresolved(unresolved);
        } else if (inputMedia.size() == 0) {
            // We can quit now
            listening = true;
            return false;
        } else {
            // Publish the items resolved from existing data and the cache
            flushPending();
        }

        return true;
    }

    private void onItemsUnresolved(List<MediaItem> unresolved) {
    }

    /**
     * Throttles restarts. For example, if the thread stopped 2000 ms ago, a retry is scheduled
     * 3000 ms from now instead of starting at once.
     */
    public void startResolver() {
        long dl = System.currentTimeMillis() - lastResolveTime;
        if (dl < RESOLVE_JOB_FREQUENCY) {
            // recently ran so run again in a little bit
            scheduleRetry(RESOLVE_JOB_FREQUENCY - dl);
        } else {
            // Starts a thread only when none exists or the previous one has stopped, so at most
            // one resolver thread runs from here.
            boolean shouldStart = resolverThread == null || !resolverThread.isRunning();
            if (shouldStart) {
                resolverThread = new ResolverThread();
                resolverThread.start();
            }
            //else already running
        }
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized HomeLocationResolver getInstance() {
        if (instance == null) {
            instance = new HomeLocationResolver();
        }
        return instance;
    }

    /**
     * Null when no location was stored under the selected preference key.
     */
    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location location) {
        // Persists under the automatic key whatever the manual setting, then updates the field.
        PreferenceStore.putObject("HomeLocation", location);
        homeLocation = location;
    }

    /**
     * Zero and the initial -1 both count as empty.
     */
    private boolean isPendingEmpty() {
        synchronized(countLock) {
            return pendingCount <= 0;
        }
    }

    /**
     * For each unnamed item, builds a Location from its coordinates and asks the cache for one
     * within DISTANCE_THRESHOLD. It copies that location's data into the item and returns only the
     * items that got a match.
     */
    private List<MediaItem> geocodeItems(List<MediaItem> input) {
        List<MediaItem> result = new ArrayList<MediaItem>();
        for (MediaItem item : input) {
            if (item.getLocationName() == null) {
                Location locationCandidate = new Location(item);
                Location found = locationCache.findNearbyLocation(locationCandidate, DISTANCE_THRESHOLD);
                if (found != null) {
                    item.copyLocationFrom(found, false);
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Ignored while a retry is already scheduled.
     */
    private void scheduleRetry(long dl) {
        if (retryTimer == null) {
            // Each new Timer brings its own background thread, and the task runs on it.
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cleared before calling startResolver, so that call can schedule another
                    // retry if it is still too early.
                    retryTimer = null;
                    startResolver();
                }
            }, dl);
        }
    }

    /**
     * Consults only the in-memory cache through a temporary item that holds just the coordinates,
     * and makes no library query.
     */
    public void resolveLocation(Location location) {
        // See if the location cache already has a resolved location near these coordinates
        MediaItem item = new MediaItem();
        item.setLatitude(location.getLatitude());
        item.setLongitude(location.getLongitude());
        List<MediaItem> all = new ArrayList<MediaItem>(1);
        all.add(item);
        List<MediaItem> resolved = geocodeItems(all);
        if (resolved.size() > 0) {
            item = resolved.get(0);
            Location found = new Location(item);
            // Built from the temporary item after the cache copied its location data in, and then
            // stored as the home location.
            setHomeLocation(found);
        } else {
            // Wait for next resolver cycle
            if (!listening) {
                // Queued only before listening is set. The thread retries it on its next pass.
                pendingLocation = location;
            }
        }
    }

    /**
     * Keeps input order and returns a new list, leaving the input untouched.
     */
    private List<MediaItem> itemsWithoutLocation(List<MediaItem> input) {
        List<MediaItem> list = new ArrayList<MediaItem>(input.size());
        for (MediaItem item : input) {
            if (item.getLocationName() == null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Items with a name are saved to the library and held in pendingItems until flushPending
     * announces them.
     */
    private void storeItem(MediaItem item) {
        // Items without a name are skipped and are neither saved nor queued.
        if (item.getLocationName() != null) {
            // A name with no city, region or country is logged, but the item is still saved.
            if(item.getLocationCity() == null && item.getLocationRegion() == null && item.getLocationCountry() == null) {
                RtLogger.info("RP-MediaLibrary", "!!getplaces  EMPTY data for  : " + item);
            }
            MediaLibrary.getInstance().saveEntity(item, null);
            pendingItems.add(item);
        }
    }

    private void setPendingCount(int n) {
        synchronized(countLock) {
            pendingCount = n;
        }
    }

    /**
     * Collects the batch's global persistent IDs, queries the library for items with those IDs
     * under the name and coordinate predicates, and copies each match's location into the
     * candidate with the same ID. Every match used is also added to the location cache.
     */
    private List<MediaItem> matchExistingLocations(List<MediaItem> input) {
        List<MediaItem> updated = new ArrayList<MediaItem>();
        List<String> gpids = new ArrayList<String>();
        for(MediaItem item : input) {
            String gpid = item.getGlobalPersistentID();
            if (gpid != null) {
                gpids.add(gpid);
            }
        }

        // With no IDs, no query is run and an empty list comes back.
        if (gpids.size() > 0) {
            MediaQuery locationQuery = new MediaQuery(0);
            locationQuery.addPredicate(new MediaPropertyPredicate(null, MediaEntity.PROPERTY_LOCATION_NAME, 2));
            locationQuery.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
            locationQuery.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));
            locationQuery.addPredicate(new MediaPropertyPredicate(gpids, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5));
            List<MediaItem> matches = MediaLibrary.getInstance().executeBlockingQuery(locationQuery);
            if (matches.size() > 0) {
                // Only update the candidate items with values
                Map<String, MediaItem> map = new HashMap<String, MediaItem>();
                // If two candidates share an ID, the later one replaces the earlier in the map,
                // and only that one receives the match.
                for (MediaItem i : input) {
                    map.put(i.getGlobalPersistentID(), i);
                }

                for (MediaItem matchedItem : matches) {
                    MediaItem candidateItem = map.get(matchedItem.getGlobalPersistentID());
                    if (candidateItem != null) {
                        candidateItem.copyLocationFrom(matchedItem, false);
                        updated.add(candidateItem);
                        cacheItemLocation(matchedItem);
                    }
                }
            }
        }
        return updated;
    }

    /**
     * When the cache already holds BATCH_SIZE locations it is replaced by an empty one. For
     * example, the 51st location starts a new cache with one entry.
     */
    private void cacheItemLocation(MediaItem item) {
        if (locationCache.getLocationCount() >= BATCH_SIZE) {
            locationCache = new Locations(); // Drop the current contents once the cache is full
        }
        locationCache.addLocation(new Location(item));
    }

    /**
     * Called by flushPending with the number of items just announced.
     */
    private void addUnresolved(int n) {
        synchronized(countLock) {
            unresolvedCount += n;
        }
    }
}
