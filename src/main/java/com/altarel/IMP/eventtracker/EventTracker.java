/*
 * Keeps a list of in-progress analytics events keyed by string IDs, and turns each finished one
 * into a JSON property set with device, account and media details that is handed to sendEvent.
 * Only one shared instance exists at a time: acquire creates it on the first call, and release
 * tears it down when the count returns to zero, saving still-pending events to a private file on
 * the way out. The constructor classifies the device, fills the integer-to-label tables and
 * reloads events saved by an earlier run. The transfer, unshare and collage tracking methods look
 * up an event that startEvent created under the same ID, do nothing if there is none, and remove
 * it once it has been reported (a paused download is the exception). The events list is shared
 * state; the synchronized instance methods guard it with the tracker's own monitor.
 */
package com.altarel.IMP.eventtracker;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollageSettings;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.eventtracker.realtimes.EventTrackerData;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class for analytics events.
 * It collects pending events and builds their properties.
 * <p>
 * This class is singleton class with Acquire/Release model.
 */
public class EventTracker implements NotificationObserver {

    /**
     * Name of the file used to store events on disk (file is in app private area).
     */
    private static final String EVENTS_FILE_NAME = "event_log";

    /**
     * Marker prefix to isolate data in Logcat.
     */
    private static final String LOG_PREFIX = "RP-Mixpanel";

    /**
     * Log string file version.
     */
    private static final int LOG_FORMAT_VERSION = 1;

    /**
     * Max count of events written to disk.
     */
    private static final int MAX_WRITE_LOG_STRINGS = 200;

    /**
     * Max age in milliseconds of stored events.
     */
    private static final long LOG_STRING_MAX_MILLI_SECS = 30L * 24 * 60 * 60 * 1000;


    /**
     * The single shared tracker, created by acquire when the count is zero and nulled by release.
     * It is read without locking in getInstance, so callers can see null before the first acquire
     * or after the last release.
     */
    private static EventTracker instance;

    /**
     * Number of acquire calls not yet matched by release; guarded by the class monitor because
     * acquire and release are static synchronized.
     */
    private static int refCount;
    private Context context;
    private int defaultEventType;
    private int defaultOrigin;
    /**
     * One-shot flag that startEvent reads and clears, so it affects only the next event started
     * after it is set.
     */
    private boolean realTimeMode;
    private String deviceType;
    private String deviceClass;
    private String deviceId;


    /**
     * Label tables keyed by the integer codes callers pass in; lookupName turns any code not
     * present into "Unknown", so gaps in a table (such as send status 1 or 8) are reported that
     * way.
     */
    private HashMap<Integer, String> triggerNames = new HashMap<>();

    private HashMap<Integer, String> serviceNames = new HashMap<>();

    private HashMap<Integer, String> shareDestinationNames = new HashMap<>();

    private HashMap<Integer, String> playResultNames = new HashMap<>();

    private HashMap<Integer, String> sendStatusNames = new HashMap<>();

    private HashMap<Integer, String> downloadStatusNames = new HashMap<>();

    private HashMap<Integer, String> unshareStatusNames = new HashMap<>();

    private HashMap<Integer, String> uploadStatusNames = new HashMap<>();

    private HashMap<Integer, String> shareActionNames = new HashMap<>();


    /**
     * Pending events in start order. writeEvents2 relies on this order to keep the newest ones,
     * and findEvent returns the first match.
     */
    private ArrayList<Event> events = new ArrayList<>();


    /**
     * The context is kept for file access; initialize also reads any saved events back into the
     * list, so a new tracker starts with events left pending by an earlier run.
     */
    private EventTracker(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Create event tracker instance if necessary, and increase reference
     * count.
     *
     * @param context context; its application context is kept.
     */
    public static synchronized void acquire(Context context) {
        // Only the first acquire creates the tracker; later callers share it, and their contexts
        // are ignored.
        if (refCount == 0) {
            instance = new EventTracker(context.getApplicationContext());
        }

        // Each acquire must be matched by one release, or the instance is never shut down.
        ++refCount;
    }

    /**
     * Adds the device and user fields that every reported event carries. If
     * AppConfigProvider.getAppConfig() returns null, the resulting exception is caught here, and
     * fields put before it stay in the object.
     */
    private void addDeviceProperties(JSONObject properties) {
        try {
            properties.put("app", "Android RTSDK4.2.0");
            properties.put("device_type", getDeviceType());
            properties.put("device_class", getDeviceClass());
            properties.put("platform", "Android V" + Build.VERSION.RELEASE);
            properties.put("device_ID", getDeviceId());
            properties.put("user_guid", getUserGuid());

            // "Partner" is added only for a non-null, non-empty product name, so events for
            // configurations without one simply lack the key.
            String productName = AppConfigProvider.getAppConfig().getProductName();
            if (productName != null && !"".equals(productName)) {
                properties.put("Partner", productName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDeviceId(String s) {
        this.deviceId = s;
    }

    private void setDeviceType(String ty) {
        this.deviceType = ty;
    }

    /**
     * Decrease reference count and release event tracker instance when
     * reference count reached zero.
     */
    public static synchronized void release() {
        // An extra release drives the count below zero; the <= test below still shuts down, and
        // the count is forced back to zero so the next acquire creates a fresh instance.
        --refCount;

        if (refCount <= 0) {
            if (instance != null) {
                try {
                    // Any failure during shutdown is swallowed so that the count and instance are
                    // still reset below.
                    instance.shutdown();
                } catch (Exception e) {
                    // Consume silently.
                }
            }

            // Reset reference count.
            refCount = 0;

            // Release instance.
            instance = null;
        }
    }

    private void checkTrackingEnabled() {
        isTrackingEnabled();
    }

    private String getDeviceClass() {
        return deviceClass;
    }

    private String getDeviceType() {
        return deviceType;
    }

    /**
     * Get access to event tracker instance.
     *
     * @return reference to event tracker instance, or null if not created yet.
     */
    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Tracking counts as enabled only when a configuration exists and reports cloud sync as on; a
     * null configuration yields false rather than throwing.
     */
    private static boolean isTrackingEnabled() {
        AppConfig appConfig = AppConfigProvider.getAppConfig();
        if (appConfig == null) {
            return false;
        }
        return appConfig.isCloudSyncEnabled();
    }

    /**
     * Saves pending events to disk before clearing the in-memory list, so they can be reloaded by
     * the next tracker's initialize.
     */
    private void shutdown() {
        writeEvents2();
        events.clear();
        onStop();
    }

    /**
     * Order matters: the device type and class and the label tables are set before readEvents2,
     * and they are in place before any tracking call can reach the instance.
     */
    private void initialize() {

        checkTrackingEnabled();
        // Phone is checked before television, and anything that is neither is labelled a tablet.
        if (DeviceClassifier.getInstance().isPhone()) {
            setDeviceType("Android_SP");
            setDeviceClass("Smartphone");
        } else if (DeviceClassifier.getInstance().isTelevision()) {
            setDeviceType("Rawlings");
            setDeviceClass("Living room device");
        } else {
            setDeviceType("Android_Tab");
            setDeviceClass("Tablet");
        }
        // Trigger codes are not contiguous in insertion order, but the HashMap makes the order
        // irrelevant; lookups depend only on the key.
        triggerNames.put(1, "Tap");
        triggerNames.put(2, "Long_Press");
        triggerNames.put(3, "Tile_Menu_Play_From_Start");
        triggerNames.put(4, "Tile_ Menu_Resume_Playing");
        triggerNames.put(5, "Edit");
        triggerNames.put(6, "Video_Player");
        triggerNames.put(17, "Postroll");
        triggerNames.put(18, "Camera_Roll");
        triggerNames.put(19, "Play_Prerequsite");
        triggerNames.put(20, "Add_To_Collection");
        triggerNames.put(10, "Search_Result");
        triggerNames.put(12, "Server");
        triggerNames.put(13, "Settings");
        triggerNames.put(14, "Share");
        triggerNames.put(15, "Upload");
        triggerNames.put(16, "First_Run");
        triggerNames.put(7, "Tile");
        triggerNames.put(8, "Tile_Menu");
        triggerNames.put(9, "Hero");
        triggerNames.put(11, "Action_Menu");
        triggerNames.put(21, "Empty_Collection_Button");
        triggerNames.put(22, "Auto_Upload");


        serviceNames.put(2, "Facebook");
        serviceNames.put(1, "Email");
        serviceNames.put(3, "Google");
        serviceNames.put(4, "KDDI");
        serviceNames.put(5, "Vodafone");
        serviceNames.put(6, "Vivo");

        shareDestinationNames.put(1, "Mercury");
        shareDestinationNames.put(2, "Facebook");
        shareDestinationNames.put(3, "YouTube");
        shareDestinationNames.put(5, "Email");
        shareDestinationNames.put(6, "Link");
        shareDestinationNames.put(7, "SMS");
        shareDestinationNames.put(8, "Whatsapp");
        shareDestinationNames.put(10, "Pinterest");
        shareDestinationNames.put(12, "Instagram");
        shareDestinationNames.put(11, "KakaoTalk");
        shareDestinationNames.put(9, "Line");
        shareDestinationNames.put(13, "App_to_App");

        playResultNames.put(1, "Play_Success");
        playResultNames.put(2, "Wrong_Format");
        playResultNames.put(3, "Fetch_Failure");
        playResultNames.put(4, "User_Abort");
        playResultNames.put(5, "Decode_Error");
        playResultNames.put(6, "Failed_to_Play");

        sendStatusNames.put(4, "Success");
        sendStatusNames.put(3, "Paused");
        sendStatusNames.put(2, "Resumed");
        sendStatusNames.put(5, "User_Abort");
        sendStatusNames.put(6, "Network_Error");
        sendStatusNames.put(0, "Not_Started");
        sendStatusNames.put(7, "Waiting");
        sendStatusNames.put(9, "Insufficient_Storage");
        sendStatusNames.put(10, "Started");

        downloadStatusNames.put(4, "Success");
        downloadStatusNames.put(3, "Paused");
        downloadStatusNames.put(5, "User_Abort");
        downloadStatusNames.put(6, "Network_Error");

        unshareStatusNames.put(4, "Success");
        unshareStatusNames.put(5, "User_Abort");
        unshareStatusNames.put(6, "Network_Error");
        unshareStatusNames.put(8, "Other_Error");

        uploadStatusNames.put(1, "Success");
        uploadStatusNames.put(2, "Network_Error");
        uploadStatusNames.put(3, "Input_Value");
        uploadStatusNames.put(4, "Server_Error");

        shareActionNames.put(1, "Cancel");
        shareActionNames.put(2, "Upload");
        shareActionNames.put(3, "Share");

        // Restores events saved by a previous writeEvents2; the file is consumed and deleted as
        // part of reading.
        readEvents2();
    }

    /**
     * File layout expected here is the one writeEvents2 produces: an int version, an int count,
     * then that many serialized Event objects.
     */
    private synchronized void readEvents2() {
        File file = context.getFileStreamPath(EVENTS_FILE_NAME);
        // No saved file is the normal first-run case and leaves the event list untouched.
        if (!file.exists()) {
            RtLogger.debug(LOG_PREFIX, "in readEvents() - no file to read from");
            return;
        }

        ObjectInputStream in;
        try {
            in = new ObjectInputStream(context.openFileInput(EVENTS_FILE_NAME));
        } catch (Exception e) {
            // If the file cannot be opened the method gives up and leaves the file in place.
            return;
        }

        // -1 stays when the version cannot be read, so an empty or truncated file fails the check
        // below and is deleted.
        int ver = -1;
        try {
            ver = in.readInt();
        } catch (IOException e) {
            // Ignore - only act on ver.
        }

        // A file from a different format version is discarded rather than parsed.
        if (ver != LOG_FORMAT_VERSION) {
            context.deleteFile(EVENTS_FILE_NAME);
            return;
        }

        // Clearing before the loop means the list holds only what this file supplies.
        events.clear();
        try {
            int count = in.readInt();
            long now = System.currentTimeMillis();
            // Events older than the 30-day limit are dropped while reading. For example, an event
            // stamped 31 days ago gives a diff of about 2,678,400,000 ms, which exceeds
            // 2,592,000,000, so it is skipped.
            for (int i = 0; i < count; i++) {
                Object obj = in.readObject();
                Event event = (Event) obj;
                // If a read or cast fails part way, the exception ends the loop; events already
                // added are kept and the rest of the file is lost.
                long diff = now - event.getTimestamp();
                if (diff < LOG_STRING_MAX_MILLI_SECS) {
                    events.add(event);
                }
            }
        } catch (Exception e) {
            // Consume silently.
            e.printStackTrace();
        }

        RtLogger.debug(LOG_PREFIX, "in readEvents() - found events num: " + events.size());

        // The file is deleted after any successful version check, whether or not every event could
        // be read.
        context.deleteFile(EVENTS_FILE_NAME);
    }

    /**
     * Called when new session is started.
     */
    private void beginSession() {
        // Runs the start, pause and resume hooks in that fixed order each time a session begins.
        onStart();
        onPause();
        onResume();
    }

    /**
     * Get default event type for tracking.
     *
     * @return default event type.
     */
    public synchronized int getDefaultEventType() {
        return defaultEventType;
    }

    public String getUserGuid() {
        return AppConfigProvider.getAppConfig().getUserGuid();
    }

    public void onLogin(String email) {

    }

    /**
     * Start tracking events.
     */
    public void startTracking() {
        // Uses the shared instance rather than this, and sets the device ID before beginSession so
        // later events carry it.
        getInstance().onAccountChanged(getUserGuid());
        getInstance().setDeviceId(IMPUtil.getDeviceId());

        beginSession();
    }

    /**
     * Writes events to file.
     */
    public synchronized void writeEvents2() {
        // Clear cache file, if any.
        context.deleteFile(EVENTS_FILE_NAME);

        // Check if has events to write to disk.
        if (events.isEmpty()) {
            // The old file has already been deleted above, so with no events nothing is left on
            // disk.
            return;
        }

        // Open file to write to and write events.
        ObjectOutputStream out = null;
        try {
            // Calculate events to write range.
            int max = events.size();
            // Caps the write at 200 events and keeps the newest ones. For example, with 250
            // events, index is 200 and min is 50, so events 50 through 249 are written and the
            // count written is 200.
            int index = Math.min(max, MAX_WRITE_LOG_STRINGS);
            int min = Math.max(max - index, 0);

            // Open disk file to write to.
            out = new ObjectOutputStream(context.openFileOutput(EVENTS_FILE_NAME, Context.MODE_PRIVATE));

            // Write file format version.
            out.writeInt(LOG_FORMAT_VERSION);

            // Write events count.
            out.writeInt(index);
            // Write the most recent events.
            for (int i = min; i < max; i++) {
                // Events stay in the list after writing; only shutdown clears them.
                out.writeObject(events.get(i));
            }

            // Flush output file.
            out.flush();

            RtLogger.debug(LOG_PREFIX, "in writeEvents() - objects written: " + index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }

    }

    /**
     * Track unshare event.
     *
     * @param item       unshared item.
     * @param transferId unshare status.
     */
    public synchronized void trackUnshare(MediaEntity item, int transferId) {
        // The ID format must match the one used when the event was started; only that pending
        // event is reported.
        String eventID = item.getGlobalPersistentID() + "Unshare";
        Event event = findEvent(eventID);
        // Without a matching started event the unshare is not reported.
        if (event == null) {
            return;
        }

        try {
            JSONObject properties = new JSONObject();

            properties.put("Origination", getOriginName(event.getOrigination()));
            properties.put("Source", getSourceLabel(item));
            properties.put("Status", lookupName(transferId, unshareStatusNames));

            String type = getMediaTypeLabel(item);
            properties.put("Type", type);
            if ("RealTime".equals(type)) {
                addRealTimeProperties(item, properties);
            }

            addBaseProperties(properties);

            sendEvent("Unshare", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The event is removed even when building the properties failed, so it cannot be reported
        // twice.
        removeEvent(event);
    }

    /**
     * Returns true if it is real time mode.
     *
     * @return true if it is real time mode.
     */
    public synchronized boolean isRealTimeMode() {
        return realTimeMode;
    }

    private void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Set real time mode.
     *
     * @param isRealTimeMode set realtime mode.
     */
    public synchronized void setRealTimeMode(boolean isRealTimeMode) {
        this.realTimeMode = isRealTimeMode;
    }

    /**
     * Track download event.
     *
     * @param item       downloaded item.
     * @param transferId transfer status.
     */
    public synchronized void trackDownload(MediaEntity item, int transferId) {
        // Download events are keyed by the item's global ID plus its device ID, so the same item
        // downloaded to different devices is tracked separately.
        String eventID = item.getGlobalPersistentID() + "Download" + item.getDeviceID();
        Event event = findEvent(eventID);
        if (event == null) {
            return;
        }

        // Statuses 7 and 2 only update timing and return without reporting; 4, 3, 5 and 6 are
        // reported; any other code is ignored.
        switch (transferId) {
            // Waiting is recorded only for an event whose status is still 0, so a waiting report
            // after progress has started is ignored.
            case 7: // waiting
                if (event.getStatus() == 0) {
                    event.setStatus(7);
                    event.markPauseStart();
                }
                return;
            // A resume starts a new active period and folds the paused span into the event's
            // timing without reporting anything.
            case 2: // resumed
                event.markStart();
                event.addPausedTime();
                return;
            case 4: // success
                event.addTransferTime();
                break;
            case 3: // paused
                // A pause while already waiting or paused is ignored, so the time is not counted
                // twice and no duplicate event is sent.
                if (event.getStatus() == 7 ||
                        event.getStatus() == 3) {
                    return;
                }
                event.addTransferTime();
                event.markPauseStart();
                break;
            // An abort or error after waiting counts the elapsed time as paused; otherwise it
            // counts as active transfer time.
            case 5: // user abort
            case 6: // network error
                if (event.getStatus() == 7) {
                    event.addPausedTime();
                } else {
                    event.addTransferTime();
                }
                break;
            default:
                return;
        }
        // Only reported statuses are stored, so the event's status reflects the last one sent.
        event.setStatus(transferId);

        try {
            JSONObject properties = new JSONObject();

            properties.put("Origination", getOriginName(event.getOrigination()));
            properties.put("Source", getSourceLabel(item));
            properties.put("Trigger", lookupName(event.getTrigger(), triggerNames));

            // Format is added only for video items, and the cast assumes every video is a
            // MediaItem.
            if (item.isVideo()) {
                properties.put("Format", getMediaFormatLabel((MediaItem) item));
            }

            // Size is added for any MediaItem, video or not.
            if (item instanceof MediaItem) {
                properties.put("Size", formatSize(((MediaItem) item).getFileSize()));
            }

            // Both times are truncated to whole seconds separately before adding. For example,
            // 1,900 ms active and 1,900 ms paused give Active 1 and Total 2.
            properties.put("Active_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()));
            // Total is the active time plus the paused time.
            properties.put("Total_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()) + TimeUnit.MILLISECONDS.toSeconds(event.getPausedTime()));
            properties.put("Status", lookupName(transferId, downloadStatusNames));

            String type = getMediaTypeLabel(item);
            properties.put("Type", type);
            if ("RealTime".equals(type)) {
                addRealTimeProperties(item, properties);
            }

            addBaseProperties(properties);

            sendEvent("Download", properties);
        } catch (Exception e) {
            // Zeroing the status on failure makes the check below remove the event instead of
            // keeping it.
            transferId = 0;
            e.printStackTrace();
        }

        // Only a reported pause keeps the event for later updates; success, abort, error and a
        // failed send all remove it.
        if (transferId != 3) {
            if (transferId != 2) {
                removeEvent(event);
            }
        }
    }

    /**
     * Get default origin for tracking.
     *
     * @return default origin for tracking.
     */
    public synchronized int getDefaultOrigin() {
        return defaultOrigin;
    }


    /**
     * Checks run in a fixed order and the first match wins. For example, a mask with bit 8 set and
     * share state 4 gives "Shared_with_me", while share state 5 has bit 1 set, skips the first
     * check, misses 0x8403 and returns "Cloud".
     */
    private String getSourceLabel(MediaEntity item) {
        int location = item.getDeviceTypeMask();

        // All three conditions must hold: location bit 8, share state bit 4, and share state bit 1
        // clear.
        if ((location & 8) != 0
                && (item.getShareState() & 4) != 0
                && (item.getShareState() & 1) == 0) {
            return "Shared_with_me";
        }

        // Any of the 0x8403 location bits makes the item local; a non-MediaItem keeps
        // localFileLocation at 0 and so becomes "Local_Other".
        if ((location & 0x8403) != 0) {
            int localFileLocation = 0;
            if (item instanceof MediaItem) {
                localFileLocation = ((MediaItem) item).getLocalFileLocation();
            }
            if ((localFileLocation & 8) != 0) {
                return "Local_Camera";
            }
            if ((localFileLocation & 2) != 0) {
                return "Local_Download";
            }
            return "Local_Other";
        }

        // Reached only when no 0x8403 bit is set, so an item with both local and bit-8 location is
        // reported as local.
        if ((location & 8) != 0) {
            return "Cloud";
        }

        // Checked after the local and bit-8 tests; an item matching none of them is "Unknown".
        if ((location & 0x200) != 0) {
            return "Facebook";
        }

        return "Unknown";
    }

    /**
     * Find event with specific ID.
     *
     * @param eventID ID of the event to be found.
     * @return event with specific ID, null if none.
     */
    public synchronized Event findEvent(String eventID) {
        // A linear scan that returns the first event whose ID matches; callers rely on startEvent
        // never adding a second event with the same ID.
        for (Event event : events) {
            if (event.getEventId().equals(eventID)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Start new event.
     *
     * @param eventID event id of the event to be started.
     * @return new started event, or null if an event with this id exists.
     */
    public synchronized Event startEvent(String eventID) {
        // The type and origin are chosen before the duplicate check, so the real-time flag is
        // cleared even when no event is created.
        int origin = getDefaultOrigin();
        int type;
        // Offline mode takes priority and gives type 8 with the default origin; isOfflineMode
        // currently always returns false.
        if (isOfflineMode()) {
            type = 8;
        } else {
            // Real-time mode forces type 9 and origin 18 for this one event and then turns the
            // mode off.
            if (isRealTimeMode()) {
                type = 9;
                origin = 18;
                setRealTimeMode(false);
            } else {
                type = getDefaultEventType();
            }
        }

        Event event = null;
        // A duplicate ID leaves the existing event untouched and returns null, so callers must
        // treat null as already tracking.
        if (findEvent(eventID) == null) {
            event = new Event(type, origin, eventID);
            events.add(event);
        }

        // A new event is already in the list when returned, and a tracking method with the same ID
        // will find it.
        return event;
    }

    /**
     * Remove event.
     *
     * @param event event to remove.
     */
    public synchronized void removeEvent(Event event) {
        events.remove(event);
    }


    /**
     * account_ID repeats the user GUID also written as user_guid by addDeviceProperties.
     */
    private void addAccountProperties(JSONObject properties) {
        try {
            properties.put("accumulated_revenue_direct", "");
            properties.put("account_ID", getUserGuid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendEvent(String eventName, JSONObject properties) {
    }

    public void onPause() {

    }

    private void onStart() {

    }

    private void onResume() {

    }

    /**
     * Reports directly without a pending event, and any failure is swallowed.
     */
    public void trackRealTimePublished(MediaEntity item) {
        try {
            JSONObject properties = new JSONObject();
            addBaseProperties(properties);
            addRealTimeProperties(item, properties);

            sendEvent("RealTime_Published", properties);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the real-time fields through a wrapper around the item. JSONException propagates, so
     * callers must catch it.
     */
    private void addRealTimeProperties(MediaEntity item, JSONObject properties) throws JSONException {
        RTEventTrackerWrapper data = new RTEventTrackerWrapper(item);
        String gen = data.getGenerationTypeName();
        String sel = data.getSelectionTypeName();
        String base = data.getBaseTypeName();
        String source = data.getGlobalPersistentId();
        properties.put("RT_Generation_Type", gen);
        properties.put("RT_Selection_Type", sel);
        // The base type is optional and is left out rather than written as null.
        if (base != null) {
            properties.put("RT_Base_Type", base);
        }
        properties.put("RT_Source_id", source);
    }

    /**
     * Track send to event.
     *
     * @param item        sent item.
     * @param transferId  transfer status.
     * @param destination destination.
     * @param service     connection type.
     */
    public synchronized void trackSendTo(MediaEntity item, int transferId, String destination, int service) {
        // Send events are keyed by item ID plus destination text, so sending one item to two
        // destinations tracks two events.
        String eventID = item.getGlobalPersistentID() + "Send_To" + destination;
        Event event = findEvent(eventID);
        if (event == null) {
            return;
        }

        // Same status handling as trackDownload, but this method does not store the new status and
        // removes the event after any reported status, including pause.
        switch (transferId) {
            case 7: // waiting
                if (event.getStatus() == 0) {
                    event.setStatus(7);
                    event.markPauseStart();
                }
                return;
            case 2: // resumed
                event.markStart();
                event.addPausedTime();
                return;
            case 4: // success
                event.addTransferTime();
                break;
            case 3: // paused
                if (event.getStatus() == 7 ||
                        event.getStatus() == 3) {
                    return;
                }
                event.addTransferTime();
                event.markPauseStart();
                break;
            case 5: // user abort
            case 6: // network error
                if (event.getStatus() == 7) {
                    event.addPausedTime();
                } else {
                    event.addTransferTime();
                }
                break;
            default:
                return;
        }

        try {
            JSONObject properties = new JSONObject();
            properties.put("Origination", getOriginName(event.getOrigination()));
            properties.put("Source", getSourceLabel(item));
            properties.put("Destination", getConnectionType(service));
            properties.put("Trigger", lookupName(event.getTrigger(), triggerNames));
            properties.put("Status", lookupName(transferId, sendStatusNames));
            addBaseProperties(properties);

            sendEvent("Send_To", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a failed send, so each started send event is reported at most once.
        removeEvent(event);
    }

    /**
     * Track camera roll stats.
     *
     * @param videoCount number of videos in camera roll.
     * @param photoCount number of photos in camera roll.
     */
    public synchronized void trackCameraRollStats(int videoCount, int photoCount) {
        // The last report time persists in preferences; 0 on first use makes the difference below
        // large enough to report.
        long lastTrackedMilli = PreferenceStore.getLong("camera_roll_stats", 0L);
        long milli = System.currentTimeMillis();
        // Reuses the 30-day limit as a minimum interval, so at most one report goes out per 30
        // days.
        if (milli - lastTrackedMilli > LOG_STRING_MAX_MILLI_SECS) {

            try {
                JSONObject properties = new JSONObject();
                properties.put("Video_Count", videoCount);
                properties.put("Photo_Count", photoCount);

                addBaseProperties(properties);

                sendEvent("Camera_Roll_Stats", properties);

                // The timestamp is saved only after a send without exception, so a failure is
                // retried on the next call.
                PreferenceStore.putLong("camera_roll_stats", milli);
            } catch (Exception e) {
                // Consume.
            }
        }
    }

    /**
     * Returns true if it is offline mode.
     *
     * @return true if it is offline mode.
     */
    public synchronized boolean isOfflineMode() {
        // Always online.
        return false;
    }

    /**
     * Matches a single code only; a combined value such as 3 (two flags) falls through to null,
     * which getMediaFormatLabel turns into "unknown".
     */
    private String getVideoCodecName(int codecs) {
        switch (codecs) {
            case -1:
                return "ANY";
            case 0:
                return "NONE";
            case 16384:
                return "OTHER";
            case 1:
                return "H264";
            case 2:
                return "MPEG4";
            case 4:
                return "VP6";
            case 8:
                return "WebM";
            case 16:
                return "RV20";
            case 32:
                return "RV30";
            case 64:
                return "RV40";
            case 128:
                return "WMV1";
            case 256:
                return "WMV2";
            case 512:
                return "WMV3";
            case 1024:
                return "WVC1";
            case 2048:
                return "MP43";
            case 4096:
                return "DIV2";
        }

        return null;
    }

    private void onStop() {

    }

    /**
     * Like the video table, only exact single codes map to names; anything else yields null.
     */
    private String getAudioCodecName(int codecs) {
        switch (codecs) {
            case -1:
                return "ANY";
            case 0:
                return "NONE";
            case 16384:
                return "OTHER";
            case 1:
                return "AAC";
            case 2:
                return "MP3";
            case 4:
                return "AC3";
            case 8:
                return "Raac";
            case 16:
                return "Cook";
            case 64:
                return "Atrc";
            case 128:
                return "Ralf";
            case 32:
                return "Sipr";
            case 256:
                return "161";
            case 512:
                return "162";
        }

        return null;
    }

    /**
     * Unlisted container codes such as 7 yield null.
     */
    private String getContainerName(int container) {
        switch (container) {
            case -1:
                return "OTHER";
            case 0:
                return "UNKNOWN";
            case 1:
                return "MP4";
            case 2:
                return "MOV";
            case 4:
                return "AVI";
            case 6:
                return "FLV";
            case 3:
                return "DMF";
            case 10:
                return "WMV";
            case 5:
                return "MKV";
            case 9:
                return "RM";
            case 8:
                return "TS";
            case 11:
                return "MPEGPS";
            case 13:
                return "MPEGRAW";
            case 12:
                return "WEBM";
        }

        return null;
    }

    /**
     * The first true test wins, so an item that is both a photo and an album is labelled "Photo".
     */
    private String getMediaTypeLabel(MediaEntity item) {
        if (item.isPhoto()) {
            return "Photo";
        }
        if (item.isEventGroup()) {
            return "Event";
        }
        if (item.isAlbum()) {
            return "Album";
        }
        // Real-time items are checked before plain video, so a real-time video is labelled
        // "RealTime", not "Video".
        if (item.isRealTimesVideo() || item.isVideoStory()) {
            return "RealTime";
        }
        if (item.isVideo()) {
            return "Video";
        }
        return "Unknown";
    }

    /**
     * Codes 3 and 16 are not listed and, like any other unlisted code, give "Unknown"; 5 and 14
     * share the same label.
     */
    private String getOriginName(int origin) {
        switch (origin) {
            case 0:
                return "Albums";
            case 1:
                return "Recent";
            case 2:
                return "First_Run";
            case 4:
                return "Shared";
            case 5:
                return "Photos_Videos";
            case 6:
                return "Web";
            case 7:
                return "Settings";
            case 8:
                return "Video_Player";
            case 9:
                return "Camera_Roll";
            case 10:
                return "Shared_By_Me";
            case 11:
                return "Shared_To_Me";
            case 12:
                return "Facebook";
            case 13:
                return "Empty_Collection";
            case 14:
                return "Photos_Videos";
            case 15:
                return "Cloud";
            case 17:
                return "Local_Storage";
            case 18:
                return "Remote_Device";
            case 19:
                return "Push_Notification";
            case 20:
                return "RealTimes";
            case 21:
                return "Notifications";
        }

        return "Unknown";
    }

    private String getConnectionType(int con) {
        return "Connected__Other";
    }

    @Override
    public void handleNotification(String notificationName, Object parameter, Object source) {

    }

    /**
     * Returns "Unknown" for a missing key, so callers never get null back.
     */
    private String lookupName(int triggerId, HashMap<Integer, String> dic) {
        String label = dic.get(triggerId);
        if (label == null) {
            label = "Unknown";
        }
        return label;
    }

    /**
     * Builds "container-video-audio", with "unknown" for any part the lookup tables do not cover.
     * For example, container 5, video 8 and audio 99 give "MKV-WebM-unknown".
     */
    private String getMediaFormatLabel(MediaItem item) {
        int deviceType = item.getDeviceTypeMask();
        String container;
        String vcodec;
        String acodec;
        // With mask bit 0x200 set, the item's own codes are ignored and code 1 is used for all
        // three parts, giving "MP4-H264-AAC".
        if ((deviceType & 0x200) != 0) {
            container = getContainerName(1);
            vcodec = getVideoCodecName(1);
            acodec = getAudioCodecName(1);
        } else {
            container = getContainerName(item.getContainerFileType());
            vcodec = getVideoCodecName(item.getVideoCodecs());
            acodec = getAudioCodecName(item.getAudioCodecs());
        }
        // Null checks after the lookups keep "null" out of the combined label.
        if (container == null) {
            container = "unknown";
        }
        if (vcodec == null) {
            vcodec = "unknown";
        }
        if (acodec == null) {
            acodec = "unknown";
        }
        return container + "-" + vcodec + "-" + acodec;
    }

    /**
     * The long division by 1024 drops the remainder before formatting, so the text always ends in
     * ".00". For example, 3,000,000 gives 2929, shown as "2929.00". Locale.US keeps the decimal
     * point fixed.
     */
    private String formatSize(long size) {
        long mb = size / 1024;
        return String.format(Locale.US, "%.2f", Double.valueOf(mb));
    }

    private void onAccountChanged(String email) {

    }

    /**
     * Device fields go first, then account fields; both helpers catch their own exceptions, so a
     * failure leaves the properties partly filled.
     */
    private void addBaseProperties(JSONObject properties) {
        addDeviceProperties(properties);
        addAccountProperties(properties);
    }

    /**
     * Track RealTimeCreator event.
     *
     * @param data event tracker data.
     */
    public void trackRealTimeCreator(EventTrackerData data) {
        // Reports straight from the supplied data without a pending event. A null type object or
        // any JSON failure drops the whole report silently.
        try {
            JSONObject properties = new JSONObject();
            addBaseProperties(properties);
            String gen = data.getGenerationType().getName();
            String sel = data.getSelectionType().getName();
            String base = data.getBaseType().getName();
            String source = data.getSourceId();
            properties.put("RT_Generation_Type", gen);
            properties.put("RT_Selection_Type", sel);
            properties.put("RT_Source_id", source);
            // The base type is written only for saved types, though its name is read for every
            // call.
            if (data.isSavedType()) {
                properties.put("RT_Base_Type", base);
            }
            properties.put("Saved", data.isSaved());
            properties.put("Saved_As", data.isSavedAs());
            properties.put("Select_Content", data.getSelectContentCount());
            properties.put("Remix", data.getRemixCount());
            properties.put("Select_Filter", data.getSelectFilterCount());
            properties.put("Select_Music", data.getSelectMusicCount());
            properties.put("Select_Transition", data.getSelectTransitionCount());
            properties.put("Video_Play", data.getVideoPlayCount());
            properties.put("Music", data.getMusicType());
            properties.put("Video_Count", data.getVideoCount());
            properties.put("Photo_Count", data.getPhotoCount());
            properties.put("Item_Count", data.getSelectedItemCount());
            properties.put("Filter", data.getFilterName());
            properties.put("Transition", data.getTransitionName());
            properties.put("Edit", data.isTitleEdited());
            properties.put("Content_Length", data.getContentLength());
            properties.put("Origination", getOriginName(getDefaultEventType()));
            properties.put("Trim_Count", data.getTrimCount());
            properties.put("Copy_Scene_Count", data.getCopySceneCount());
            properties.put("Edit_Slide_Title", data.isSlideTitleEdited());
            properties.put("Edit_Slide_Descrip", data.isSlideDescriptionEdited());
            properties.put("Watermark", data.getWatermark());
            properties.put("Add_Photo", data.getAddedPhotoCount());
            properties.put("Add_Video", data.getAddedVideoCount());
            properties.put("Remove_Photo", data.getRemovedPhotoCount());
            properties.put("Remove_Video", data.getRemovedVideoCount());
            sendEvent("RealTime_Creator", properties);
        } catch (Exception e) {
            // do nothing.
        }
    }

    /**
     * Track photo collage event.
     *
     * @param settings settings used to create collage.
     */
    public synchronized void trackCollage(PhotoCollageSettings settings) {
        // A fixed ID, so only one collage can be pending at a time, and this method reports
        // nothing unless startEvent was called with the same ID.
        String eventID = "RealTimes_Collage";
        Event event = findEvent(eventID);
        if (event == null) {
            return;
        }

        // Starts from the properties already stored on the event, so keys set earlier are kept
        // unless overwritten below. "Saved" is always true here.
        try {
            // Set event properties.
            JSONObject properties = new JSONObject(event.getEventProperties());
            properties.put("Origination", getOriginName(event.getOrigination()));
            properties.put("Type", settings.getName());
            properties.put("Edit", settings.isEdited());
            properties.put("Saved_Photo", settings.isSavedPhoto());
            properties.put("Saved", true);
            properties.put("Photo_Count", settings.getPhotoCount());
            properties.put("Add_Photo", settings.getAddedPhotoCount());
            properties.put("Remove_Photo", settings.getRemovedPhotoCount());
            properties.put("Change_Layout", settings.isLayoutChanged());
            properties.put("Pan_Zoom", settings.isPanZoomed());
            properties.put("Border_Size", settings.getBorderSize());
            properties.put("Border_Radius", settings.getBorderRadius());
            properties.put("Border_Color", settings.isColorBorder());
            properties.put("Border_Texture", settings.getBorderTexture());
            properties.put("Sticker_selector", settings.isStickerSelectorShown());
            properties.put("Sticker_added", settings.isStickerAdded());
            properties.put("Sticker_count", settings.getStickerCount());
            // putOpt skips a null value, so the sticker group and ID keys are left out when the
            // settings have none.
            properties.putOpt("Sticker_group", settings.getStickerGroups());
            properties.putOpt("Sticker_id", settings.getStickerIds());
            properties.put("Re-order", settings.isReordered());

            addBaseProperties(properties);
            sendEvent("RealTimes_Collage", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Removing the event after the attempt means a second call needs a new startEvent.
        removeEvent(event);
    }

    /**
     * Fixed partner identifiers; getName returns the text label given to each constant.
     */
    public enum Partner {
        VERIZON_JMA("Verizon_JMA"),
        VERIZON_CLOUD("Verizon_CloudApp"),
        VERIZON_STANDALONE("Verizon_Standalone"),
        VODAFONE_STANDALONE("Vodafone_Standalone"),
        DEUTSCHE_TELEKOM("DeutscheTelekom_Standalone"),
        KDDI("KDDI"),
        VODAFONE("Vodafone"),
        VIVO("Vivo"),
        CLARO("Claro"),
        OPEN_EXCHANGE("OpenExchange"),
        GALLAVIO("Gallavio"),
        VERIZON_MESSAGING("VZMessaging");

        private String mName;

        Partner(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
