/*
 * Runs one synchronization of the source given to setSource() on the calling thread. start()
 * builds a SyncThread, whose run() reads fresh sync parameters and device settings from the
 * configuration and calls doSync(). doSync() picks the sync mode, runs the engine from
 * createSyncEngine(), then saves the last sync end time, taken from the source's anchor or from
 * the server. Failures are kept in error, which isCancelled() and hasError() read, and reset()
 * closes every run.
 */
package com.gallavio.client.engine;

import app.db.SourceContext;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.sync.SyncParameters;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.contacts.syncml.spds.TimestampAnchor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.SyncAnchor;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.SyncEngine;
import com.gallavio.sync.SyncException;
import com.gallavio.util.AppLogger;

/**
 * Runs the synchronization of a single sync source
 */
public class SyncTask {

    // The thread actually performing the sync
    private SyncThread thread;

    /**
     * Checked twice in doSync(), before anything runs and again before the engine syncs; reset()
     * sets it back to false after every run.
     */
    private boolean cancelled = false;

    protected final Configuration configuration;
    /**
     * When anchorSet is true, doSync() takes the sync mode from source.getSpan(anchor) instead of
     * the source's configured sync mode.
     */
    private boolean anchorSet;
    private int anchor;
    private SourceContext source = null;
    /**
     * Last failure captured by doSync(); reset() does not clear it, so it stays visible to
     * hasError() and isCancelled() across later starts.
     */
    private SyncException error = null;

    /**
     * Not a Thread: start() calls run() directly, so the sync blocks the caller. It keeps its
     * source plus the parameters, settings and engine of one run.
     */
    private class SyncThread {
        private final SourceContext source;
        private SyncEngine syncEngine;
        private SyncSettings syncSettings;
        private SyncParameters syncConfig;

        public SyncThread(SourceContext source) {
            this.source = source;
        }

        /**
         * Starts the synchronization. This method is synchronous (blocking).
         *
         * @throws com.gallavio.sync.SyncException
         */
        private void doSync()
                throws SyncException {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info(SyncTask.class.getSimpleName(), "synchronize");
            }

            if (cancelled) {
                return;
            }

            if (AppLogger.isLoggable(1)) {
                AppLogger.info(SyncTask.class.getSimpleName(), "Firing sync for source " + source.getName());
            }

            // Created outside the try block, so an exception here is not stored in error; it
            // reaches the catch in run() and is only logged.
            syncEngine = createSyncEngine(source, syncConfig, syncSettings);
            SyncSource syncCfg = source.getSyncConfig();
            try {

                if (!cancelled) {
                    // 159 marks a pending sync of the origins
                    boolean originsSyncPending = source.getConfig().getSourceStatus() == 159;
                    // Pending origins are passed only when the source status shows them pending;
                    // otherwise the origins are set to null.
                    syncCfg.setOrigins(originsSyncPending?source.getConfig().getPendingOrigins():null);
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug(SyncTask.class.getSimpleName(), "originsSyncPending="+originsSyncPending);
                    }
                    boolean askForServerCaps = configuration.getForceServerCaps() ||
                            configuration.isForceServerCapsRequest() ||
                            configuration.getServerDevInf() == null;
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug(SyncTask.class.getSimpleName(), "Asking for server caps: " + askForServerCaps);
                    }

                    // If an anchor was set we use it for the current sync,
                    // otherwise we look at the sync configuration.
                    int syncType;
                    if (anchorSet) {
                        syncType = source.getSpan(anchor);
                    } else {
                        syncType = syncCfg.getConfig().getSyncMode();
                    }

                    // Force a full (201) sync when the anchor is zero.
                    if (!source.isAvailable() && syncCfg.getConfig().getSyncAnchor() instanceof TimestampAnchor && ((TimestampAnchor)syncCfg.getConfig().getSyncAnchor()).getLast() == 0) {
                        if (AppLogger.isLoggable(1)) {
                            AppLogger.info(SyncTask.class.getSimpleName(), "Forcing a full sync because the anchor is zero");
                        }
                        // Applies only when the source is not available and its anchor is a
                        // TimestampAnchor whose last value is zero, and it replaces the mode
                        // chosen from the anchor or the config.
                        syncType = 201;
                    }

                    syncEngine.sync(syncCfg, syncType, askForServerCaps);
                }

                // Runs even when the cancelled flag skipped the engine sync. An available source
                // with a SyncAnchor supplies its last received timestamp; otherwise the server is
                // asked, and its -1 for no match or failure is saved as is.
                long lastSync;
                if (source.isAvailable() && source.getSyncConfig().getConfig().getSyncAnchor() instanceof SyncAnchor) {
                    lastSync = ((SyncAnchor)source.getSyncConfig().getConfig().getSyncAnchor()).getLastReceivedTimestamp();
                } else {
                    lastSync = getLastSyncTime(source);
                }
                source.getConfig().setLastSyncEndTime(lastSync);
                source.getConfig().save();
            } catch (Exception e) {
                // Any other exception becomes a SyncException with code 400 and the exception's
                // text, so error always holds one type.
                if (e instanceof SyncException) {
                    error = (SyncException)e;
                } else  {
                    error = new SyncException(400, e.toString());
                }
            }
        }

        public synchronized void run() {
            if (AppLogger.isLoggable(1)) {
                AppLogger.info(SyncTask.class.getSimpleName(), "SyncThread.run " + source.getName());
            }
            // Read the credentials and the settings at the beginning of the
            // synchronization process.
            syncConfig = configuration.createSyncParameters();
            syncSettings = (SyncSettings) configuration.getDeviceConfig();
            try {
                doSync();
            } catch (Throwable t) {
                AppLogger.error(SyncTask.class.getSimpleName(), "Exception caught during synchronization", t);
            } finally {
                // In finally, so the nonce is handed back and the task cleared even when doSync()
                // throws.
                reset();
            }
        }
    }

    public SyncTask(Customization customization, Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Copies the client nonce from the last run's sync parameters back into the configuration when
     * a run created them, schedules a save, and clears the cancelled flag and the thread for the
     * next start().
     */
    protected void reset() {
        if (configuration != null) {
            if (thread != null && thread.syncConfig != null) {
                configuration.setClientNonce(thread.syncConfig.clientNonce);
            }

            configuration.scheduleSave();
        }

        cancelled = false;

        thread = null;
    }

    /**
     * Register the SourceContext that is referred during sync progress
     *
     * @param source
     */
    public void setSource(SourceContext source) {
        this.source = source;
    }

    /**
     * Starts the synchronization.
     */
    public void start() {
        if(isCancelled()) {
            AppLogger.error(SyncTask.class.getSimpleName(), "Sync has been cancelled");
            return;
        }
        // Uses the source given to setSource(); with none set, doSync() fails on its first use
        // of the source.
        thread = new SyncThread(source);
        thread.run();
    }

    /**
     * Checks if the sync operation has been cancelled.
     *
     * @return true if the sync has been cancelled, false otherwise
     */
    public boolean isCancelled() {
        // Codes 5 and 418 count as cancellation whatever the flag says, which also makes start()
        // return early; any other error leaves the answer to the flag.
        if((error!=null) && (error.getCode()==5 || error.getCode()==418)) {
            return true;
        }
        return cancelled;
    }

    public boolean hasError() {
        return (error!=null);
    }

    /**
     * Create a specific sync engine instance.
     */
    protected SyncEngine createSyncEngine(SourceContext source, SyncParameters syncConfig, SyncSettings syncSettings) {
        // This default builds a SapiSyncHandler from the run's parameters and settings and the
        // configuration; subclasses can return another engine.
        return new SapiSyncHandler(syncConfig, syncSettings, configuration);
    }

    /**
     * Retrieve the last sync time from server, or -1 if it cannot be found.
     */
    protected long getLastSyncTime(SourceContext source) {
        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.createCredentialsProvider());

        try {
            // The right entry is picked using the fields <deviceid> and <syncsource>
            JSONObject jsoAPICall = sapiHandler.query("profile", "get-last-sync", null, null, null, "GET");
            if(jsoAPICall.has("data")) {
                JSONObject jsoData = jsoAPICall.getJSONObject("data");
                if(jsoData.has("lastsynchronizations")) {
                    JSONArray jarLastSyncs = jsoData.getJSONArray("lastsynchronizations");

                    // Returns endsync of the first entry matching this device's id and the source
                    // config name. Example: device D1, source contacts, entries D2/contacts/500,
                    // D1/photos/700, D1/contacts/900 give 900; with no match the loop ends and -1
                    // is returned.
                    for(int i = 0; i < jarLastSyncs.length(); i++) {

                        JSONObject jsoLastSync = jarLastSyncs.getJSONObject(i);

                        String deviceid = jsoLastSync.getString("deviceid");
                        String currentDeviceId = configuration.getDeviceConfig().getDeviceId();
                        if(currentDeviceId.equals(deviceid)) {

                            String syncsource = jsoLastSync.getString("syncsource");
                            if(source.getSyncConfig().getConfig().getName().equals(syncsource)) {

                                long endsync = jsoLastSync.getLong("endsync");
                                if (AppLogger.isLoggable(2)) {
                                    AppLogger.debug(SyncTask.class.getSimpleName(), "Found PIM source last sync end time " + endsync);
                                }
                                return endsync;
                            }
                        }
                    }
                }
            }

        } catch(Exception ex) {
            // A failed query or an entry missing deviceid, syncsource or endsync ends here and
            // yields -1.
            AppLogger.error(SyncTask.class.getSimpleName(), "Cannot get PIM source last sync timestamp", ex);
        }
        return -1;
    }
}
