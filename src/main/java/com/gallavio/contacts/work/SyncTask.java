/*
 * Runs one SyncML session over a SyncSource through a SyncMLProcess built in the constructor,
 * after WBXML has been set on the settings. synchronize calls performSyncInternal, which picks the
 * sync mode and whether to ask for server capabilities, and stores any failure in error instead of
 * throwing. It then releases the session, which restores the context config and clears the
 * cancelled flag. Finally it rethrows the stored error unless its code marks it as a cancellation.
 * configure must be called before synchronize for a refresh direction to take effect; cancel may
 * come from another thread during the session.
 */
package com.gallavio.contacts.work;

import android.content.Context;

import com.gallavio.sync.SyncException;
import com.gallavio.contacts.sync.SyncInfo;
import com.gallavio.contacts.sync.SyncProcess;
import com.gallavio.sync.SyncSource;
import com.gallavio.contacts.syncml.spds.TimestampAnchor;
import com.gallavio.contacts.syncml.spds.SyncMLProcess;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;
import client.core.services.SyncSourceContext;
import framework.base.client.syncml.devinf.DevInf;

/**
 * Runs one SyncML session; errors are stored, and synchronize throws those that are no
 * cancellation.
 */
class SyncTask {

    private final SyncProcess syncProcess;
    private final SyncSource syncSource;
    /**
     * Set by cancel and cleared in releaseSession, so it only affects the session in progress or
     * the next one to start.
     */
    private boolean cancelled;
    /**
     * Holds the first failure of performSyncInternal; nothing in this class resets it.
     */
    private SyncException error = null;

    private boolean useRefreshDirection;
    private int refreshDirection;

    public SyncTask(SyncSource syncSourceConfig, SyncInfo syncInfo,
                    SyncSettings settings, DevInf cell, Context context) {
        syncSource = syncSourceConfig;
        syncProcess = createSyncProcess(syncInfo, settings, context);
    }

    private void performSyncInternal() throws SyncException {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("SyncTask", "synchronize");
        }
        if (cancelled) {
            return;
        }

        if (!cancelled) {
            try {
                // Check if we need to ask for server capabilities
                boolean askServerCaps;

                SyncSourceContext sc = AppServices.getInstance().getSyncSourceContext();

                if (!sc.isLoggedIn() || sc.needsServerCaps() || sc.getServerDevInf() == null) {
                    askServerCaps = true;
                } else {
                    askServerCaps = false;
                }

                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("SyncTask", "Asking for server caps: " + askServerCaps);
                }

                // Perform the synchronization
                int syncMode = 0;

                if (useRefreshDirection) {
                    syncMode = getSyncMode(refreshDirection);
                } else {
                    syncMode = this.syncSource.getConfig().getSyncMode();
                }

                // A zero anchor overrides any chosen mode, including a refresh direction, with
                // mode 201.
                if (((TimestampAnchor) this.syncSource.getConfig().getSyncAnchor()).getLast() == 0) {
                    if (AppLogger.isLoggable(1)) {
                        AppLogger
                                .info("SyncTask", "Forcing a full sync because the anchor is zero");
                    }
                    syncMode = 201;
                }

                syncProcess.sync(syncSource, syncMode, askServerCaps);
            } catch (Exception ex) {
                if (ex instanceof SyncException) {
                    error = (SyncException) ex;
                } else {
                    error = new SyncException(400, ex.toString());
                }
            }
        }
    }

    /**
     * Cancel sync process
     */
    public void cancel() {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("SyncTask", "Cancelling sync");
        }

        // Cancel the sync process
        if (syncProcess != null) {
            // Stops the running process as well as setting the flag, since performSyncInternal
            // checks the flag only before it starts.
            syncProcess.cancel();
        }

        cancelled = true;
    }

    /**
     * Check if process has been cancelled
     */
    public boolean isCancelled() {
        if (error != null &&
            (error.getCode() == 5 ||
             error.getCode() == 418)) {
            // These error codes stop the task as if it had been cancelled
            return true;
        } else {
            return cancelled;
        }
    }

    /**
     * Start synchronization process
     */
    public synchronized void synchronize() {

        // A task already cancelled, or holding an error with code 5 or 418, returns without
        // syncing.
        if (isCancelled()) {
            AppLogger.error("SyncTask", "Sync has been cancelled");
            return;
        }

        try {
            performSyncInternal();
        } catch (Throwable t) {
            AppLogger.error("SyncTask", "Exception caught during synchronization", t);
        } finally {
            releaseSession();
        }
        // Because releaseSession has already cleared cancelled, this check only excuses errors
        // with codes 5 or 418; other errors are rethrown even after a cancel.
        if (error != null && !isCancelled()) {
            // Throwing without a throws clause means SyncException must be unchecked.
            throw error;
        }
    }

    protected void releaseSession() {

        SyncSourceContext sc = AppServices.getInstance().getSyncSourceContext();

        if (sc != null && sc.getSyncInfo() != null) {
            // Writes the SyncInfo config back into the context after every session, whether it
            // succeeded or failed.
            sc.setConfig(sc.getSyncInfo().config);
        }

        // Reset the cancelled flag
        cancelled = false;
    }

    public void configure(boolean useRefreshDirection, int refreshDirection) {
        this.useRefreshDirection = useRefreshDirection;
        this.refreshDirection = refreshDirection;
    }

    private SyncProcess createSyncProcess(SyncInfo syncInfo,
                                          SyncSettings settings, Context context) {
        // The shared settings object is changed in place before the process receives it.
        setWbxmlEnabled(settings);
        return new SyncMLProcess(syncInfo, settings, context);
    }

    /**
     * Maps a refresh direction to the matching refresh sync mode.
     *
     * @param refreshDirection 0 or 1
     * @return the sync mode to use
     */
    public int getSyncMode(int refreshDirection) {

        int syncMode;

        // A direction of 0 maps to 205 and 1 maps to 203; for example, a reset scheduled with
        // direction 1 syncs in mode 203 unless the anchor is zero.
        switch (refreshDirection) {

            case 0:
                syncMode = 205;
                break;

            case 1:
                syncMode = 203;
                break;

            default:
                // Badly configured
                throw new IllegalArgumentException("Invalid refresh direction " + refreshDirection);
        }

        return syncMode;
    }

    private void setWbxmlEnabled(SyncSettings settings) {
        // WBXML is used only when the customization forces it
        if (!AppServices.getInstance().getSyncSourceInfo().isWbxmlForced()) {
            if (AppLogger.isLoggable(3)) {
                AppLogger.trace("SyncTask", "WBXML disabled");
            }
            settings.setUseWbxml(false);
        } else {
            if (AppLogger.isLoggable(3)) {
                AppLogger.trace("SyncTask", "WBXML usage is forced by Customization");
            }
            settings.setUseWbxml(true);
        }
    }
}
