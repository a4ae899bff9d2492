/*
 * Runs a full content refresh. refresh() claims a single-run flag and asks collectSourcesToSync
 * which origins and account types need work. It runs deepSync on them, then reports the outcome
 * and does post-sync housekeeping. Unless a pull is forced, the choice comes from
 * fetchIncrementalChanges: it sends the oldest last-sync time of eligible sources to the
 * profile/changes endpoint and marks each key true or false in a shared map. deepSync first
 * handles types that no registered source serves, then runs one folder sync and a SyncTask per
 * selected registered source, and ends with label sync. Progress goes out as RefreshMessage
 * instances, and cancel() sets a flag that deepSync checks between plugins.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.db.SourceRegistry;
import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.client.account.AccountPictureHandler;
import com.gallavio.client.account.Quota;
import com.gallavio.client.account.QuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.EventBus;
import com.jakewharton.rxrelay2.BehaviorRelay;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates all sources at a time.
 */
public class RefreshTrigger {

    private static final String LOG_TAG = "RefreshTrigger";

    /**
     * Marker for an unlimited quota. toMegabytes passes it through as -1, and
     * collectAccountAnalytics then reports -1 for the percentage as well.
     */
    private static final long TOTAL_OLD_SPACE_QUOTA_UNLIMITED = -1L;

    /**
     * Created once and reused across refreshes. deepSync runs it at most once per refresh, and
     * cancel() stops it.
     */
    private final FolderSyncTask folderSync;
    private final Controller controller;
    /**
     * Registry behind every lookup here. sourcesFor filters its sorted sources by origin, and
     * deepSync walks them in that same order.
     */
    private SourceRegistry sources;
    /**
     * Set by cancel() and read between plugin syncs in deepSync. refresh resets it to false both
     * before and after deepSync, so a cancel issued while no deep sync runs has no lasting effect.
     */
    private boolean cancelled = false;
    /**
     * Starts as false and is true only while deepSync runs. isRunning reads its current value.
     */
    private BehaviorRelay<Boolean> runningState = BehaviorRelay.createDefault(false);

    /**
     * Held for the whole of a refresh, quick sync included, so only one caller runs at a time.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean(false);

    private final Configuration configuration;

    /**
     * Thrown by fetchIncrementalChanges only for an HTTP 500. It makes collectSourcesToSync stop
     * and return no sources instead of falling back to a full sync.
     */
    private static class NotRecoverableError extends Exception {}

    public RefreshTrigger(Controller controller) {
        this.controller = controller;
        this.sources = controller.getContentStore();
        this.configuration = controller.getConfiguration();
        this.folderSync = new FolderSyncTask(sources.getSourceManager(), controller);
    }

    /**
     * Publishes quota and profile details to the analytics monitor as app info texts. Quota values
     * are sent in whole megabytes and the percentage is rounded. Subscriber id and phone number
     * are sent only when the customization enables tracking them, and each profile field only when
     * it is present.
     */
    private void collectAccountAnalytics() {

        Controller con = Controller.getInstance();
        Monitor monitor = getAnalytics();

        Configuration c = con.getConfiguration();

        long oldQuotaTotal = c.isOldSpaceUnlimited() ? TOTAL_OLD_SPACE_QUOTA_UNLIMITED : c.getOldSpaceQuota();
        long totalQuotaBeforeMb = toMegabytes(oldQuotaTotal);

        monitor.setAppInfoText(AppInfoKey.ACCOUNT_TOTAL_QUOTA, String.valueOf(totalQuotaBeforeMb));

        long usedQuotaTotal = c.getOldSpaceUsed();
        long usedQuotaBeforeMb = toMegabytes(usedQuotaTotal);

        monitor.setAppInfoText(AppInfoKey.ACCOUNT_USED_QUOTA, String.valueOf(usedQuotaBeforeMb));

        // The percentage is skipped for an unlimited quota because the total is a marker rather
        // than a byte count. For example, 3 MB used of 8 MB gives 37.5, which rounds to 38.
        long usedQuotaPercentage = TOTAL_OLD_SPACE_QUOTA_UNLIMITED == oldQuotaTotal
                ? -1 : usagePercentage(usedQuotaTotal, oldQuotaTotal);

        monitor.setAppInfoText(AppInfoKey.ACCOUNT_USED_PERCENTAGE, String.valueOf(usedQuotaPercentage));

        if (c.getProfileModel() != null) {
            if (con.getCustomization().isSubscriberIdTrackingEnabled()) {
                String sbscrId = c.getProfileModel().getUserId();
                if (sbscrId != null) {
                    monitor.setAppInfoText(AppInfoKey.SUBSCRIBERID, sbscrId);
                }
            }
            if (con.getCustomization().isPhoneNumberTrackingEnabled()) {
                String phoneNumber = c.getProfileModel().getPhoneNumber();
                if (phoneNumber != null) {
                    monitor.setAppInfoText(AppInfoKey.PHONE_NUMBER, phoneNumber);
                }
            }
            if (c.getProfileModel().firstActivePhone() != null && c.getProfileModel().firstActivePhone().getCountryA2() != null) {
                monitor.setAppInfoText(AppInfoKey.COUNTRID, c.getProfileModel().firstActivePhone().getCountryA2());
            }
        }
    }

    /**
     * Reads the stored quota and then fetches the current one. ProfileUpdatedMessage is posted
     * only if they differ. Any exception from either call is logged at debug level and the refresh
     * carries on.
     */
    private void fetchAccountQuota() {
        QuotaHandler handler = new QuotaHandler(controller.getConfiguration());

        try {
            Quota oldQuotaText = handler.loadQuota();
            Quota quotaText = handler.refreshQuota();

            if (!oldQuotaText.equals(quotaText)) {
                EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
            }

        } catch (Exception e) {
            AppLogger.debug(LOG_TAG, () -> "Account quota fetch failed: " + e.getMessage());
        }
    }

    /**
     * Quick check that decides, per key, whether a deep sync is needed, writing true or false into
     * the given map, which the caller pre-fills with false. Returns the server's responsetime, or
     * -1 when no query was made or the response lacks that field. Throws NotRecoverableError only
     * for an HTTP 500; every other exception sets every key in the map to true.
     */
    private long fetchIncrementalChanges(List<SourceContext> plugins,
                                         LinkedHashMap<String, Boolean> sources) throws NotRecoverableError {

        SapiHandler sapiHandler = newSapiHandler();

        AppLogger.info(LOG_TAG, () -> "Checking if there are local changes");

        // Distinct media ids from eligible media sources, sent as the origin parameter.
        Vector<String> mediaSources = new Vector<>();
        long newTimestamp = -1;

        try {
            StringBuilder commaSeparatedSources = new StringBuilder();
            // Oldest last sync end time among sources without pending uploads. It stays
            // Long.MAX_VALUE if no source qualifies, which later forces a full sync.
            long minLastUpdatedBySource = Long.MAX_VALUE;
            for (int i = 0; i < plugins.size(); i++) {
                SourceContext source = plugins.get(i);
                // Unavailable sources keep whatever value the map already holds and add nothing to
                // the query.
                if (!source.isAvailable()) {
                    continue;
                }
                com.gallavio.sync.SyncSource reportedConfig =
                        source.getSyncConfig();
                // Only sources in status 128 take part in the incremental query. All others go to
                // the else branch and are marked for deep sync.
                if (source.getConfig().getSourceStatus() == 128) {
                    // For source that can have local modifications we must check that there
                    // are no local modifications that can be overwritten
                    boolean hasLocal = false;
                    // Pending uploads are read only for ClientSyncSource configs. Any other type
                    // counts as having none, and its origins keep the caller's initial value until
                    // the response is read.
                    if (reportedConfig instanceof com.gallavio.sync.client.ClientSyncSource) {
                        com.gallavio.sync.client.ClientSyncSource syncManageable =
                                (com.gallavio.sync.client.ClientSyncSource) reportedConfig;
                        hasLocal = syncManageable.getTracker().hasPendingUploads();
                        if (AppLogger.isLoggable(1)) {
                            AppLogger.info(LOG_TAG, "Source " + source.getName() + " local changes=" + hasLocal);
                        }
                        for (String origin : source.getOrigins()) {
                            sources.put(origin, hasLocal);
                        }
                    }

                    // A source with pending uploads, whose origins were just set to true, is left
                    // out of the type list and of the from timestamp.
                    if (!hasLocal) {
                        long lu = source.getConfig().getLastSyncEndTime();
                        if (lu < minLastUpdatedBySource) {
                            minLastUpdatedBySource = lu;
                        }
                        if (source.getSyncConfig() instanceof MediaSource) {
                            // Collect the media ids tracked by the media source
                            Vector<String> mediaIds =
                                    ((MediaSource) source.getSyncConfig()).getIds();
                            if (mediaIds != null && !mediaIds.isEmpty()) {

                                Iterator<String> it = mediaIds.iterator();
                                while (it.hasNext()) {
                                    String m = it.next();
                                    if (!mediaSources.contains(m)) {
                                        mediaSources.add(m);
                                    }
                                }
                            }
                        }
                        /*
                         * Add the tracked origins to the types list, skipping duplicates.
                         */
                        for (String origin : source.getOrigins()) {
                            // This is a substring check against the text built so far: an origin
                            // is skipped when its name already occurs anywhere in the list.
                            if (commaSeparatedSources.indexOf(origin) < 0) {
                                if (commaSeparatedSources.length() > 0) {
                                    commaSeparatedSources.append(",");
                                }
                                commaSeparatedSources.append(origin);
                            }
                        }
                    }

                } else {
                    // Sources with any other sync mode are always refreshed
                    for (String origin : source.getOrigins()) {
                        sources.put(origin, true);
                    }
                }
            }

            // label changes are reported by the labels manager
            sources.put("label", Controller.getInstance().getSelectionData().needsSync());

            /*
             * Now add the profile, subscription, family and label types and build the types param
             */
            if (commaSeparatedSources.length() > 0) {
                // The fixed types follow the origins. With origins a and b, the list becomes
                // a,b,profile,subscription,family,familystatus,label.
                commaSeparatedSources.append(",");
            }
            commaSeparatedSources.append("profile");
            commaSeparatedSources.append(",");
            commaSeparatedSources.append("subscription");
            commaSeparatedSources.append(",");
            // family is appended only if "family," is not already in the text, that is, if no
            // source contributed it as an origin before the fixed types.
            String append_family = "family";
            if (!commaSeparatedSources.toString().contains(append_family + ",")) {
                commaSeparatedSources.append(append_family);
                commaSeparatedSources.append(",");
            }
            commaSeparatedSources.append("familystatus");
            commaSeparatedSources.append(",");
            commaSeparatedSources.append("label");

            long fromTimestamp = 0;
            // Negative times are treated like having no time. For example, end times 500 and 300
            // give from=300, the oldest, so the query covers every eligible source.
            if (minLastUpdatedBySource != Long.MAX_VALUE
                    && minLastUpdatedBySource >= 0) {
                fromTimestamp = minLastUpdatedBySource;
            }

            AppLogger.debug(LOG_TAG, () -> "Checking if there are remote changes sourcesList=" + commaSeparatedSources);

            if (fromTimestamp == 0) {
                // No valid reference time, so every source needs a deep sync
                for (String origin : sources.keySet()) {
                    sources.put(origin, true);
                }
            } else {
                Vector<String> params = new Vector<>();
                params.addElement("from=" + fromTimestamp);
                params.addElement("type=" + commaSeparatedSources.toString());
                if (!mediaSources.isEmpty()) {
                    // add the origin param
                    params.addElement("origin=" + StringUtils.joinCommaSeparated((Collection) mediaSources));
                }
                // Synchronous GET on profile/changes with the from and type parameters, plus
                // origin when media ids were found.
                JSONObject response = sapiHandler.query("profile/changes",
                        "get", params, null, null, "GET");

                // A null response leaves every key at its current value and newTimestamp at -1.
                if (response != null) {
                    if (response.has("responsetime")) {
                        newTimestamp = response.getLong("responsetime");
                    }

                    getAnalytics().logEvent(Event.USER_ACTIVITY);

                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        // Now mark all the sources that have changes
                        Iterator<SourceContext> it = plugins.iterator();
                        // Any origin present in data also marks quota for refresh, even when its
                        // entry is null.
                        while (it.hasNext()) {
                            SourceContext s = it.next();
                            for (String origin : s.getOrigins()) {
                                if (data.has(origin)) {
                                    JSONObject sourceData = data.getJSONObject(origin);
                                    if (sourceData != null) {
                                        sources.put(origin, true);
                                    }
                                    sources.put("quota", true);
                                }
                            }
                        }

                        if (data.has("label")) {
                            sources.put("label", true);
                        }
                        // Entries in changes are matched by type; only the four account types
                        // below are recognised and other types are ignored.
                        if (data.has("changes")) {
                            JSONArray sourcesChanged = data.getJSONArray("changes");
                            for (int j = 0; j < sourcesChanged.length(); j++) {
                                JSONObject changedSource = sourcesChanged.getJSONObject(j);
                                if (changedSource.getString("type").equals("profilephoto")) {
                                    sources.put("profilephoto", true);
                                } else if (changedSource.getString("type").equals("profile")) {
                                    sources.put("profile", true);
                                } else if (changedSource.getString("type").equals("subscription")) {
                                    sources.put("subscription", true);
                                } else if (changedSource.getString("type").equals("familystatus")) {
                                    sources.put("familystatus", true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.debug(LOG_TAG, () -> "Cannot get list of incremental changes", e);
            // An HTTP 500 aborts the whole quick sync. Any other failure falls back to deep
            // syncing every key in the map.
            if (e instanceof HttpErrorException
                    && ((HttpErrorException) e).getCode() == 500) {
                throw new NotRecoverableError();
            } else {
                // Something went wrong while querying for the incremental
                // changes. Just fallback to a full sync
                for (String origin : sources.keySet()) {
                    sources.put(origin, true);
                }
            }
        }
        return newTimestamp;
    }

    /**
     * Registered sources, in the registry's sorted order, whose origins include the given type;
     * empty if there are none.
     */
    private Vector<SourceContext> sourcesFor(String sourceType) {
        Vector<SourceContext> sources = new Vector<>();
        SourceContext source;
        Enumeration<SourceContext> list = this.sources.getSortedSources();
        while (list.hasMoreElements()) {
            source = list.nextElement();
            if (source.getOrigins().contains(sourceType)) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Make sure we have a valid GCM token in system configuration
     */
    private void ensureGcmToken() {
        String gcmToken = Controller.getInstance().getConfiguration().getGcmToken();

        // Registration is requested only when the stored token is blank; otherwise the method only
        // logs.
        if (StringUtils.isBlank(gcmToken)) {
            AppLogger.info(LOG_TAG, () -> "Missing GCM token in configuration, updating it");
            GcmController.register();
        } else {
            AppLogger.info(LOG_TAG, () -> "we have GCM token in configuration, no need to get it");
        }
    }

    /**
     * Clears the grace period notification in the background when needed
     */
    private void startPendingUpload() {
        // Runs only while the UI is in the foreground and platform resources are available. The
        // check and the clearing happen on a new thread, so the caller does not wait for them.
        if (controller.getUiState().isInForeground() && PlatformLocator.getResources().isAvailable()) {
            GracePeriodHandler gracePeriodHandler = new GracePeriodHandler(controller);
            new Thread(() -> {
                if (gracePeriodHandler.shouldShowNativeNotification()) {
                    gracePeriodHandler.clearNotification();
                }
            }).start();
        }
    }

    /**
     * Source types that are not synced through plugins, all initially marked as unchanged.
     */
    private HashMap<String, Boolean> defaultSourceStates() {
        // A new map on each call, so callers may change it freely. collectSourcesToSync uses its
        // keys as the account types listed alongside plugin origins.
        HashMap<String, Boolean> sources = new HashMap<>();

        sources.put("profilephoto", false);
        sources.put("profile", false);
        sources.put("quota", false);
        sources.put("subscription", false);
        sources.put("familystatus", false);
        sources.put("label", false);

        return sources;
    }

    private void postRefreshStarted() {
        RefreshMessage msg = new RefreshMessage(12);
        BusRegistry.post(msg);
    }

    /**
     * Overridable hook for the monitor that receives account analytics and the user activity
     * event.
     */
    protected Monitor getAnalytics() {
        return AnalyticsRegistry.monitor;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return runningState.getValue();
    }

    protected void postRefreshCompleted() {
        RefreshMessage msg = new RefreshMessage(13);
        BusRegistry.post(msg);
    }

    /**
     * Housekeeping that runs after every refresh that got past the login check, whether or not
     * anything was synced.
     */
    public void onPostSyncRequest() {
        AppLogger.debug(LOG_TAG, () -> "OnpostSyncRequest");

        ensureGcmToken();
        collectAccountAnalytics();

        startPendingUpload();
    }

    /*
     * Returns true if the plugin sync failed or the source still has
     * pending changes.
     */
    private boolean refreshPlugin(SourceContext source) {
        boolean result = false;
        // A disabled source is skipped and reports no pending changes.
        boolean enabled = source.getConfig().isEnabled();
        if (!enabled) {
            return result;
        }

        // A new SyncTask is created for each plugin and bound to this source before it starts.
        SyncTask atask = new SyncTask(controller.getCustomization(), configuration);

        atask.setSource(source);

        // Start and result messages bracket the task. Any Throwable from start is absorbed and
        // handled exactly like a normal finish.
        try {
            postPluginStart(source);
            atask.start();
        } catch(Throwable throwable){
            postPluginResult(source, !atask.hasError());
            result = atask.hasError() && !atask.isCancelled();
            result = result || hasPendingChanges(source);
            return result;
        }
        postPluginResult(source, !atask.hasError());
        // A cancelled task does not count as failed. In either case, imports still held for the
        // source's origins make the result true.
        result = atask.hasError() && !atask.isCancelled();
        result = result || hasPendingChanges(source);
        return result;
    }

    private void postPluginStart(SourceContext source) {
        BusRegistry.post(new RefreshMessage(source, 0));
    }

    /**
     * Overridable factory. Each quick sync builds a fresh handler with a credentials provider
     * created from the configuration.
     */
    protected SapiHandler newSapiHandler() {
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /*
     * Refresh all the plugins given in input. The refreshable plugins vector
     * contains an entry for each SourceContext on which the refresh must
     * be performed.
     * returns true it there was a pending changes to push to the server or if
     * an update has been forced
     */
    public boolean refresh(boolean forcePull, List<SourceContext> refreshablePlugins) {
        // Returns false without syncing when the list is null, a refresh is already running or the
        // credential check is pending. Once the flag below is claimed, the outer finally releases
        // it on every later exit.
        AppLogger.info(LOG_TAG, () -> "Received refresh request");

        if (refreshablePlugins == null) {
            AppLogger.error(LOG_TAG, () -> "refreshablePlugins is null");
            return false;
        }

        // The in-progress flag is claimed atomically, so only one caller on any thread can pass.
        if (isRunning() || !refreshInProgress.compareAndSet(false, true)) {
            AppLogger.info(LOG_TAG, () -> "Ignoring request to start a refresh as there is one running");
            return false;
        }
        boolean isUserLoggedIn = !Controller.getInstance().getConfiguration().isCredCheckPending();
        if(!isUserLoggedIn) {
            AppLogger.info(LOG_TAG, () -> "Ignoring request to start a refresh as the user is not logged in");
            // This exit comes before the try, so the flag has to be released here by hand.
            refreshInProgress.set(false);
            return false;
        }
        boolean pendingChanges = false;

        try {
            // The quick sync also runs while the flag is held, and it saves the timestamps of
            // unchanged sources.
            Vector<String> sourcesToRefresh = collectSourcesToSync(
                    forcePull,
                    refreshablePlugins,
                    true);
            if (sourcesToRefresh.isEmpty()) {
                AppLogger.info(LOG_TAG, () -> "No changes to deep sync");
                // With nothing to deep sync, the result reports only imports still pending for the
                // given plugins, and no refresh-ended message is posted.
                return hasPendingPlugins(refreshablePlugins);
            }

            AppLogger.info(LOG_TAG, () -> "Number of changes to deep sync " + sourcesToRefresh.size());
            try {
                // runningState and the cancel flag cover only the deep sync.
                runningState.accept(true);
                cancelled = false;
                pendingChanges = deepSync(sourcesToRefresh);

            } finally {
                // This runs even if deepSync throws, so listeners still get the ended message;
                // pendingChanges is then false.
                runningState.accept(false);
                cancelled = false;

                postRefreshEnded(pendingChanges);
            }
        } finally {
            // The flag is released before the housekeeping, so a new refresh may start while
            // onPostSyncRequest runs.
            refreshInProgress.set(false);
            onPostSyncRequest();
        }

        return pendingChanges;
    }

    /**
     * Posted on EventBus rather than BusRegistry; the forced flag carries whether changes remain
     * to push.
     */
    protected void postRefreshEnded(boolean pendingChanges) {
        AppLogger.debug(LOG_TAG, () -> "Refresh ended");
        RefreshMessage msg = new RefreshMessage(4);
        msg.withForced(pendingChanges);
        EventBus.getInstance().post(msg);
    }

    /**
     * Integer division truncates: 5,242,880 bytes gives 5 and 1,048,575 gives 0. The unlimited
     * marker maps to -1.
     */
    private long toMegabytes(long bytes) {
        return TOTAL_OLD_SPACE_QUOTA_UNLIMITED != bytes
                ? bytes / (1024 * 1024)
                : -1;
    }

    /**
     * Returns -1 for a zero or negative total; otherwise rounds to the nearest whole number, so 1
     * of 3 gives 33 and 2 of 3 gives 67.
     */
    private long usagePercentage(long used, long total) {
        if (total <= 0) {
            return -1;
        }
        return Math.round((used / (double) total) * 100);
    }

    /**
     * True when at least one registered source serves this origin, regardless of remote changes.
     * deepSync uses this to tell plugin origins from account types.
     */
    private boolean hasSourceChanges(String sourceType) {
        return !sourcesFor(sourceType).isEmpty();
    }

    private boolean touchesAnySource(SourceContext source, Vector<String> sourcesToRefresh) {
        for (String origin : source.getOrigins()) {
            if (sourcesToRefresh.contains(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the list of origins and account types to deep sync. A forced pull takes every plugin
     * origin plus every account type with no server query, keeping duplicates. Otherwise the quick
     * sync fills a map, and the list holds the keys marked true in map order: plugin origins in
     * list order, then the account types. updateTimestamp only has effect on the quick path.
     */
    public Vector<String> collectSourcesToSync(boolean forcePull,
                                               List<SourceContext> refreshablePlugins,
                                               boolean updateTimestamp) {
        if (forcePull) {
            /*
             * We have to consider all the sources
             */
            Vector<String> sources = new Vector<>();
            Iterator<SourceContext> it = refreshablePlugins.iterator();
            SourceContext source;
            while (it.hasNext()) {
                source = it.next();
                sources.addAll(source.getOrigins());
            }
            for (Map.Entry<String, Boolean> entry : defaultSourceStates().entrySet()) {
                sources.add(entry.getKey());
            }
            return sources;
        } else {
            LinkedHashMap<String, Boolean> remoteSources = new LinkedHashMap<>();

            // Every plugin origin starts as unchanged; fetchIncrementalChanges then flips the ones
            // that need a deep sync.
            Iterator<SourceContext> it = refreshablePlugins.iterator();
            SourceContext source;
            while (it.hasNext()) {
                source = it.next();
                for (String origin : source.getOrigins()) {
                    remoteSources.put(origin, false);
                }
            }
            remoteSources.putAll(defaultSourceStates());
            /*
             * Perform quick sync on the appropriate sources and decide which
             * source requires a deep sync.
             */
            AppLogger.debug(LOG_TAG, () -> "Performing quick sync check");
            Vector<String> sources = new Vector<>();
            try {
                // The map is filled in place, and the returned time is saved on origins found
                // unchanged.
                long newTimestamp = fetchIncrementalChanges(refreshablePlugins, remoteSources);

                Iterator<Map.Entry<String, Boolean>> itSources = remoteSources.entrySet().iterator();
                Map.Entry<String, Boolean> entry;
                while (itSources.hasNext()) {
                    entry = itSources.next();
                    String sourceType = entry.getKey();
                    if (entry.getValue()) {
                        sources.add(sourceType);
                    } else {
                        /*
                         * Even if the source is not considered, we still
                         * update and save its timestamp.
                         */
                        if (hasSourceChanges(sourceType) && updateTimestamp) {
                            // Reached only for origins served by a registered source. Each such
                            // source records the quick sync's time, so the next query starts from
                            // it.
                            for (SourceContext firecloudChangelistSource : sourcesFor(sourceType)) {
                                if (firecloudChangelistSource != null) {
                                    firecloudChangelistSource.getConfig().setLastSyncEndTime(newTimestamp);
                                    firecloudChangelistSource.getConfig().save();
                                }
                            }
                        }
                    }
                }
            } catch (NotRecoverableError e) {
                // The exception leaves before the loop, so sources is still empty here and the
                // caller sees nothing to deep sync.
                AppLogger.error(LOG_TAG, () -> "Not recoverable error occurred, no need to perform any further request");
            }

            AppLogger.debug(LOG_TAG, () -> "Number of sources to be deep synced " + sources.size());
            return sources;
        }
    }

    /**
     * Syncs the given types in two passes. The first handles types that no registered source
     * serves, and counts a change only for a successful photo or profile fetch, a quota fetch or a
     * family status check. The second syncs every available registered source whose origins are
     * listed, running the folder sync once before the first of them. Returns true if folders
     * failed with code 1001 or any plugin reported failure or pending imports; a cancel returns
     * false at once.
     */
    private boolean deepSync(Vector<String> sourcesToSync) {
        boolean pendingChanges = false;
        BusRegistry.post(new RefreshMessage(3));

        postRefreshStarted();

        AppLogger.debug(LOG_TAG, () -> "Refresh started of " + sourcesToSync.size() + " source(s)");

        SourceContext source;

        boolean foldersSynced = false;
        boolean hasChanges = false;
        boolean familyCreated = false;

        for (String sourceId : sourcesToSync) {
            if (hasSourceChanges(sourceId)) {
                /*
                 * Sources backed by plugins are refreshed below through their plugins.
                 */
                continue;
            }

            if (sourceId.equals("profilephoto")) {
                // refresh the photo then notify
                AccountPictureHandler handler = new AccountPictureHandler(controller.getConfiguration());
                try {
                    handler.refreshPhoto();
                    EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, () -> "Failed to retrieve account picture profile" + e.getLocalizedMessage());
                    // A failed fetch skips the change mark, and the loop goes on to the next type.
                    continue;
                }
            } else if (sourceId.equals("profile")) {
                try {
                    ProfileHelper handler = new ProfileHelper(controller);
                    handler.fetchProfileOrDefault();
                    EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                } catch (Exception e) {
                    continue;
                }
            } else if(sourceId.equals("quota")) {
                fetchAccountQuota();
            } else if (sourceId.equals("subscription")) {
                PlansRepository plans = new PlansRepository();
                // The plans sync is subscribed to and not waited for, and its errors go to
                // DisposableUtils.LOG_ERROR. The quota is refreshed too, yet this type never sets
                // hasChanges.
                plans.syncPlansFromServer().subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);

                fetchAccountQuota();
                continue;
            } else if (sourceId.equals("familystatus")) {
                /*
                 * Refresh the family hub and check whether a family has been created.
                 */
                boolean oldFamilyStatus = FamilyHelper.getInstance().hasFamily();
                new FamilyHubActionHandler(controller).refreshFamilyHub();
                boolean currentFamilyStatus = FamilyHelper.getInstance().hasFamily();

                // Only a change from no family to a family counts; losing a family leaves
                // familyCreated false.
                familyCreated = !oldFamilyStatus && currentFamilyStatus;
            } else {
                // Any other type without a registered source is ignored.
                continue;
            }

            hasChanges = true;
        }
        // Code 10 is posted if any account type counted as changed, and 11 otherwise.
        BusRegistry.post(new RefreshMessage(hasChanges ? 10 : 11));

        // Adding family to the caller's vector makes the loop below also sync sources that serve
        // the family origin, even if the quick sync did not list it.
        if (familyCreated) {
            sourcesToSync.add("family");
        }

        // Folders sync
        Enumeration<SourceContext> enumeration = sources.getSortedSources();
        while (enumeration.hasMoreElements()) {
            source = enumeration.nextElement();

            if (touchesAnySource(source, sourcesToSync)) {
                // Unavailable sources are skipped before the cancel check.
                if (source.isAvailable()) {
                    // Folders are synced once per refresh, just before the first plugin sync, and
                    // only if some available source is selected.
                    if(!foldersSynced) {
                        BusRegistry.post(new RefreshMessage(6));
                        if (folderSync.sync() == -1) {
                            int resultCode = folderSync.getResultCode();
                            AppLogger.info(LOG_TAG, () -> "Folders sync failed [errorCode=" +
                                    resultCode + "]");
                            // Among folder failures, only result code 1001 marks changes as
                            // pending. The plugins are synced either way.
                            pendingChanges |= (resultCode == 1001);
                            RefreshMessage msg = new RefreshMessage(8);
                            msg.withCode(resultCode);
                            msg.withForced(pendingChanges);
                            BusRegistry.post(msg);
                        } else {
                            AppLogger.info(LOG_TAG, () -> "Folders sync succeeded");
                            BusRegistry.post(new RefreshMessage(7));
                        }

                        foldersSynced = true;
                    }
                } else {
                    continue;
                }

                // Checked before each plugin sync, so a cancel takes effect between plugins.
                // Returning here skips label sync and the completed message.
                if (isCancelled()) {
                    AppLogger.debug(LOG_TAG, () -> "Refresh is cancelling, giving up");
                    return false;
                }

                pendingChanges |= refreshPlugin(source);
            }
        }

       // Label sync depends on label being in the list, whether it came from the selection data,
       // the server response or a forced pull.
       if (sourcesToSync.contains("label")) {
           Controller.getInstance().getSelectionData().performSync();
       }

        postRefreshCompleted();

        return pendingChanges;
    }

    private void postPluginResult(SourceContext source, boolean success) {
        BusRegistry.post(new RefreshMessage(source, success ? 1 : 2));
    }

    /**
     * Stops at the first source with pending imports; returns false for an empty list.
     */
    private boolean hasPendingPlugins(List<SourceContext> refreshablePlugins) {
        boolean result = false;
        Iterator<SourceContext> it = refreshablePlugins.iterator();
        SourceContext source;
        while (it.hasNext()) {
            source = it.next();
            if (hasPendingChanges(source)) {
                return true;
            }
        }
        return result;
    }

    private boolean hasPendingChanges(SourceContext source) {
        return controller.getPlayerHolder().containsAnyImport(source.getOrigins());
    }

    /**
     * Stops an in-progress folder sync and sets the flag that deepSync reads between plugins. The
     * message carries no source and goes on EventBus.
     */
    public void cancel() {
        // stop any in progress folder sync
        if (folderSync != null) {
            folderSync.cancel();
        }

        cancelled = true;

        RefreshMessage msg = new RefreshMessage(null, 5);

        EventBus.getInstance().post(msg);
    }
}
