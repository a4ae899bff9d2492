/*
 * Base class for media transfers between devices: it holds the source item, both devices and their
 * type flags, byte counters, a progress fraction and an integer state whose names are listed in
 * stateNames. Each lifecycle call (start, pause, resume, abort, fail, cancel, waitForDevice) ends
 * in setState. On a real change with no completion listener, setState may save the source item to
 * the MediaLibrary and then posts notifications and tracking events. A ProgressThread supplies a
 * short synthetic progress ramp. Subclasses such as DownloadTransfer build the finished item with
 * createLibraryCopy and finish through addToLibrary, which sets Completed and calls
 * completionListener.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;
import com.altarel.util.RtLogger;
import com.altarel.util.NotificationCenter;

import app.curation.TransferListener;
import app.curation.core.TransferCompletionListener;
import app.curation.TransferManager;
import app.curation.core.ReachabilityChecker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for Transfers including download and sendto
 */
public abstract class Transfer implements MediaLibrarySaveListener, TransferListener {

    /**
     * Stored in requestType; DownloadTransfer reads it to choose photo metadata handling, or codec
     * flags for cloud MP4 files.
     */
    public enum RequestType {
        PING, DOWNLOAD, DOWNLOAD_CLOUD_MP4, 
        PROGRESSIVE_DOWNLOAD, 
        DOWNLOAD_PHOTO };
    
    
    
    /** Sub-classes should override this and return the corresponding constant */
    public abstract int getTimeRemaining();


    /**
     * Empty hook; subclasses override it to receive a response id, content URL and metadata map.
     */
    public void onRequest(String responseId, URL contentUrl, HashMap<String, String> metadata) { }
    /**
     * Called first by failWithCode and cancelWithReason with their reason code, before the
     * progress thread stops and before the state changes.
     */
    protected void onStateHook(int fromState) { }

    /**
     * Every constructor path runs this: it counts instances, creates the progress thread and
     * TransferMonitor bound to this transfer, and stamps creationTime from the monotonic boot
     * clock.
     */
    protected Transfer() {
        instanceCount++;
        AppSession.getInstance().getApplicationContext();

        progressThread = new ProgressThread(this);
        creationTime = SystemClock.elapsedRealtime();
        tracker = new TransferMonitor(this);
        // Default priority; setFlags may lower it to 1 but nothing here raises it again.
        priority = 2;
    }

    protected Transfer(Device targetDevice, MediaItem sourceItem) {
        this();
        this.targetDevice = targetDevice;
        this.sourceItem = sourceItem;
        // The source device may not be registered; then sourceDevice stays null and
        // sourceDeviceFlags becomes -1 on the next lines.
        this.sourceDevice = DeviceManager.getInstance().getDeviceById(sourceItem.getDeviceID());
        sourceDeviceId = sourceItem.getDeviceID();
        targetDeviceId = targetDevice != null ? targetDevice.getKey() : null;
        sourceDeviceFlags = sourceDevice != null ? sourceDevice.getType() : -1;
        targetDeviceFlags = targetDevice != null ? targetDevice.getType() : -1;
        if (sourceDevice != null)
            sourceDevice.getName();
        // A null target gives a null targetDeviceId, flags of -1 and an empty deviceName, but note
        // that create() calls targetDevice.getType() and so needs a non-null target.
        deviceName = targetDevice != null ? targetDevice.getName() : "";
    }

    /**
     * Looks the device up again by id instead of using the cached sourceDevice field, so it
     * reflects the current registry.
     */
    public boolean isSourceDeviceOnline() {
        // Source device needs to be online (state 3)
        Device sourceDeviceTmp = DeviceManager.getInstance().getDeviceById(sourceDeviceId);
        return (sourceDeviceTmp != null && sourceDeviceTmp.getState() == 3);
    }

    public void cancel() {
        cancelWithReason(0);
    }

    public void stop() {
        // Writes back the location flags that waitForDevice saved in libraryFlags; if
        // waitForDevice never ran, libraryFlags is still 0 and that is what gets written.
        sourceItem.setLocalFileLocation(libraryFlags);
        if (tracker != null)
            tracker.stopMonitoring();    
    }

    public void fail() {
        // Error code 1; cancel() uses reason 0.
        failWithCode(1);
    }

    public float getLongTermRate() {
        return tracker.getLongRate();
    }

    public float getShortTermRate() {
        return tracker.getShortRate();
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public List<String> getGroupIds() {
        RtLogger.verbose("RP-Transfer", "getGroupIds " + groupIds); 
        return groupIds;
    }

    public int getCopyHeight()
    {
        return copyHeight;
    }

    public MediaItem getSourceItem()
    {
        return sourceItem;
    }

    public MediaItem getNewItem()
    {
        return newItem;
    }

    public int getPriority()
    {
        return priority;
    }

    /**
     * Combines the synthetic ramp and the real progress into a value from 0 to 1.
     */
    public float getOverallProgress() {
    
        // While the ramp runs, only its value counts.
        if (progressThread.isRunning()) {
            return progressThread.getProgress();
        }
    
        float f = 0;
        if (isActive()) {
            // Example: ramp finished at 0.04 and progress 0.5 give f = 0.29, and the clamp below
            // then returns 0.5.
            f = (progressThread.getProgress() + (progress/2));
        }
        
        // Never below the real progress and never above 1; for an inactive transfer f is 0, so
        // this is just progress capped at 1.
        return Math.min(Math.max(f, progress), 1);
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public Device getSourceDevice()
    {
        return sourceDevice;
    }

    public String getSourceDeviceId()
    {
        return sourceDeviceId;
    }

    public int getSourceDeviceFlags()
    {
        return sourceDeviceFlags;
    }

    public int getState()
    {
        return state;
    }

    public int getAttempts() {
        return attempts;
    }

    public Device getTargetDevice() {
        return targetDevice;
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getTargetDeviceFlags() {
        return targetDeviceFlags;
    }

    public int getMediaFlags()
    {
        return mediaFlags;
    }

    public int getDisplayState() {
        return displayState;
    }

    public int getCancelFlags() {
        return cancelFlags;
    }

    public int getCopyWidth() {
        return copyWidth;
    }

    public boolean isActive()
    {
        // neither NotStarted (0) nor Waiting (7)
        return state != 0 && state != 7;
    }

    /**
     * Completed (4) is not counted here.
     */
    public boolean isFinished() {
        // Cancelled (5) or Error (6)
        return (state == 5 || state == 6);
    }

    public boolean isSuspended() {
        // Paused (3)
        return state == 3;
    }
    
    public boolean isResumable() {
        return false;
    }

    /**
     * Has a side effect: it refreshes both the sourceDevice and targetDevice fields from
     * DeviceManager, possibly to null.
     */
    public boolean isNetworkReady()
    {
        sourceDevice = DeviceManager.getInstance().getDeviceById(sourceDeviceId);
        targetDevice = DeviceManager.getInstance().getDeviceById(targetDeviceId);
        boolean networkReady = (sourceDevice != null) && (sourceDevice.getState() == 3);
        // Both devices must be present and report state 3.
        networkReady = networkReady && (targetDevice != null) && (targetDevice.getState() == 3);
        
        if (networkReady) {
            // If the source type matches, check its reachability
            final int sourceFlags = 0x188;
            // Only one endpoint is probed: the source if its type shares a bit with the mask,
            // otherwise the target if its type does; if neither matches, the result stays true.
            if ((sourceDevice.getType() & sourceFlags) != 0) {
                // Any non-matching type skips the probe; 4000 is passed as the second argument to
                // ReachabilityChecker.
                networkReady = ReachabilityChecker.isReachable(sourceDevice.getEndpoint(), 4000);
            }
            else {
                // Otherwise check reachability of the target, if its type matches.
                final int targetFlags = 0x188;
                if ((targetDevice.getType() & targetFlags) != 0) {
                    networkReady = ReachabilityChecker.isReachable(targetDevice.getEndpoint(), 4000);
                }
            }
        }

        return networkReady;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean hasRetried() {
        // attempts is set to 1 by restartTransfer, so any higher count means another attempt was
        // made.
        return attempts > 1;
    }

    public boolean isLongTermRateReady() { return tracker.isLongReady(); }
    public boolean isShortTermRateReady() { return tracker.isShortReady(); }

    /**
     * Media Item Saved
     */
    @Override
    public void mediaLibraryDidSave(MediaLibrary library, Exception error) {
        // Callback for the saveEntity call in setState; a failed save is only logged, and the
        // state change still stands.
        if (error != null) {
            RtLogger.debug("RP-Transfer", "Error saving media item");
        }
    }

    /**
     * Request Pause
     */
    public void pause() {
        tracker.pause();
        // stopThread joins the ramp thread, so pause blocks until the ramp's current sleep ends.
        progressThread.stopThread();
        setState(3);
    }

    /**
     * Notify Progress
     *
     */
    public void notifyProgress() {
        // Progress posts are suppressed while attempts equals exactly 10.
        if (attempts != 10)
            NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
        SystemClock.elapsedRealtime();
    }

    /**
     * Notify State Change
     *
     */
    protected void notifyStateChange() {
        NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
        // The complete notification passes this transfer as both sender and object; the plain
        // state-change post has a null sender.
        if (getState() == 4)
            NotificationCenter.getInstance().postNotification("transfer.complete", this, this);
        // Targets matching 0x8403 are tracked as downloads; targets with bit 8 and none of 0x8403
        // are tracked by neither call.
        if ((getTargetDeviceFlags() & 0x8403) != 0)
            EventTracker.getInstance().trackDownload(getSourceItem(), getState());
        else if ((getTargetDeviceFlags() & 8) == 0 && (getTargetDeviceFlags() & 0x8403) == 0)
            EventTracker.getInstance().trackSendTo(getSourceItem(), getState(), getTargetDeviceId(), getTargetDeviceFlags());

        RtLogger.debug("RP-Transfer", "posting state change notification: " + state);
    }

    /**
     * Set State
     *
     */
    protected void setState(int state)
    {
        // The nested synchronized on the same monitor is reentrant, so the inner block adds no
        // extra locking.
        boolean notify;
        synchronized (this) {
            synchronized (this) {
                notify = false;
                if (this.state != state) {
                    this.state = state;
                    // Setting the same state again, or any state while a completionListener is
                    // set, produces no library update and no notifications.
                    notify = (completionListener == null);
                }
            }
            if (notify) {
                // Only for states 1, 2 (Started) and 5 (Cancelled): the source item gets a new
                // modification date and a play count of at least 1, and is saved with this
                // transfer as the save listener.
                if (state == 2 || state == 1 || state == 5) {
                    // Update Library
                    try {
                        MediaItem sourceItem = getSourceItem();
                        sourceItem.setLastModificationDate(new Date());
                        if (sourceItem.getPlayCount() == 0) {
                            sourceItem.setPlayCount(1);
                        }
                        MediaLibrary.getInstance().saveEntity(sourceItem, this);
                    } catch (Exception e) {
                        RtLogger.error("RP-Transfer", "error updating library: " + e.getMessage());
                    }
                }
                notifyStateChange();
            }
        }
    }

    /**
     * @param flags Set media flags
     *
     */
    public void setFlags(int flags)
    {
        mediaFlags = flags;
        // Either flag bit moves the transfer to priority 1; a later call without those bits leaves
        // the priority at 1.
        if ((mediaFlags & 0x20) != 0 ||
                (mediaFlags & 0x100) != 0) {
            priority = 1;
        }
    }

    /** Wait For Device */
    public void waitForDevice() {
        // Remember the source item's location flags, flag it and set state to Waiting
        libraryFlags = sourceItem.getLocalFileLocation();
        // Saves the original flags first so that stop() can restore them after the 0x20 bit is
        // added.
        sourceItem.setLocalFileLocation(libraryFlags | 0x20);
        setState(7);
    }

    public void requeueAfterPause() {
        pause(); // suspend this transfer
        // The direct assignment bypasses setState, so moving from Paused to Waiting posts no
        // notification and does no library update.
        state = 7; // mark as waiting
        TransferManager.getInstance().requeue(this, true); // queue this transfer          
    }

    /** Restart Transfer */
    public void restartTransfer() {
        // Counters are reset before setState(7) notifies, but attempts becomes 1 only after that
        // notification has gone out.
        progress = 0;
        bytesTransferred = 0;
        setState(7);
        attempts = 1;
        trackEvent(this);
    }

    /**
     * Request Start Transfer
     */
    public void start() {
        tracker.adjustInterval(sourceItem.getFileSize());
        tracker.startMonitoring();
        setState(2);
    }

    /** Request Transfer Resume */
    public void resume() {
        // A first attempt goes back to Waiting; later attempts return straight to Started.
        if (attempts == 1)
            setState(7);
        else
            setState(2);
        tracker.resume();
    }

    /** Mark as Waiting */
    public void markWaiting() {
        setState(7);
    }

    public void restart() {
        // canRestart is false in this class, so by default this always resets progress and
        // monitoring; subclasses that return true skip the reset and only set Started.
        if (!canRestart()) {
            progress = 0;
            // isResumable is false here, so the ramp thread starts only in subclasses that
            // override it.
            if (isResumable())
                progressThread.startThread();
            tracker.adjustInterval(sourceItem.getFileSize());
            tracker.startMonitoring();
        }
        setState(2);
    }

    /**
     * Request abort of Transfer
     */
    public void abort() {
        tracker.stopMonitoring();
        progressThread.stopThread();
        setState(5);
    }

    /**
     * Returns null when the source device is unknown or the device flags do not match;
     * DownloadTransfer is the only type built here.
     */
    public static Transfer create(Device targetDevice, MediaItem sourceItem, HelixVideoTranscoder.Profile transcodeProfile, int flags)
    {
        int targetFlags = targetDevice.getType();
        String sourceDeviceId = sourceItem.getDeviceID();
        Device sourceDevice = DeviceManager.getInstance().getDeviceById(sourceDeviceId);
        Transfer transfer = null;

        if (sourceDevice != null) {
            int sourceFlags = sourceDevice.getType();

            // Create Accordingly
            if (sourceItem.isVirtual())
                sourceItem = sourceItem.withDeviceId(sourceDeviceId);

            // The target must match 0x8403 or 0x4000, and the source must match none of 0x8403.
            if (((targetFlags & 0x8403) != 0 || (targetFlags & 0x4000) != 0) && (sourceFlags & 0x8403) == 0)
            {
                transfer = new DownloadTransfer(targetDevice, sourceItem);
            }

            // trackEvent runs before setFlags, so the event key does not depend on the flags
            // argument.
            if (transfer != null)
                trackEvent(transfer);
            if (transfer != null && flags != 0)
                transfer.setFlags(flags);
        }

        return transfer;
    }

    /**
     * Runs a ramp of about four seconds: progress rises by 0.002 every 200 ms, 20 steps to 0.04,
     * and never shows less than the owner's real progress.
     */
    public static class ProgressThread implements Runnable {
        private Transfer owner;
        private float progress;
        private boolean running = false;
        private Thread thread;

        /**
         * Create a new Progress thread
         *
         * @param owner thread owner
         */
        public ProgressThread(Transfer owner) {
            this.owner = owner;
        }

        public float getProgress() {
            return progress;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Each call creates a new thread; the running flag is set before start so that run's loop
         * condition sees true.
         */
        public void startThread() {
            thread = new Thread(this, "PS");
            running = true;
            thread.start();
        }

        public void stopThread() {
            running = false;
            if (thread != null) {
                try {
                    // Waits for run to leave its loop, which happens within one 200 ms sleep after
                    // running is cleared.
                    thread.join();
                } catch (InterruptedException e) {
                }
                thread = null;
            }
        }

        @Override
        public void run() {
            float delta = 0f;

            progress = 0f;
            // Stops when stopThread clears running or after the 20 steps.
            while (running && delta < 0.04f)
            {
                // Both branches set progress to the larger of delta and owner.progress, for
                // example delta 0.01 with owner 0.3 gives 0.3.
                if (delta < (0.04f + owner.progress/2)) {
                    if (owner.progress < delta)
                        progress = delta;
                    else 
                        progress = owner.progress;
                } else if (progress < owner.progress)
                    progress = owner.progress;

                // Every step posts a progress notification through the owner, subject to its
                // attempts rule.
                owner.notifyProgress();

                delta += 0.002f;
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                }
            }

            running = false;
        }
    }

    /**
     * Shortens a file name so that its UTF-8 base plus the extension fits within 250 minus
     * reserve.
     */
    public static String trimName(String name, int reserve) {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        String ext = com.altarel.util.PathUtils.getExtension(name);
        String base = com.altarel.util.PathUtils.getFileNameWithoutExtension(name);
        
        int len = base.length();
        // The extra 1 leaves room for the dot; the extension length is counted in chars, not
        // bytes.
        int max = 250 - reserve - ext.length() - 1; 
        byte[] decoded = base.getBytes(UTF8_CHARSET);
        int ndcd = decoded.length;
        // Drops one char at a time and re-encodes each time. Example: reserve 10 and extension
        // "mp4" give max 236, so a 240-char ASCII base loses 4 chars.
        while (ndcd > max) {
            len--;
            base = base.substring(0, len);
            decoded = base.getBytes(UTF8_CHARSET);
            ndcd = decoded.length;
        }
        
        // The dot is added only when there is an extension, so a name without one comes back with
        // no trailing dot.
        if (ext.length() > 0) {
            base = base + "." + ext;
        }
        
        RtLogger.verbose("RP-Transfer", "trimmed " + name + " to " + base);
        return base;
    }

    // Failure implementations

    public void failWithCode(int reason) {
        onStateHook(reason);
        progressThread.stopThread();
        TransferManager transferManager = TransferManager.getInstance();
        // Removing and then registering again keeps the failed transfer known to the manager.
        transferManager.removeTransfer(this);
        transferManager.registerTransfer(this);
        // Error is set last, after the hook and the thread stop.
        setState(6);
    }

    public void requeueWith(boolean atFront) {
        pause();
        state = 7; // change state
        TransferManager.getInstance().requeue(this, atFront); // queue this transfer            
    }

    // Cancellation implementations

    public void cancelWithReason(int reason) {
        onStateHook(reason);
        progressThread.stopThread();
        TransferManager tm = TransferManager.getInstance();
        // Unlike failWithCode, this tolerates a missing manager instance.
        if (tm != null) {
            tm.removeTransfer(this);
            tm.registerTransfer(this);
        }
        // A transfer already in Error keeps that state instead of becoming Cancelled.
        if (state != 6)
            setState(5);
    }

    public void setStartOffset(long startOffset) {
        bytesTransferred = startOffset;
    }

    public void setTotalBytes(long bytes) {
        // Only the first non-zero value is kept; later calls are ignored.
        if (totalBytes == 0) totalBytes = bytes;
    }

    public void setGroupIds(List<String> groupIds) {
        RtLogger.verbose("RP-Transfer", "setGroupIds " + groupIds);
        this.groupIds = groupIds;
    }

    /************************************************************
     *
     * Protected methods
     *
     ************************************************************/

    // Adds the new item and group to the target device's library, then completes the transfer.
    protected void addToLibrary(MediaItem addMediaItem, MediaItemGroup sourceMediaItemGroup) {
        // The transfer is removed from the manager before any library update; unlike failure and
        // cancel, it is not registered again.
        TransferManager transferManager = TransferManager.getInstance();
        transferManager.removeTransfer(this);
        
        // DownloadTransfer passes null for both after importing the file itself, so for it only
        // the removal and completion steps run.
        if (addMediaItem != null || sourceMediaItemGroup != null) {
            List<MediaItem> items = new ArrayList<MediaItem>();
            items.add(addMediaItem);
            List<MediaItemGroup> groups = null;
            if (sourceMediaItemGroup != null) {
                groups = new ArrayList<MediaItemGroup>();
                groups.add(sourceMediaItemGroup);
            }

            try {
                logMediaItem("Transfer New", addMediaItem);
                // Reconciles the one item and the optional group into the target device's library,
                // passing 2; failures are logged and completion still follows.
                MediaLibrary.getInstance().reconcileChangesForDevice(
                        targetDevice.getKey(), null, items, null, groups, null,
                        2, null);
            } catch (Exception e) {
                RtLogger.error("RP-Transfer","error updating library: " + e.getMessage());
            }
        }

        // Completed is set before the completion listener is called, with attempts passed as its
        // attempt-stage argument.
        setState(4);
        // Because setState notifies only when no listener is set, a listener-driven transfer
        // reports completion solely through this call.
        if (completionListener != null)
            completionListener.onComplete(this, attempts);
    }

    /**
     * Builds the target-side item from all of the source item's properties and keeps it in newItem
     * for getNewItem.
     */
    protected MediaItem createLibraryCopy(String filePath) {
        logMediaItem("Source", sourceItem);

        // Width and height come from copyWidth and copyHeight; a value of 0 falls
        // back to the source item's dimension.
        MediaItem copiedItem = new MediaItem(sourceItem.getAllProperties(), true);
        // The copy belongs to the target device and takes the destination URL as its asset;
        // filePath becomes the persistent ID, and DownloadTransfer passes null for it.
        copiedItem.setDeviceID(targetDevice.getKey());
        copiedItem.setLibraryInsertionDate(new Date());

        copiedItem.setAssetURL(destinationUrl);
        copiedItem.setPersistentID(filePath);
        copiedItem.setGlobalPersistentID(sourceItem.getGlobalPersistentID());

        int imageWidth = getCopyWidth();
        copiedItem.setVideoWidth(imageWidth == 0 ? sourceItem.getVideoWidth() : imageWidth);

        int imageHeight = getCopyHeight();
        copiedItem.setVideoHeight(imageHeight == 0 ? sourceItem.getVideoHeight() : imageHeight);
        
        // save copied transfer's media item object
        newItem = copiedItem;

        return newItem;
    }

    public void onReset() {}
    protected boolean canRestart() { return false; }
    public void onIdle() { }

    protected void logMediaItem(String title, MediaItem mediaItem) {    
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
            sb.append(' ');
        }
        // The hex hash code is used to tell logged item instances apart.
        sb.append("MediaItem: " + Integer.toHexString(mediaItem.hashCode()));
        
        // add all properties
        PropertyMap props = mediaItem.getAllProperties();
        // Writes one tab-indented key: value line per property.
        for (MediaProperty key : props) {
            sb.append("\n\t");
            sb.append(key.toString());
            sb.append(": ");
            sb.append(props.get(key));
        }
        RtLogger.debug("RP-Transfer", sb.toString());
    }

    /************************************************************
     *
     * Event tracking
     *
     ************************************************************/

    protected static void trackEvent(Transfer transfer) {
        int flags = transfer.getTargetDeviceFlags();
        MediaItem item = transfer.getSourceItem();
        Device device = transfer.getTargetDevice();
        // Virtual items are rebound to their own device id before that id is used in the download
        // key.
        MediaEntity entity = item.isVirtual() ? item.withDeviceId(item.getDeviceID()) : item;
        // Bit 8 is tested first, so a target that also matches 0x8403 starts a Cloud_Upload event
        // here, although notifyStateChange tracks it as a download.
        if ((flags & 8) != 0) {
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Cloud_Upload");
        } else if ((flags & 0x8403) != 0) {
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Download" + entity.getDeviceID());
        } else if ((flags & 8) == 0 && (flags & 0x8403) == 0) {
            // Send-to keys end with the target's key, while download keys end with the source
            // entity's device id.
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Send_To" + device.getKey());
        }
    }

    /************************************************************
     *
     * Fields
     *
     ************************************************************/

    // Constants
    protected static long instanceCount;

    // Public States
    public static HashMap<String, Integer> stateNames;

    // Inner States (TransferMonitor)
    protected TransferMonitor tracker;
    /**
     * Created in the constructor and reused; pause, abort, fail and cancel stop it, and restart
     * may start it again.
     */
    protected ProgressThread progressThread;

    // Members
    protected Device targetDevice;
    protected String targetDeviceId;
    protected String deviceName;
    protected List<String> groupIds;
    protected MediaItem sourceItem;
    protected Device sourceDevice;
    protected String sourceDeviceId;
    protected long bytesTransferred;
    protected long totalBytes;
    protected int copyWidth;
    protected URL sourceUrl;
    protected URL destinationUrl;
    protected URL fallbackUrl;
    /**
     * Values follow stateNames; 1 is used in setState but has no named entry.
     */
    protected int state = 0;
    protected boolean paused;
    /**
     * Reset to 1 by restartTransfer; it is compared in resume, hasRetried and notifyProgress and
     * passed to the completion listener.
     */
    protected int attempts;
    protected MediaItem newItem;
    /**
     * Real progress fraction, read live by the ProgressThread and combined in getOverallProgress.
     */
    protected float progress = 0;
    protected RequestType requestType;
    protected int targetDeviceFlags;
    protected int sourceDeviceFlags;
    protected int copyHeight;
    protected int displayState;
    private int cancelFlags;
    protected int mediaFlags;
    protected TransferListener listener;
    protected long creationTime;
    protected URL artworkUrl;
    /**
     * Holds the source item's location flags from waitForDevice until stop writes them back.
     */
    protected int libraryFlags;
    /**
     * When set, setState stops notifying and addToLibrary calls it after setting Completed.
     */
    protected TransferCompletionListener completionListener = null;

    /**
     * Lower is set for the flag bits checked in setFlags; the default is 2.
     */
    private int priority;

    static
    {
        // Maps display names to the integer states used by setState and the is... checks.
        stateNames = new HashMap<String, Integer>();
        stateNames.put("NotStarted", 0);
        stateNames.put("Started", 2);
        stateNames.put("Paused", 3);
        stateNames.put("Completed", 4);
        stateNames.put("Cancelled", 5);
        stateNames.put("Error", 6);
        stateNames.put("Waiting", 7);
        stateNames.put("Restarting", 8);
    }
}
