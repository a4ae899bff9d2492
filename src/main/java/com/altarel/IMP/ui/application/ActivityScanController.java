/*
 * Links activity lifecycle events to the media scanner through one shared instance.
 * registerListeners subscribes to suspend, resume and scan-finished notifications and requests a
 * flash scan. Suspend and resume notifications are forwarded to MediaScanner, and scan results are
 * checked for the flash-scan token. Gallery entry and exit set a flag that onActivityRestarted
 * reads before it stores a timestamp and requests an incremental scan. destroyInstance removes the
 * observers and drops the instance, so the next getInstance starts with every flag false.
 */
package com.altarel.IMP.ui.application;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import java.util.Date;
import java.util.Map;

public final class ActivityScanController implements NotificationObserver {
    private static ActivityScanController instance = null;
    private boolean inGallery;
    private boolean scanPending;
    private boolean flashScanDone;

    private ActivityScanController () {
        super();
    }

    /**
     * Removes the three observer registrations before dropping the reference, so a later
     * getInstance builds a fresh instance rather than reusing one that is detached from the
     * NotificationCenter.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.unregisterListeners();
            instance = null;
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized ActivityScanController getInstance() {
        if (instance == null) {
            instance = new ActivityScanController();
        }

        return instance;
    }

    private synchronized void unregisterListeners () {
        logEvent("onDestroyActivity");

        NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");
    }

    private void onResumeActivity () {
        logEvent("onResumeActivity");

        MediaScanner.getInstance().resume();
    }

    private void onSuspendActivity () {
        logEvent("onSuspendActivity");

        MediaScanner.getInstance().suspend();
    }

    /**
     * Called from StoryEditorActivity.initServices. The flash-scan token passed here is the same
     * one that onScanCompleted compares against when the scanner reports back.
     */
    public void registerListeners () {
        logEvent("onCreateActivity");

        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");

        MediaScanner.getInstance().requestFlashScan2("flash_scan_token");
    }

    public synchronized void enterGallery() {
        logEvent("onEnterGallery");

        inGallery = true;
    }

    public synchronized void exitGallery() {
        logEvent("onExitGallery");

        inGallery = false;
    }

    /**
     * The stored value is milliseconds since the epoch and is written only while enterGallery's
     * flag is set. The incremental scan is requested on every restart, whether or not the gallery
     * is showing.
     */
    public void onActivityRestarted() {
        logEvent("onRestartActivity()");

        if (inGallery) {
            long current = new Date().getTime();
            PreferenceStore.putLong("most_recent_release_date_shown", current);
        }
        MediaScanner.getInstance().requestIncrementalScan2(3, "incr_scan_token");
    }

    public void onActivityStop() {
        logEvent("onStopActivity");
    }

    /**
     * Expects the scanner's payload to be a Map and casts it unchecked. Notification names not
     * listed here are ignored.
     */
    @Override
    public void handleNotification(String notificationName, Object object, Object info) {
        if (notificationName == "app.suspend.background.activity") {
            onSuspendActivity();
        }
        else if (notificationName == "app.resume.background.activity") {
            onResumeActivity();
        }
        else if (notificationName == "scanner.did.scan") {
            onScanCompleted((Map) object);
        }
    }

    /**
     * A missing or non-String "scan.tag" leaves scanTag null, which is logged and then ends the
     * method.
     */
    private synchronized void onScanCompleted(Map<String, Object> scanInfo) {
        Object mapValue;
        String scanTag=null;
        mapValue = scanInfo.get("scan.tag");
        if (mapValue instanceof String) {
            scanTag = (String) mapValue;
        }

        logEvent("onScanCompleted(" + scanTag + ")");

        if (scanTag == null) return;

        if (scanTag == "flash_scan_token") {
            flashScanDone = true;
        }

        if (flashScanDone && !scanPending) {

            return;
        }

    }

    /**
     * Every event from this controller is logged under the same fixed tag.
     */
    void logEvent(String e) {
        RtLogger.info("RP-MediaScanner", e);
    }

}
