package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Scans the device's media store on a background thread and registers the found
 * media items with the media library. Requests are queued as prioritized messages;
 * a message of higher priority interrupts a running scan.
 */
public final class MediaScanner
        implements Runnable,
                   MediaScannerConnection.MediaScannerConnectionClient {

    // Callbacks

    public interface UriRequestCallback {
        public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner mediaScanner, Uri uri, MediaItem mediaItem);
    }

    public interface PathRequestCallback {
        public void onPathResolved(MediaScanner scanner, String path, MediaItem mi);
    }

    public interface MediaItemsScanCallback {
        public void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int scanTypes, long sinceMillis, int requestId, int mediaTypes);
    }

    // Static members

    private static MediaScanner instance;
    private static int refCount;
    private static int messageSequence;

    // Members

    private final Object lock = new Object();
    private Context context;
    private Thread scanThread;
    private Semaphore scanSemaphore;
    private boolean scanResult;

    // scan state
    private MediaStoreObserver videoObserver;
    private MediaStoreObserver imageObserver;
    private MediaStoreObserver audioObserver;
    private long mostRecentVideoDate;
    private long mostRecentPhotoDate;
    private long mostRecentMusicDate;
    private boolean observing;
    private ArrayList<MediaFolder> scanRoots;
    private ArrayList<MediaFolder> scanRootList;
    private boolean flashMode;
    private volatile boolean aborting;

    // scan pause state
    private volatile int suspendCount;
    private volatile Object suspendLock;
    private ScanMessage2 currentMessage;
    private long pauseStart; // start of time window during which media items are paused
    private long pauseEnd; // end of time window during which media items are paused

    // message queue
    private PriorityBlockingQueue<ScanMessage2> messageQueue;

    // Public Static API

    // creates a new media scanner
    public MediaScanner(Context context) {
        // create the context
        this.context = context;

        // init state
        scanRootList = new ArrayList<MediaFolder>(2);
        // -1 marks a bound as unset; while pauseStart is -1 nothing is paused.
        pauseStart = pauseEnd = -1;
        messageQueue = new PriorityBlockingQueue<ScanMessage2>();
        // The scanner thread starts before INIT is queued; take() simply blocks until the message
        // arrives.
        scanThread = new Thread(this, "scanner");
        scanThread.setPriority(Thread.MIN_PRIORITY);
        scanThread.start();

        requestInit2();
    }

    // releases one reference; the last one shuts the scanner down
    public static synchronized void release() {
        // Extra releases are tolerated: the count is clamped back to zero and the instance
        // dropped.
        if (--refCount <= 0) {
            if (instance != null) {
                try {
                    instance.close();
                } catch (IOException e) {
                }
            }
            refCount = 0;
            instance = null;
        }
    }

    // acquires a reference to the media scanner, creating it on first use
    public static synchronized void acquire(Context context) {
        // The application context is kept so the long-lived scanner does not hold on to an
        // activity.
        if (refCount == 0) {
            instance = new MediaScanner(context.getApplicationContext());
        }
        refCount++;
    }

    // returns the instance of the scanner, if any
    public static synchronized MediaScanner getInstance() {
        return instance;
    }

    // Public Instance API

    // query all matching mediaType items
    public void requestMediaItemsForScanTypes2(int scanTypes, long sinceMillis, int requestId, MediaItemsScanCallback callback) {
        // if no callback, no-op
        if (callback == null)
            return;

        // synchronize
        synchronized (lock) {
            // log
            logInfo("requestMediaItemsForScanTypes(" + sinceMillis + ")");

            // post the message
            enqueue(new MediaItemsScanMessage(scanTypes, sinceMillis, requestId, callback));
        }
    }

    // query a media item given a uri
    public void requestMediaItemForUri2(Uri uri, UriRequestCallback callback) {
        // if no callback, no-op
        if (callback == null)
            return;

        // synchronize
        synchronized (lock) {
            // log
            logInfo("requestMediaItemForUri(" + uri + ")");

            // post the message
            enqueue(new UriRequestMessage(uri, callback));
        }
    }

    // registers or unregisters roots
    public void registerRoot(String deviceID, File dir) throws IOException {
        synchronized (lock) {
            for (int i = 0; i < scanRootList.size(); ++i) {
                MediaFolder dir2 = (MediaFolder)scanRootList.get(i);
                // A device ID holds at most one root; re-registering replaces the earlier folder.
                if (dir2.deviceID.equals(deviceID)) {
                    scanRootList.remove(i);
                    break;
                }
            }

            MediaFolder dir2 = new MediaFolder(deviceID, dir);
            scanRootList.add(dir2);
            sortRoots();

            // log
            logInfo("registered: " + dir2);
        }
    }

    public void unregisterRoot(String deviceID) {
        synchronized (lock) {
            for (int i = 0; i < scanRootList.size(); ++i) {
                MediaFolder dir2 = (MediaFolder)scanRootList.get(i);
                if (dir2.deviceID.equals(deviceID)) {
                    scanRootList.remove(i);

                    // log
                    logInfo("de-registered: " + dir2);
                    break;
                }
            }

            sortRoots();
        }
    }

    // suspends the background media scanner processing
    public void suspend() {
        synchronized (lock) {
            // increment suspension count
            suspendCount++;

            // if first suspension
            if (suspendCount == 1) {
                // log
                logInfo("suspending");

                // post the message
                enqueue(new ScanMessage2(ScanMessage2.SUSPEND, null));

                // let scanner run for a bit so it can get suspended
                Thread.yield();
            }
        }
    }

    // resumes the background media scanner processing
    public void resume() {
        synchronized (lock) {
            // check state
            if (suspendCount == 0)
                throw new IllegalStateException();

            // decrement suspension count
            suspendCount--;

            // if last suspension
            if (suspendCount == 0) {
                // log
                logInfo("resuming");

                // wake up any sleeping threads
                enqueue(new ScanMessage2(ScanMessage2.RESUME, null));

                // flush pending suspension messages
                for (Iterator<ScanMessage2> iter = messageQueue.iterator(); iter.hasNext(); ) {
                    ScanMessage2 msg = iter.next();
                    if (msg.type == ScanMessage2.SUSPEND)
                        iter.remove();
                }
            }
        }
    }

    // is called when recording stops.
    public void noteStopRecording() {
        synchronized (lock) {
            // log
            logInfo("noteStopRecording");

            // remember when recording ended
            pauseEnd = System.currentTimeMillis();
        }
    }

    // returns the MediaItemGroup which contains the mediaItem at the given path
    public MediaItemGroup getMediaItemGroup(String path) {
        // find owning root
        MediaFolder dir = ownerOfPath(path);
        if (dir == null) {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }

        // return appropriate album group
        return getOrCreateGroup(path, false, dir);
    }

    // checks the scanner paused state
    // returns 1 if the given mediaItem should be paused, 0 otherwise
    int checkPausedState(MediaItem mediaItem) {
        synchronized (lock) {
            // check if recording is in progress
            long now = System.currentTimeMillis();
            // Items are paused from pauseStart until 6 seconds after pauseEnd, e.g. recording
            // ending at t gives a window until t+6000 ms; with pauseEnd -1 the window stays open.
            if ((pauseStart != -1) && (now >= pauseStart) && ((pauseEnd == -1) || (now < (pauseEnd + 6000)))) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    // checks if the scan was aborted
    void checkAborted() throws AbortedException {
        synchronized (lock) {
            if (aborting)
                throw new AbortedException();
        }
    }

    private void noOp() {
    }

    private void waitForSuspend() {
        synchronized (suspendLock) {
            try {
                suspendLock.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    // package api
    void logErrorWithThrowable(String msg, Throwable error) {
        RtLogger.errorWithThrowable("RP-MediaScanner", msg, error);
    }

    void logError(String msg) {
        RtLogger.debug("RP-MediaScanner", msg);
    }

    void logInfo(String msg) {
        RtLogger.info("RP-MediaScanner", msg);
    }

    ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    void scanDirectory(String dir) {
        File dirFile = new File(dir);
        File[] files = dirFile.listFiles();
        // listFiles returns null when the path is not a readable directory, which throws here;
        // fixDownloadFolder catches it.
        final String[] paths = new String[files.length];
        final HashSet<String> scannedPaths = new HashSet<String>();

        if (files.length > 0) {
            int ix = 0;
            for (File file : files) {
                paths[ix++] = file.getAbsolutePath();
            }

            final Semaphore done = new Semaphore(0);

            MediaScannerConnection.scanFile(
                    context,
                    paths,
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            scannedPaths.add(path);
                            // Completion is tracked by distinct paths, so the wait ends once every
                            // listed file has reported once.
                            if (scannedPaths.size() >= paths.length)
                                done.release();
                        }
                    });

            try {
                done.acquire();
            } catch (InterruptedException e) {
            }
        }
    }

    boolean scanFileSync(String filePath) {
        // pause the watcher
        pauseObservers();

        try {
            // reset the semaphore
            scanSemaphore = new Semaphore(0);

            // issue new scan request
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{ filePath },
                    null,
                    this);

            // semaphore will be released when scan completes
            try {
                scanSemaphore.acquire();
            } catch (InterruptedException e) {
            }

            // free the semaphore
            scanSemaphore = null;
        } finally {
            // resume the watcher
            releaseObservers();
        }

        return scanResult;
    }

    Date getFileDate(String path) {
        File file = new File(path);
        long time = file.lastModified();
        if (time > 0) {
            return new Date(time);
        }
        long now = System.currentTimeMillis();
        // A file with no readable modification time is dated one week back, e.g. now minus
        // 604,800,000 ms.
        long week = now - (7 * 24 * 60 * 60 * 1000);
        return new Date(week);
    }

    MediaFolder findRootForPath(String path) {
        // exclude download folders
        AppConfig config = AppConfigProvider.getAppConfig();
        // Paths inside the download and voice narration folders never belong to a root, wherever
        // they sit.
        if (path.contains(config.getDownloadedImageDirectoryName())) {
            return null;
        }

        if (path.contains(config.getVoiceNarrationsDirectoryName())) {
            return null;
        }

        // Uses the per-scan snapshot, so this is valid only between notifyScanStarting and
        // notifyScanDone.
        for (MediaFolder dir : scanRoots) {
            if (path.startsWith(dir.canonicalPath))
                return dir;
        }
        return null;
    }

    MediaItemGroup getOrCreateGroup(String path, boolean hasContentsCached, MediaFolder root) {
        // get the parent-path
        String parentPath = PathUtils.getParentPath(path);

        // get the album group
        MediaItemGroup group = hasContentsCached ? root.groups.get(parentPath) : null;

        // if it does not exist
        if (group == null) {
            // create it
            group = new AlbumGroup();

            // compute parameters
            String persistentID = "local://" + root.deviceID + "/" + parentPath;
            String title = PathUtils.getFileName(parentPath);

            // compute date
            Date date = getFileDate(parentPath);

            // init properties
            group.setPersistentID(persistentID);
            group.setTitle(title);
            group.setDeviceID(root.deviceID);
            group.setLibraryInsertionDate(date);
            group.setLastModificationDate(date);

            // remember the group
            if (hasContentsCached) {
                root.groups.put(parentPath, group);
            }
        }

        // return the media item group
        return group;
    }

    // converts a real path to a scanner path
    public String toScannerUri(String path) {
        return "sbx:/" + path;
    }

    @Override
    public void onMediaScannerConnected() {
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // set the scan result
        scanResult = uri != null;

        // signal scan operation to allow proceeding
        scanSemaphore.release();
    }

    // Private API

    public int countPathItems(String path, boolean cache) {
        // find owning root
        MediaFolder dir = ownerOfPath(path);
        if (dir == null) {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }

        // Owner lookup throws for paths outside every registered root.
        return dir.getFlagsForPath(path, cache);
    }

    private void initState() {
        synchronized (lock) {

            mostRecentVideoDate = PreferenceStore.getLong(preferenceKeyFor(1), 0);
            mostRecentPhotoDate = PreferenceStore.getLong(preferenceKeyFor(2), 0);
            mostRecentMusicDate = PreferenceStore.getLong(preferenceKeyFor(4), 0);

            // log
            logInfo("init: most-recent-date-added-video: " + mostRecentVideoDate);
            logInfo("init: most-recent-date-added-photo: " + mostRecentPhotoDate);
            logInfo("init: most-recent-date-added-music: " + mostRecentMusicDate);
        }

        // start observing
        startObserving();

        // log
        logInfo("inited");
    }

    private void quit() {
        // log
        logInfo("quitting");

        // stop observing
        stopObserving();

        // free roots
        scanRootList.clear();
    }

    private void enqueue(ScanMessage2 msg) {
        // enqueue the message
        messageQueue.put(msg);

        // if current operation needs to be canceled
        if ((currentMessage != null) && (msg.type > currentMessage.type)) {
            // interrupt current operation
            ScanMessage2 canceledMsg = interruptCurrent();

            // if not a quit or resume message or matching suspend message
            if ((canceledMsg != null) && !messageQueue.contains(canceledMsg) && !((msg.type == ScanMessage2.QUIT) || ((msg.type == ScanMessage2.RESUME) && (currentMessage.type == ScanMessage2.SUSPEND)))) {
                // re-enqueue the current message
                messageQueue.put(currentMessage);
            }
        }
    }

    private void pauseObservers() {
        if (videoObserver != null)
            videoObserver.pause();
        if (imageObserver != null)
            imageObserver.pause();
        if (audioObserver != null)
            audioObserver.pause();
    }

    private void releaseObservers() {
        if (videoObserver != null)
            videoObserver.resume();
        if (imageObserver != null)
            imageObserver.resume();
        if (audioObserver != null)
            audioObserver.resume();
    }

    private void startObserving() {
        if (!observing) {
            try {
                audioObserver = new MediaStoreObserver(this);
                // Note the observer named audio watches the video store and the one named video
                // watches the audio store; each register failure leaves that observer null.
                context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, audioObserver);
                logInfo("start observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception ex) {
                audioObserver = null;
            }

            try {
                imageObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
                logInfo("start observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception ex) {
                imageObserver = null;
            }

            try {
                videoObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
                logInfo("start observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception ex) {
                videoObserver = null;
            }

            // Set even if some registrations failed, so startObserving does not retry.
            observing = true;
        }
    }

    private void stopObserving() {
        if (observing) {
            // Cleared first so a second call does nothing; each unregister is guarded so one
            // failure does not skip the others.
            observing = false;

            try {
                if (videoObserver != null) {
                    context.getContentResolver().unregisterContentObserver(videoObserver);
                    logInfo("stopped observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception ex) {
            } finally {
                videoObserver = null;
            }

            try {
                if (imageObserver != null) {
                    context.getContentResolver().unregisterContentObserver(imageObserver);
                    logInfo("stopped observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception ex) {
            } finally {
                imageObserver = null;
            }

            try {
                if (audioObserver != null) {
                    context.getContentResolver().unregisterContentObserver(audioObserver);
                    logInfo("stopped observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception ex) {
            } finally {
                audioObserver = null;
            }
        }
    }

    public void close() throws IOException {
        requestQuit2();
    }

    private void requestInit2() {
        synchronized (lock) {
            // log
            logInfo("requestInit()");

            // post the message
            enqueue(new ScanMessage2(ScanMessage2.INIT, null));
        }
    }

    private void requestQuit2() {
        synchronized (lock) {
            // log
            logInfo("requestQuit()");

            // cancel pending messages
            messageQueue.clear();

            // post the message
            enqueue(new ScanMessage2(ScanMessage2.QUIT, null));
        }
    }

    // @return the message that was canceled, if any
    private ScanMessage2 interruptCurrent() {
        ScanMessage2 canceledMsg = null;

        if (currentMessage != null) {
            // see if we can cancel the current operation
            switch (currentMessage.type) {
                case ScanMessage2.FULL_SCAN:
                case ScanMessage2.FLASH_SCAN:
                case ScanMessage2.INCREMENTAL_SCAN:
                case ScanMessage2.FILE_SCAN:
                case ScanMessage2.PATH_REQUEST:
                    canceledMsg = currentMessage;
                    // Scans check this flag through checkAborted and stop with AbortedException at
                    // their next check.
                    aborting = true;
                    for (MediaFolder dir : scanRootList) {
                        dir.cancelReconcile();
                    }
                    break;

                // A suspended scanner sits in waitForSuspend; waking its monitor lets the higher
                // message run.
                case ScanMessage2.SUSPEND:
                    canceledMsg = currentMessage;
                    aborting = true;
                    synchronized (suspendLock) {
                        suspendLock.notifyAll();
                    }
                    break;

                default:
                    break;
            }
        }

        return canceledMsg;
    }

    /**
     * Longest canonical path first, so a nested root matches a path before its parent root in
     * ownerOfPath.
     */
    private void sortRoots() {
        Collections.sort(scanRootList,
                new Comparator<MediaFolder>() {
                    public int compare(MediaFolder dir1, MediaFolder dir2) {
                        // Length difference is safe from overflow since path lengths are
                        // non-negative ints.
                        return dir2.canonicalPath.length() - dir1.canonicalPath.length();
                    }
                });
    }

    // media types: 1 = video, 2 = photo, 4 = music
    private String preferenceKeyFor(int mediaType) {
        switch (mediaType) {
            case 1:
                return "scanner_most_recent_date_added_video";

            case 2:
                return "scanner_most_recent_date_added_photo";

            case 4:
                return "scanner_most_recent_date_added_music";

            default:
                logInfo("??: " + mediaType);
                return null;
        }
    }

    long getMostRecentDate(int mediaType) {
        synchronized (lock) {
            switch (mediaType) {
                case 1:
                    return mostRecentVideoDate;

                case 2:
                    return mostRecentPhotoDate;

                case 4:
                    return mostRecentMusicDate;

                default:
                    logInfo("??: " + mediaType);
                    return 0;
            }
        }
    }

    /**
     * Writes both the field and the persisted preference; an unknown type stores under a null key.
     */
    void setMostRecentDate(int mediaType, long dateSecs) {
        synchronized (lock) {
            switch (mediaType) {
                case 1:
                    mostRecentVideoDate = dateSecs;
                    logInfo("set most-recent-date-added-video: " + dateSecs);
                    break;

                case 2:
                    mostRecentPhotoDate = dateSecs;
                    logInfo("set most-recent-date-added-photo: " + dateSecs);
                    break;

                case 4:
                    mostRecentMusicDate = dateSecs;
                    logInfo("set most-recent-date-added-music: " + dateSecs);
                    break;

                default:
                    logInfo("??: " + mediaType);
                    break;
            }

            // update the preference
            PreferenceStore.putLong(preferenceKeyFor(mediaType), dateSecs);
        }
    }

    public void requestFullScan2(Object payload) {
        synchronized (lock) {
            // if a full scan is pending, no-op
            if (findPendingMessage(ScanMessage2.FULL_SCAN) != null) {
                return;
            }

            // log
            logInfo("requestFullScan()");

            // post the message
            enqueue(new ScanMessage2(ScanMessage2.FULL_SCAN, payload));
        }
    }

    public void requestFlashScan2(Object payload) {
        synchronized (lock) {
            // if a flash scan is pending, no-op
            if (findPendingMessage(ScanMessage2.FLASH_SCAN) != null) {
                return;
            }

            // log
            logInfo("requestFlashScan()");

            // post the message
            enqueue(new ScanMessage2(ScanMessage2.FLASH_SCAN, payload));
        }
    }

    public void requestIncrementalScan2(int scanTypes, Object tag) {
        synchronized (lock) {
            // get pending message -- if any
            IncrementalScanMessage msg = (IncrementalScanMessage) findPendingMessage(ScanMessage2.INCREMENTAL_SCAN);
            // A pending scan is widened in place when tags match or the new tag fills an untagged
            // message, saving a second scan.
            if ((msg != null) && (msg.payload == tag || (tag != null && msg.payload == null))) {
                // log
                logInfo("requestIncrementalScan(" + scanTypes + ") [UPGRADE]");

                // upgrade pending message to include scan types
                msg.scanTypes |= scanTypes;
                msg.payload = tag;
            } else {
                // log
                logInfo("requestIncrementalScan(" + scanTypes + ")");

                // post the message
                enqueue(new IncrementalScanMessage(scanTypes, tag));
            }
        }
    }

    public void run() {
        // run the messages
        for (boolean quit = false; !quit; ) {
            // take message -- block if none
            ScanMessage2 msg = null;
            try {
                // take() blocks while the queue is empty; an interrupt just retries, so only a
                // QUIT message ends the loop.
                msg = messageQueue.take();
            } catch (InterruptedException ex) {
                continue;
            }

            // decide what to do
            synchronized (lock) {
                // a suspend message waits on a fresh lock
                if (msg.type == ScanMessage2.SUSPEND)
                    suspendLock = new Object();
                currentMessage = msg;
            }

            // dispatch message
            try {
                dispatch(msg);
            } catch (Exception ex) {
                // aborted operations are not logged
                if (!(ex instanceof AbortedException)) {
                    logErrorWithThrowable("run", ex);
                }
            }

            // detect completion quit messages
            quit = (msg.type == ScanMessage2.QUIT);

            // clear the message
            synchronized (lock) {
                // Clearing aborting here means an abort only affects the message that was current
                // when it was raised.
                currentMessage = null;
                suspendLock = null;
                aborting = false;
            }
        }
    }

    private int countMediaItems(int mediaType) {
        // get the media library
        MediaLibrary library = MediaLibrary.getInstance();

        // count all matching media items
        int count = 0;
        synchronized (lock) {
            // iterate roots
            for (MediaFolder root : scanRootList) {
                // query items from the media library
                MediaQuery query = new MediaQuery(0);
                query.addPredicate(new MediaPropertyPredicate(root.deviceID, MediaEntity.PROPERTY_DEVICE_ID, 0));
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaType), MediaItem.mediaType, 8));
                query.setSorted(false);

                // increment the count
                count += library.countEntities(query);
            }
        }

        // return the count
        return count;
    }

    private void fixDownloadFolder() {
        // Runs once per install; the flag is set after the first pass even if some directories
        // failed.
        if (PreferenceStore.getBoolean("didSystemScanDownloadFolder", false))
            return;

        // log
        logInfo("fixing downloads");

        // disable observers
        pauseObservers();

        for (MediaFolder root : scanRoots) {
            File dir = root.getPrimaryDirectory();
            if (dir != null)
                try {
                    scanDirectory(dir.getAbsolutePath());
                } catch (Exception ex) {
                }
        }

        // re-enable observers
        releaseObservers();

        // remember that we've scanned the folder as a special case
        PreferenceStore.putBoolean("didSystemScanDownloadFolder", true);
    }

    // scan types reported to listeners: 0 = full, 1 = flash/incremental, 2 = file, 3 = media items request
    private void runFullScan(Object payload) {
        // log
        logInfo("fullScan [BEGIN]");

        // notify progress starts
        notifyScanStarting(0);

        // fix download directory
        fixDownloadFolder();

        // create the scanners
        CursorScanner videoScanner = new VideoScanner(this);
        CursorScanner photoScanner = new PhotoScanner(this);
        CursorScanner audioScanner = new AudioScanner(this);

        // scan the sources
        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;
        boolean aborted = false;
        try {
            // do the scan
            videoCount = videoScanner.scanSince(Integer.MAX_VALUE, 0, false);
            photoCount = photoScanner.scanSince(Integer.MAX_VALUE, 0, false);
            musicCount = audioScanner.scanSince(Integer.MAX_VALUE, 0, false);

            // log
            logInfo("fullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for (MediaFolder dir : scanRoots) {
                dir.reconcileFull();
            }

            // track camera roll stats
            EventTracker.getInstance().trackCameraRollStats(videoCount, photoCount);
        } catch (Exception ex) {
            // log error
            logErrorWithThrowable("fullScan - error", ex);

            // remember abort flag
            aborted = ex instanceof AbortedException;

            // reset counts in case of error
            photoCount = videoCount = musicCount = 0;
        }

        // if successfully completed
        if (!aborted) {
            // no longer in flash scan mode
            flashMode = false;
        }

        // update most recent date added if new items
        if (videoCount > 0)
            setMostRecentDate(1, videoScanner.getMaxDateAdded());
        if (photoCount > 0)
            setMostRecentDate(2, photoScanner.getMaxDateAdded());
        if (musicCount > 0)
            setMostRecentDate(4, audioScanner.getMaxDateAdded());

        // notify progress ends
        notifyScanDone(0, photoCount, videoCount, musicCount, false, payload);

        // log
        logInfo("fullScan [END]");
    }

    private void runIncrementalFullScan(Object payload) {
        // log
        logInfo("incrementalFullScan [BEGIN]");

        // notify progress starts
        notifyScanStarting(0);

        // fix download directory
        fixDownloadFolder();

        // create the scanners
        final VideoScanner videoScanner = new VideoScanner(this);
        CursorScanner photoScanner = new PhotoScanner(this);
        CursorScanner audioScanner = new AudioScanner(this);

        // listen for counts
        CursorScanner.ProgressListener listener = new CursorScanner.ProgressListener() {
            @Override
            public void onItemsScanned(CursorScanner scanner, int count) throws AbortedException {
                final int mediaType = scanner.getMediaType();
                final int videoCount = mediaType == 1 ? count : 0;
                final int photoCount = mediaType == 2 ? count : 0;
                final int musicCount = mediaType == 4 ? count : 0;

                logInfo("incrementalFullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

                // reconcile the freshly scanned batch
                for (MediaFolder root : scanRoots) {
                    root.reconcileIncremental();
                    root.clearItems();
                    root.reset();
                }

                // update most recent date added if new items
                if (count > 0) {
                    synchronized (lock) {
                        long oldDate = getMostRecentDate(mediaType);
                        long newDate = scanner.getMaxDateAdded();
                        // Max keeps the stored date from going backwards when a later batch holds
                        // older items.
                        setMostRecentDate(mediaType, Math.max(newDate, oldDate));
                    }
                }
            }
        };

        // do the scan
        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;
        boolean aborted = false;
        try {
            // do the scan
            videoCount = videoScanner.scanInBatches(900, Integer.MAX_VALUE, 0, listener);
            photoCount = photoScanner.scanInBatches(900, Integer.MAX_VALUE, 0, listener);
            musicCount = audioScanner.scanInBatches(900, Integer.MAX_VALUE, 0, listener);
        } catch (Exception ex) {
            // log error
            logErrorWithThrowable("incrementalFullScan - error", ex);

            // remember abort flag
            aborted = ex instanceof AbortedException;
        }

        // if successfully completed
        if (!aborted) {
            // no longer in flash scan mode
            flashMode = false;
        }

        // log details
        if (aborted) {
            logInfo("incrementalFullScan [CANCELED]");
        } else {
            logInfo("incrementalFullScan [SUM] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
        }

        // notify progress ends
        notifyScanDone(0, photoCount, videoCount, musicCount, false, payload);

        // log
        logInfo("incrementalFullScan [END]");
    }

    private void runFlashScan(Object payload, int videoCount, int photoCount, int musicCount) {
        // only scan media types that do not have enough items yet
        int photoLimit = photoCount >= 200 ? 0 : 200;
        int videoLimit = videoCount >= 75 ? 0 : 75;
        int musicLimit = musicCount >= 25 ? 0 : 25;

        // log
        logInfo("flashScan [BEGIN]");

        // notify progress starts
        notifyScanStarting(1);

        // create the scanners
        CursorScanner videoScanner = new VideoScanner(this);
        CursorScanner photoScanner = new PhotoScanner(this);
        CursorScanner audioScanner = new AudioScanner(this);

        // do the scan
        try {
            photoCount = photoScanner.scanSince(photoLimit, 0, true);
            // Unused photo quota goes to video, e.g. 150 photos found of 200 gives videos 75 + 50
            // = 125.
            videoCount = videoScanner.scanSince(videoLimit + (photoLimit - photoCount), 0, true);
            musicCount = audioScanner.scanSince(musicLimit, 0, false);

            // log
            logInfo("flashScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for (MediaFolder dir : scanRoots) {
                // add the batch and mark reconcile as needed
                dir.reconcileFlash();
            }

            // now in flash scan mode
            flashMode = true;
        } catch (Exception ex) {
            // reset counts in case of error
            photoCount = videoCount = musicCount = 0;
        }

        // update most recent date added if new items
        if (videoCount > 0)
            setMostRecentDate(1, videoScanner.getMaxDateAdded());
        if (photoCount > 0)
            setMostRecentDate(2, photoScanner.getMaxDateAdded());
        if (musicCount > 0)
            setMostRecentDate(4, audioScanner.getMaxDateAdded());

        // notify progress ends
        notifyScanDone(1, photoCount, videoCount, musicCount, false, payload);

        // log
        logInfo("flashScan [END]");
    }

    private void runIncrementalScan(int scanTypes, boolean notifyProgress, Object payload) {
        // log
        logInfo("incrementalScan(" + scanTypes + ", " + notifyProgress + ") [BEGIN]");

        // notify progress starts
        notifyScanStarting(1);

        // create the scanners
        CursorScanner videoScanner = new VideoScanner(this);
        CursorScanner photoScanner = new PhotoScanner(this);
        CursorScanner audioScanner = new AudioScanner(this);

        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;

        // do the scan
        try {
            // scan each enabled media type
            if ((scanTypes & 1) != 0)
                videoCount = videoScanner.scanSince(Integer.MAX_VALUE, getMostRecentDate(1), false);
            if ((scanTypes & 2) != 0)
                photoCount = photoScanner.scanSince(Integer.MAX_VALUE, getMostRecentDate(2), false);
            if ((scanTypes & 4) != 0)
                musicCount = audioScanner.scanSince(Integer.MAX_VALUE, getMostRecentDate(4), false);

            // log
            logInfo("incrementalScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for (MediaFolder dir : scanRoots) {
                // add the batch and mark reconcile as needed
                dir.reconcileIncremental();
            }
        } catch (Exception ex) {
            // reset counts in case of error
            photoCount = videoCount = musicCount = 0;
        }

        // update most recent date added if new items
        if (videoCount > 0)
            setMostRecentDate(1, videoScanner.getMaxDateAdded());
        if (photoCount > 0)
            setMostRecentDate(2, photoScanner.getMaxDateAdded());
        if (musicCount > 0)
            setMostRecentDate(4, audioScanner.getMaxDateAdded());

        // notify progress ends
        notifyScanDone(1, photoCount, videoCount, musicCount, notifyProgress, payload);

        // log
        logInfo("incrementalScan [END]");
    }

    private void handleMediaItemsScan(int scanTypes, long sinceMillis, int requestId, MediaItemsScanCallback callback) {
        // prepare response state
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();

        // see what we can do quick
        long sinceSecs = sinceMillis / 1000L;
        // A type is rescanned only when its newest known item is not newer than the requested
        // time.
        boolean videoFilterResult = getMostRecentDate(1) <= sinceSecs;
        boolean photoFilterResult = getMostRecentDate(2) <= sinceSecs;
        boolean musicFilterResult = getMostRecentDate(4) <= sinceSecs;

        // log
        logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [BEGIN]");

        // notify progress starts
        notifyScanStarting(3);

        // create the scanners
        CursorScanner videoScanner = new VideoScanner(this);
        CursorScanner photoScanner = new PhotoScanner(this);
        CursorScanner audioScanner = new AudioScanner(this);

        // counts
        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;

        // do the scan
        try {
            // scan each enabled media type
            if (((scanTypes & 1) != 0) && videoFilterResult)
                videoCount = videoScanner.scanSince(Integer.MAX_VALUE, sinceSecs, false);
            if (((scanTypes & 2) != 0) && photoFilterResult)
                photoCount = photoScanner.scanSince(Integer.MAX_VALUE, sinceSecs, false);
            if (((scanTypes & 4) != 0) && musicFilterResult)
                musicCount = audioScanner.scanSince(Integer.MAX_VALUE, sinceSecs, false);

            // log
            logInfo("handleMediaItemsForScanTypes [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for (MediaFolder dir : scanRoots) {
                dir.reconcileIncremental();
            }
        } catch (Exception ex) {
            // log error
            logErrorWithThrowable("handleMediaItemsForScanTypes - error", ex);

            // reset counts in case of error
            photoCount = videoCount = musicCount = 0;
        }

        // determine media item types (0x10000 = photo, 0xFF00 = video, 1 = music)
        int mediaTypes = 0;
        if (photoCount > 0)
            mediaTypes |= 0x10000;
        if (videoCount > 0)
            mediaTypes |= 0xFF00;
        if (musicCount > 0)
            mediaTypes |= 1;

        // notify progress ends
        notifyScanDone(3, photoCount, videoCount, musicCount, false, null);

        // log
        logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [END]");

        // call back
        callback.mediaScannerDidCompleteMediaItemsForScanTypesRequest(scanTypes, sinceMillis, requestId, mediaTypes);
    }

    private boolean runFileScan(String path, Object payload) {
        // log
        logInfo("fileScan(" + path + ") [BEGIN]");

        // notify progress starts
        notifyScanStarting(2);

        boolean photoResult = false;
        boolean videoResult = false;
        boolean musicResult = false;
        try {
            // scan each type until first success
            photoResult = (new PhotoScanner(this)).scanFile(path);

            if (!photoResult) {
                videoResult = (new VideoScanner(this)).scanFile(path);
            }

            if (!videoResult && !photoResult) {
                musicResult = (new AudioScanner(this)).scanFile(path);
            }

            // if anything added
            if (videoResult || photoResult || musicResult) {
                // insert all batches
                logInfo("fileScan [REC] (v:" + (videoResult ? 1 : 0) + "|p:" + (photoResult ? 1 : 0) + "|m:" + (musicResult ? 1 : 0) + ")");

                for (MediaFolder dir : scanRoots) {
                    dir.reconcileIncremental();
                }
            }
        } catch (Exception ex) {
        }

        // notify progress ends
        notifyScanDone(2, photoResult ? 1 : 0, videoResult ? 1 : 0, musicResult ? 1 : 0, false, payload);

        // log
        logInfo("fileScan [END]");

        // return whether something has been scanned
        return photoResult || videoResult || musicResult;
    }

    private void resolvePathItem(String path, boolean createIfMissing, PathRequestCallback callback) {
        // try to resolve
        MediaItem mediaItem;

        // query the media library
        MediaQuery query = MediaQuery.forUrl(URL.fromLocalPath(path));
        query.setSorted(true);
        List<MediaItem> mediaItems = MediaLibrary.getInstance().executeBlockingQuery(query);
        if (!mediaItems.isEmpty()) {
            mediaItem = mediaItems.get(0);
            callback.onPathResolved(this, path, mediaItem);
            return;
        } else {
            // scan the file
            boolean result = runFileScan(path, null);

            // issue scan request
            result = scanFileSync(path);

            // query the modified item
            if (result) {
                result = runFileScan(path, null);
            }
            if (result) {
                mediaItems = MediaLibrary.getInstance().executeBlockingQuery(query);
                if (!mediaItems.isEmpty()) {
                    mediaItem = mediaItems.get(0);
                    callback.onPathResolved(this, path, mediaItem);
                    return;
                }
            }
        }

        // check if item should be created
        if (createIfMissing) {
            // resolve the item
            mediaItem = resolveMediaItem(path);

            // call back
            if (mediaItem != null) {
                callback.onPathResolved(this, path, mediaItem);
                return;
            }
        }

        // return null
        callback.onPathResolved(this, path, null);
    }

    private MediaItem resolveMediaItem(String path) {
        // get the owning folder
        MediaFolder folder = ownerOfPath(path);

        // log error
        logError("Can't resolve path to MI: " + path + " hasDirectoryOwner: " + (folder != null));

        // create the item
        if (folder != null)
            return MediaItemFactory.fromPath(path, folder);
        else
            return null;
    }

    private void handleUriRequest(Uri uri, UriRequestCallback callback) {
        // try to find the local path from URI
        String path = null;
        Cursor cursor = null;
        try {
            // query the cursor
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                // get the path
                path = cursor.getString(cursor.getColumnIndex("_data"));
            }
        } catch (Exception ex) {
            logErrorWithThrowable("requestMediaItemForUri - error", ex);
        } finally {
            // free cursor
            if (cursor != null)
                cursor.close();
        }

        // if we didn't find a path
        if (path == null) {
            callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
            return;
        }

        // query the media library
        MediaQuery query = MediaQuery.forUrl(URL.fromLocalPath(path));
        List<MediaItem> mediaItems = MediaLibrary.getInstance().executeBlockingQuery(query);
        if (!mediaItems.isEmpty()) {
            callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, mediaItems.get(0));
            return;
        } else {
            // scan the file
            boolean result = runFileScan(path, null);

            // query for media item
            if (result) {
                mediaItems = MediaLibrary.getInstance().executeBlockingQuery(query);
                if (!mediaItems.isEmpty()) {
                    callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, mediaItems.get(0));
                    return;
                }
            }
        }

        // call back with null item
        callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
    }

    private void notifyScanStarting(int scanType) {
        // create the payload
        Map<String, Object> userInfo = new HashMap<String, Object>(1);
        userInfo.put("scan.type", scanType);

        // broadcast the notification
        NotificationCenter.getInstance().postNotification("scanner.will.scan", userInfo, this);

        // synchronize
        synchronized (lock) {
            // A snapshot of the roots is taken per scan so register and unregister calls during a
            // scan do not change the list being iterated; notifyScanDone sets it back to null.
            scanRoots = new ArrayList<MediaFolder>(scanRootList);
        }

        // notify the roots
        for (MediaFolder dir : scanRoots) {
            dir.reset();
        }
    }

    private void notifyScanDone(int scanType, int photoCount, int videoCount, int musicCount, boolean newContent, Object payload) {
        // create the payload
        Map<String, Object> userInfo = new HashMap<String, Object>(4);
        userInfo.put("scan.type", scanType);
        userInfo.put("end.scan.photo.count", photoCount);
        userInfo.put("end.scan.video.count", videoCount);
        userInfo.put("end.scan.music.count", musicCount);
        if (payload != null)
            userInfo.put("scan.tag", payload);

        // notify the roots
        for (MediaFolder dir : scanRoots) {
            // Cached folder state is freed after every scan.
            dir.clearItems();
        }
        scanRoots = null;

        // update first full scan flag
        if (scanType == 0) {
            // Records that a full scan has finished at least once, even if it failed or was
            // aborted.
            PreferenceStore.putBoolean("first.full.scan", true);
        }

        // notify client
        NotificationCenter.getInstance().postNotification("scanner.did.scan", userInfo, this);
    }

    private MediaFolder ownerOfPath(String path) {
        // synchronize
        synchronized (lock) {
            // iterate roots
            for (MediaFolder dir : scanRootList) {
                // Roots are sorted longest path first, so the most specific owner wins.
                if (path.equals(dir.canonicalPath) || path.startsWith(dir.canonicalPath.endsWith(File.separator) ? dir.canonicalPath : dir.canonicalPath + File.separator)) {
                    return dir;
                }
            }
        }

        // not found
        return null;
    }

    private void dispatch(ScanMessage2 msg) {
        // dispatch the message
        switch (msg.type) {
            case ScanMessage2.INIT: {
                initState();
            }
            break;

            case ScanMessage2.FULL_SCAN: {
                // select the scan type based on mode
                if (flashMode) {
                    runIncrementalFullScan(msg.payload);
                } else {
                    runFullScan(msg.payload);
                }
            }
            break;

            case ScanMessage2.FLASH_SCAN: {
                // get current counts (0xFF00 = video, 0x10000 = photo, 1 = music)
                int videoCount = countMediaItems(0xFF00);
                int photoCount = countMediaItems(0x10000);
                int musicCount = countMediaItems(1);

                // if every media type already has items, an incremental scan is enough
                if (videoCount != 0 && photoCount != 0 && musicCount != 0)
                    runIncrementalScan(7, true, msg.payload);
                else
                    runFlashScan(msg.payload, videoCount, photoCount, musicCount);
            }
            break;

            case ScanMessage2.FILE_SCAN: {
                FileScanMessage m = (FileScanMessage) msg;
                runFileScan(m.path, msg.payload);
            }
            break;

            case ScanMessage2.INCREMENTAL_SCAN: {
                runIncrementalScan(((IncrementalScanMessage) msg).scanTypes, true, msg.payload);
            }
            break;

            case ScanMessage2.MULTI_MEDIA_SCAN: {
                MediaItemsScanMessage m = (MediaItemsScanMessage) msg;
                handleMediaItemsScan(m.scanTypes, m.sinceMillis, m.requestId, m.callback);
            }
            break;

            case ScanMessage2.PATH_REQUEST: {
                PathRequestMessage m = (PathRequestMessage) msg;
                resolvePathItem(m.path, m.createIfMissing, m.callback);
            }
            break;

            case ScanMessage2.URI_REQUEST: {
                UriRequestMessage m = (UriRequestMessage) msg;
                handleUriRequest(m.uri, m.callback);
            }
            break;

            case ScanMessage2.SUSPEND: {
                waitForSuspend();
            }
            break;

            case ScanMessage2.RESUME: {
                noOp();
            }
            break;

            case ScanMessage2.QUIT: {
                quit();
            }
            break;

            default:
                // log
                logInfo("?? msg.what == " + msg.type);
                break;
        }
    }

    private ScanMessage2 findPendingMessage(int type) {
        for (ScanMessage2 msg : messageQueue) {
            if (msg.type == type)
                return msg;
        }
        return null;
    }

    // Internal Classes

    final class MediaItemsScanMessage extends ScanMessage2 {
        public int scanTypes;
        public long sinceMillis;
        public int requestId;
        MediaItemsScanCallback callback;

        // scan for items matching given types, since given date-time
        public MediaItemsScanMessage(
                int scanTypes,
                long sinceMillis,
                int requestId,
                MediaItemsScanCallback callback) {
            super(ScanMessage2.MULTI_MEDIA_SCAN, null);
            this.scanTypes = scanTypes;
            this.sinceMillis = sinceMillis;
            this.requestId = requestId;
            this.callback = callback;
        }
    }

    final class PathRequestMessage extends ScanMessage2 {
        public String path;
        public boolean createIfMissing;
        PathRequestCallback callback;

        /**
         * Type 0 is FULL_SCAN, so these messages are dispatched as full scans unless their type is
         * changed.
         */
        protected PathRequestMessage() {
            super(0, null);
        }
    }

    final class UriRequestMessage extends ScanMessage2 {
        public Uri uri;
        UriRequestCallback callback;

        // create uri request message
        public UriRequestMessage(Uri uri, UriRequestCallback callback) {
            super(ScanMessage2.URI_REQUEST, null);
            this.uri = uri;
            this.callback = callback;
        }
    }

    final class IncrementalScanMessage extends ScanMessage2 {
        int scanTypes;

        public IncrementalScanMessage(int scanTypes, Object payload) {
            super(ScanMessage2.INCREMENTAL_SCAN, payload);
            this.scanTypes = scanTypes;
        }
    }

    final class FileScanMessage extends ScanMessage2 {
        String path;

        /**
         * Type 0 is FULL_SCAN, so these messages are dispatched as full scans unless their type is
         * changed.
         */
        protected FileScanMessage() {
            super(0, null);
        }
    }

    // messages with a higher type are taken first and interrupt running lower ones
    class ScanMessage2 implements Comparable<ScanMessage2> {
        static final int FULL_SCAN = 0;
        static final int FLASH_SCAN = 1;
        static final int INCREMENTAL_SCAN = 2;
        static final int FILE_SCAN = 3;
        static final int SUSPEND = 4;
        static final int RESUME = 5;
        static final int PATH_REQUEST = 6;
        static final int URI_REQUEST = 7;
        static final int MULTI_MEDIA_SCAN = 8;
        static final int QUIT = 9;
        static final int INIT = 10;

        int type;
        int sequence;
        Object payload;

        public ScanMessage2(int type, Object payload) {
            this.type = type;
            // messageSequence is a static counter bumped without synchronization; ordering among
            // equal types relies on callers creating messages under the scanner lock.
            this.sequence = messageSequence++;
            this.payload = payload;
        }

        /**
         * Orders by type descending so higher types are taken first, then by sequence ascending so
         * equal types run first-in-first-out; INIT (10) therefore precedes everything queued with
         * it.
         */
        public int compareTo(ScanMessage2 argObject) {
            if (type > argObject.type) {
                return -1;
            } else if (type < argObject.type) {
                return 1;
            } else if (sequence < argObject.sequence) {
                return -1;
            } else if (sequence > argObject.sequence) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
