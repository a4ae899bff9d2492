/*
 * Keeps the local labels table, and the membership, user and cover data that go with it, in step
 * with a remote labels service. performSync is the entry point. It may first re-request
 * collaborative labels and refresh pending origins. It then runs either a full paged fetch, when
 * the stored anchor is 0, or an incremental fetch of the label ids reported by the changes
 * endpoint, and at the end it saves the new anchor and carries out pending local deletes. Every
 * fetch goes through fetchLabels, which pages through the responses and hands each batch to
 * storeLabels; processLabel then creates or updates one label row, adds its membership rows to a
 * shared batch, and downloads and writes its items. The incrementalSync flag decides whether item
 * and user notifications are sent, and highlight labels gathered while a batch is stored are
 * published once that batch is done.
 */
package com.gallavio.client.source;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightsPublisher;
import com.gallavio.client.controller.LabelBatchController;
import com.gallavio.client.controller.LabelListener;
import com.gallavio.client.source.Labels.Origin;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Table.TupleOperation;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.LocalCoverRepository;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.label.model.Cover;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiService;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import app.core.common.labels.LabelOwner;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps per-run state in fields (incrementalSync, highlightedLabels), so the private methods below
 * rely on being called from within a performSync, refreshOrigin or createLabel flow.
 */
public class LabelsSyncManager {

    private static final String TAG_LOG = "LabelsSyncManager";

    /**
     * Created lazily by getNotifier through createNotifier, so a subclass can supply its own
     * listener.
     */
    private LabelListener notifier;
    private Table labelsTable;
    /**
     * Holds rows that link a label row id (label_id) to an item guid (item_guid); they are rebuilt
     * in bulk by storeLabels.
     */
    private Table membershipTable;

    /**
     * Set to false at the start of every performSync and to true only on the incremental branch.
     * It is not reset when the run ends, so later createLabel or refreshOrigin calls see the last
     * run's value.
     */
    private boolean incrementalSync;
    /**
     * Filled by createNewLabel during one storeLabels batch and emptied by notifyHighlightedLabels
     * at the end of that batch.
     */
    private final List<Label> highlightedLabels = new ArrayList<>();

    @Deprecated
    public LabelsSyncManager() {
        // The tables are read once here; the methods below open them again before each use.
        labelsTable = Controller.getInstance().getLabels().getLabelsTable();
        membershipTable = Controller.getInstance().getLabels().getMembershipTable();
        incrementalSync = false;
    }

    /**
     * Requests labels of every origin with offset paging, and returns the responsetime of the
     * first successful page, or 0, as the new anchor.
     */
    private long performFullSync() throws Exception {
        AppLogger.info(TAG_LOG, () -> "Performing slow labels sync");
        JSONObject data = new JSONObject();

        //Get labels
        JSONObject params = new JSONObject();
        // Builds a request body of the form {"data":{"origin":[all origins]}}.
        JSONArray array = new JSONArray(new Vector(Labels.Origin.getAllOrigins()));
        params.put("origin", array);
        data.put("data", params);

        long syncAnchor = fetchLabels(data, true);
        return syncAnchor;
    }

    private void notifyHighlightedLabels() {

        //Notify highlights
        final LabelsSyncManager self = this;
        // Runs synchronously because no scheduler is set. It keeps labels that have at least one
        // item, clears the queue once iteration completes, and publishes only a non-empty result.
        // Example: queued labels with item counts 2, 0 and 5 lead to one processNewLabels call
        // with the two non-empty labels, and the queue ends up empty.
        Observable.fromIterable(highlightedLabels).filter(label -> label.getItemsCount() > 0).doOnComplete(() -> highlightedLabels.clear()).toList().filter(list -> {
            return !list.isEmpty();
        }).subscribe(mediaIds -> {
            self.processNewLabels(mediaIds);
        }, DisposableUtils.LOG_ERROR);
    }

    /**
     * A non-zero deleted column marks a label whose local delete has not yet been pushed through
     * the label operations.
     */
    private boolean isPendingDelete(StorageRecord record) {
        int deleted = record.getFieldIndex("deleted");
        return record.getLongField(deleted) != 0L;
    }

    /**
     * Maps guid to the local _id for every label that has a non-blank guid; processLabel uses it
     * to choose between update and create. If two rows share a guid, the one read later wins the
     * map entry.
     */
    private Map<String, Long> getLocalLabelIds() throws IOException {
        Map localGuids = new HashMap();
        RecordCursor labels = null;

        try {
            labelsTable.open();
            RecordFilter filter = labelsTable.createQueryFilter();
            String[] fields = {"guid", "_id"};
            filter.setProjection(fields);
            labels = labelsTable.query(filter);
            while (labels.hasMoreElements()) {
                StorageRecord next = labels.nextElement();
                String guid = next.getFieldAsString(next.getFieldIndex("guid"));
                if (StringUtils.isNotBlank(guid)) {
                    localGuids.put(guid, next.getLongField(next.getFieldIndex("_id")));
                }
            }
        } finally {
            try {
                labels.close();
            } catch (Exception e) {}
        }
        return localGuids;
    }

    private String getUsername() {
        return Controller.getInstance().getConfiguration().getProfileModel().getUserId();
    }

    private LabelListener getNotifier() {
        if (notifier == null) {
            notifier = createNotifier();
        }
        return notifier;
    }

    private HashSet<Origin> getOrigins() {
        return Controller.getInstance().getConfiguration().getPendingLabelsOrigin();
    }

    /**
     * Collects the guid of every locally stored collaborative label and fetches those labels again
     * by id, limited to the DEFAULT and SHARED origins.
     */
    private void refreshFromScratch() {
        RecordCursor collaborativeLabels = null;
        try {
            collaborativeLabels = CollaborativeLabelsManager.create().openTable((String) null, false);

            List<String> guids = new ArrayList();
            while(collaborativeLabels.hasMoreElements()) {
                StorageRecord nextRecord = collaborativeLabels.nextElement();
                int field = nextRecord.getFieldIndex("guid");
                String guid = nextRecord.getStringField(field);
                guids.add(guid);
            }

            List<String> actualOriginValues = new ArrayList();
            actualOriginValues.add(Origin.DEFAULT.toString());
            actualOriginValues.add(Origin.SHARED.toString());
            // pushLabelIds returns at once for an empty list, and the pending flag below is still
            // cleared in that case.
            pushLabelIds(guids, actualOriginValues);

            // Reached only when the fetch did not throw, so a failed refresh leaves the flag set.
            Controller.getInstance().getConfiguration().setRefreshCollaborativeLabelPending(false);
            Controller.getInstance().getConfiguration().scheduleSave();

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error refreshing from scratch the CollaborativeLabel", e);

        } finally {
            if (collaborativeLabels != null) {
                collaborativeLabels.close();
            }
        }
    }

    /**
     * Protected factory so the item-loading service can be replaced in a subclass.
     */
    protected SapiService getLabelsService() {
        return LabelSapiManager.create();
    }

    /**
     * 0 means no sync has completed yet, which makes performSync run a full sync.
     */
    public long getSyncAnchor() {
        return Controller.getInstance().getConfiguration().getLongValue("CONF_KEY_LABELS_SYNC_ANCHOR", 0);
    }

    /**
     * Premium subscriptions always report that a sync is needed, as do a zero anchor, any dirty
     * label and any pending origin.
     */
    public boolean needsSync() {
        long syncAnchor = getSyncAnchor();
        return syncAnchor == 0 || hasDirtyLabels() || !getOrigins().isEmpty() || Controller.getInstance().getConfiguration().isSubscriptionPremium();
    }

    /**
     * Scans every label id, reloads each full record and deletes those marked for deletion. A
     * failure on one label is logged and the scan goes on with the next.
     */
    protected void performPendingOperations() {
        AppLogger.debug(TAG_LOG, () -> "Perform pending operations on labels");
        RecordCursor labels = null;
        try {
            labelsTable.open();
            RecordFilter filter = new RecordFilter();
            filter.setProjection(new String[]{ "_id" });
            labels = labelsTable.query(filter);
            while (labels.hasMoreElements()) {
                // The query projects only _id, so the full record is loaded by key before
                // performPendingDelete reads its _id and deleted columns.
                StorageRecord label = MediaMetadataUtils.findItem(labels.nextElement().getKey(), labelsTable);
                try {
                    performPendingDelete(label);
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, () -> "Error while performing pending operation for label: " + label.getKey(), e);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error while performing pending operations", e);
        } finally {
            if (labels != null) {
                labels.close();
            }
        }
    }

    /**
     * An origin is removed from the pending set only after refreshOrigin succeeds, so a failed
     * origin is tried again on the next sync.
     */
    protected void refreshAllOrigins() {
        Set<Origin> origins = getOrigins();
        for (Origin origin : origins) {
            try {
                AppLogger.debug(TAG_LOG, () -> "refreshing all labels with origin " + origin);
                refreshOrigin(origin);
                Controller.getInstance().getConfiguration().removePendingLabelsOrigin(origin);
            } catch (Exception e) {
                AppLogger.error(TAG_LOG, () -> "unable to rerfesh labels with origin " + origin);
            }
        }
    }

    public void resetSync() {
        setSyncAnchor(0);
    }

    /**
     * Order of work: connectivity check, premium collaborative refresh, pending origins, then the
     * full or incremental fetch, saving the anchor, and finally the pending deletes.
     */
    public void performSync() {
        AppLogger.info(TAG_LOG, () -> "Starting labels sync");
        if (!PlatformLocator.getResources().isConnected()) {
            AppLogger.info(TAG_LOG, () -> "No connection, cancelling sync");
            return;
        }

        incrementalSync = false;
        if (Controller.getInstance().getConfiguration().isSubscriptionPremium()) {
            refreshFromScratch();
        }

        refreshAllOrigins();

        // Read after the origin refreshes; refreshOrigin discards the anchor its fetch returns, so
        // this value is unchanged by them.
        long syncAnchor = getSyncAnchor();

        try {
            if (syncAnchor == 0) {
                syncAnchor = performFullSync();
            } else {
                incrementalSync = true;
                long newSyncAnchor = performIncrementalSync(syncAnchor);
                // A zero result means the changes response had no data, so the old anchor is kept
                // and the next run asks again from the same point.
                if (newSyncAnchor != 0) {
                    syncAnchor = newSyncAnchor;
                }
                // Notifications are flushed only after incremental syncs; during a full sync the
                // notification helpers return early because incrementalSync is false.
                try {
                    getNotifier().onChanged();
                } catch (Exception e) {
                    AppLogger.error(TAG_LOG, () -> "Error showing the label notifications", e);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Something went wrong during labels sync", e);
        } finally {
            // The finally block always stores syncAnchor. If a full sync throws, 0 is stored and
            // the next run repeats the full sync; if an incremental sync throws, the old anchor is
            // written back.
            long finalSyncAnchor = syncAnchor;
            AppLogger.info(TAG_LOG, () -> "Labels sync completed, updating sync anchor: " + finalSyncAnchor);
            setSyncAnchor(syncAnchor);
        }

        // Runs outside the try after the anchor is saved; it catches and logs its own errors.
        performPendingOperations();
    }

    /**
     * Asks profile/changes for label changes since the anchor. Ids under N and U are collected and
     * fetched again in one request, while ids under D are deleted locally at once. Returns the
     * response's responsetime, or 0 when the response has no data.
     */
    private long performIncrementalSync(long syncAnchor) throws Exception {
        AppLogger.info(TAG_LOG, () -> "Performing incremental labels sync with anchor: " + syncAnchor);
        long newSyncAnchor = 0;
        SapiHandler sapiHandler = createSapiHandler();

        Vector queryParams = new Vector();
        // Example: an anchor of 1500 gives the query from=1500&type=label.
        queryParams.add("from=" + syncAnchor);
        queryParams.add("type=label");

        JSONObject response = sapiHandler.query("profile/changes", "get", queryParams, null, null, "GET");

        if (response != null) {
            AppLogger.trace(TAG_LOG, () -> "Incremental changes response: " + response.toString());
        }

        Vector labelIds = new Vector();
        if (response != null && response.has("data")) {
            // Defaults to 0 when responsetime is absent, and the caller then keeps the old anchor.
            newSyncAnchor = response.optLong("responsetime", 0L);

            AnalyticsRegistry.monitor.logEvent(Event.USER_ACTIVITY);

            JSONObject data = response.getJSONObject("data");
            if (data.has("label")) {
                JSONObject labels = data.getJSONObject("label");
                if (labels != null) {
                    if (labels.has("N")) {
                        JSONArray newLabelIds = labels.getJSONArray("N");
                        for (int i = 0; i < newLabelIds.length(); i++) {
                            labelIds.add(newLabelIds.getString(i));
                        }
                    }
                    if (labels.has("U")) {
                        JSONArray updatedLabelIds = labels.getJSONArray("U");
                        for (int i = 0; i < updatedLabelIds.length(); i++) {
                            labelIds.add(updatedLabelIds.getString(i));
                        }
                    }
                    if (labels.has("D")) {
                        JSONArray deletedLabelIds = labels.getJSONArray("D");
                        for (int i = 0; i < deletedLabelIds.length(); i++) {
                            // Deletes the local label with this guid, together with its items,
                            // memberships and users.
                            deleteLocalLabel(deletedLabelIds.getString(i));
                        }
                    }
                }
            }
        } else {
            // Taken when the response is null or has no data. If this call returns normally,
            // labelIds stays empty and 0 is returned.
            SapiClient.handleFailedResponse(response, "get labels changes failed", true);
        }

        // Ids are not de-duplicated, so an id listed in both N and U is sent twice in labelids.
        if (!labelIds.isEmpty()) {
            JSONObject paramsData = new JSONObject();

            JSONArray labelIdsArray = new JSONArray();
            Iterator i = labelIds.iterator();
            while (i.hasNext()) {
                String currentId = (String) i.next();
                labelIdsArray.append((Object) currentId);
            }

            JSONArray origins = new JSONArray(new Vector(Labels.Origin.getAllOrigins()));

            JSONObject params = new JSONObject();
            params.put("labelids", labelIdsArray);
            params.put("origin", origins);
            paramsData.put("data", params);

            // Fetched without offset paging, so only one page is requested for these ids.
            fetchLabels(paramsData, false);
        }

        return newSyncAnchor;
    }

    public void setSyncAnchor(long sync_anchor) {
        Configuration conf = Controller.getInstance().getConfiguration();
        conf.setLongValue("CONF_KEY_LABELS_SYNC_ANCHOR", sync_anchor);
        // Persisted through the configuration's scheduled save.
        conf.scheduleSave();
    }

    /**
     * Any exception while querying counts as having no dirty labels.
     */
    public boolean hasDirtyLabels() {
        RecordCursor labels = null;
        try {
            labelsTable.open();
            RecordFilter filter = labelsTable.createQueryFilter();
            filter.addClause(labelsTable.getColumnIndex("dirty"), true, 0, 1);
            String[] fields = new String[] { "_id" };
            filter.setProjection(fields);
            labels = labelsTable.query(filter);
            return labels.hasMoreElements();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                labels.close();
            } catch (Exception e) {}
        }
    }

    /**
     * The row key is read with the table's column index for _id; the delete itself goes through
     * the platform's label operations, not through labelsTable directly.
     */
    private void performPendingDelete(StorageRecord record) {
        Long rowKey = record.getLongField(labelsTable.getColumnIndex("_id"));
        if (isPendingDelete(record)) {
            AppLogger.info(TAG_LOG, () -> "Pending delete found for label with id: " + rowKey);
            Controller controller = Controller.getInstance();
            Label label = controller.getLabels().getLabelById(rowKey.longValue());
            PlatformLocator.getLabelOperations().deleteLabel(label);
        }
    }

    /**
     * Each label is stored as a highlight first, and then the whole list is published in a single
     * call.
     */
    private void processNewLabels(List<Label> labels) {
        for (Label label : labels) {
            NewHighlightsRepository.getInstance().addHighlight(label);
        }
        createSyncListener().publishHighlights(labels);
    }

    /**
     * Each pass POSTs params to the label endpoint with shared_items=true and, when paging, an
     * offset equal to the number of labels received so far. The loop ends when paging is off or
     * the response's data.more is false. Example: pages of 50, 50 and 20 labels with more set to
     * true, true and false use offsets 0, 50 and 100, and the first page's responsetime is
     * returned.
     */
    private long fetchLabels(JSONObject params, boolean useOffset) throws Exception {
        AppLogger.trace(TAG_LOG, () -> "Retrieving labels information with request: " + params.toString());

        long newSyncAnchor = 0;

        // Loaded once for the whole fetch and not updated as labels are created on earlier pages.
        Map<String, Long> localLabels = getLocalLabelIds();

        int offset = 0;
        while (true) {
            JSONObject response = null;

            Vector queryParams = new Vector();
            queryParams.add(String.format("%s=true", "shared_items"));

            if (useOffset) {
                queryParams.add("offset=" + offset);
            }

            response = createSapiHandler().query("label", "get", queryParams, null, params, "POST");

            if (response != null && response.has("data")) {
                // Only the first page with data sets the anchor; responsetime values from later
                // pages are ignored.
                if (newSyncAnchor == 0) {
                    newSyncAnchor = response.optLong("responsetime", 0L);
                }

                JSONObject data = response.getJSONObject("data");

                if (data.has("labels")) {
                    JSONArray labels = data.getJSONArray("labels");
                    storeLabels(labels, localLabels);

                    offset += labels.length();
                }
            } else {
                SapiClient.handleFailedResponse(response, "get labels failed", true);
            }

            // A failed response has no data.more, so hasMoreChanges returns false and the loop
            // ends.
            if (useOffset && hasMoreChanges(response)) {
                continue;
            }

            return newSyncAnchor;
        }
    }

    /**
     * Runs only during incremental syncs. updateExistingLabel calls it before the stored users are
     * replaced, so oldUsers still holds the previous user list.
     */
    private void notifyNewUsers(JSONObject label, Long labelId) {
        try {
            if (!incrementalSync) {
                return;
            }

            Label oldLabel = Controller.getInstance().getLabels().getLabelById(labelId.longValue());
            List<LabelOwner> oldUsers = LabelUsersRepository.getInstance().listItems(labelId);

            JSONArray arrayUsers = label.optJSONArray("users");
            if (arrayUsers == null || arrayUsers.length() == 0) {
                return;
            }

            for (int i=0; i<arrayUsers.length(); i++) {
                JSONObject userObject = arrayUsers.getJSONObject(i);
                String userId = userObject.getString("userid");
                if (!containsUser(userId, oldUsers)) {
                    getNotifier().onLabelRemoved(oldLabel, userId);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error handling the notifications for new users during the label sync", e);
        }
    }

    /**
     * Joins the label's types array into a category and asks the controller for the source that
     * stores items of that category.
     */
    private BaseSyncSource findLabelStore(JSONObject label) throws JSONException {
        JSONArray types = label.getJSONArray("types");

        Vector<String> labelCategories = new Vector<>();
        for (int i = 0; i < types.length(); i++) {
            labelCategories.add(types.optString(i));
        }
        String category = Labels.categoryFromTypes(labelCategories);

        Controller controller = Controller.getInstance();
        BaseSyncSource source = controller.getLabels().getSourcePluginForType(controller.getContentStore(), category);
        return source;
    }

    /**
     * Protected factory for the listener that getNotifier caches.
     */
    protected LabelListener createNotifier() {
        return LabelBatchController.create();
    }

    /**
     * Looks up every item guid linked to the label and removes each stored item that the current
     * user does not own and that is linked to this label only.
     */
    private void cleanupLabelItems(Label label) {
        List<String> oldGuids = Controller.getInstance().getLabels().getStore().findItemGuidsByLabelId(Long.valueOf(label.getId()));

        Controller controller = Controller.getInstance();
        BaseSyncSource source = controller.getLabels().getSourcePluginForLabel(controller.getContentStore(), label);

        if (source == null) {
            return;
        }

        Table itemsTable = source.getTable();
        Iterator i = oldGuids.iterator();
        while (i.hasNext()) {
            String oldGuid = (String) i.next();
            removeItemIfUnused(itemsTable, oldGuid);
        }
    }

    /**
     * Processes each label, skipping null row keys in the returned list. It then applies all
     * queued membership operations in one bulk call, ignoring any error there, and publishes the
     * highlights gathered in this batch.
     */
    private List<Long> storeLabels(JSONArray labels, Map<String, Long> localLabels) throws Exception {
        List<Long> ids = new ArrayList();

        Vector<TupleOperation> memberships = new Vector<>();
        for (int i = 0; i < labels.length(); i++) {
            Long rowKey = processLabel(labels.optJSONObject(i), localLabels, memberships);
            if (rowKey != null) {
                ids.add(rowKey);
            }
        }

        try {
            membershipTable.open();
            // Within one label, the delete operations from loadMemberships are queued before the
            // inserts from collectMembershipsFromJson, so the stored links are replaced in that
            // order.
            membershipTable.bulkOperation(memberships);
        } catch (Exception e) {}

        notifyHighlightedLabels();
        return ids;
    }

    private Table getLabelTable(JSONObject label) throws Exception {
        BaseSyncSource source = findLabelStore(label);
        return source.getTable();
    }

    /**
     * Removes the label row with this guid, then its items (DEFAULT origin only), its membership
     * rows and its users. An unknown guid does nothing, and errors are logged.
     */
    private void deleteLocalLabel(String guid) {
        try {
            labelsTable.open();

            Long rowKey = findLabelIdByGuid(guid);
            if (rowKey != null) {
                Controller controller = Controller.getInstance();
                // Loaded before the row is deleted so that its origin and id are still available
                // for the cleanup below.
                Label toDelete = controller.getLabels().getLabelById(rowKey.longValue());
                labelsTable.deleteRecordByKey(rowKey);
                String origin = toDelete.getOrigin();
                if (origin.equals(Origin.DEFAULT.toString())) {
                    // Must run before deleteMembership: removeItemIfUnused removes an item only
                    // when findLabelIdsByItemGuid returns exactly one label, which counts this
                    // label's own link that is still present.
                    cleanupLabelItems(toDelete);
                }
                deleteMembership(rowKey);
                deleteLabelUsers(rowKey);
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed add new label", e);
        }
    }

    /**
     * Wraps one label JSON in an array and runs it through the same storeLabels path as a sync,
     * which includes publishing any highlight. Returns null when processing gave no row key.
     */
    public Label createLabel(JSONObject jsonLabel) throws Exception {
        JSONArray labels = new JSONArray();
        labels.append(jsonLabel);
        List<Long> ids = storeLabels(labels, getLocalLabelIds());
        if (ids.isEmpty()) {
            return null;
        }
        return Controller.getInstance().getLabels().getLabelById(ids.get(0).longValue());
    }

    /**
     * Fetches the given label ids, limited to the given origin values, in one request without
     * paging.
     */
    private void pushLabelIds(List<String> labelIds, List<String> origin) throws Exception {
        if (labelIds.isEmpty()) {
            return;
        }

        JSONObject data = new JSONObject();

        JSONArray labelIdsArray = new JSONArray();
        Iterator i = labelIds.iterator();
        while (i.hasNext()) {
            String currentId = (String) i.next();
            labelIdsArray.append((Object) currentId);
        }

        JSONArray originArray = new JSONArray(new Vector(origin));

        JSONObject params = new JSONObject();
        params.put("labelids", labelIdsArray);
        params.put("origin", originArray);
        data.put("data", params);

        fetchLabels(data, false);
    }

    /**
     * Removes the label's users.
     */
    private void deleteLabelUsers(Long rowKey) {
        try {
            LabelUsersRepository.getInstance().deleteMembers(rowKey.longValue());
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Delete from labels users failed", e);
        }
    }

    /**
     * Reads data.more and treats a null response, a missing data object or a missing flag as
     * false.
     */
    private boolean hasMoreChanges(JSONObject response) {
        if (response != null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                return data.optBoolean("more", false);
            }
        }
        return false;
    }

    /**
     * A new handler is built on every call, so each fetchLabels page creates its own.
     */
    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.createCredentialsProvider());
    }

    /**
     * Updates the label when its guid is already known locally and creates it otherwise, then
     * stores its cover. It downloads the collected item guids and queues each one as an insert
     * when it is missing locally, or as an update when it is already stored, and returns the
     * label's row key.
     */
    private Long processLabel(JSONObject jsonLabel, Map<String, Long> localLabels, Vector<TupleOperation> memberships) throws Exception {
        String guid = jsonLabel.optString("labelid");
        if (guid == null) {
            return null;
        }

        List<String> existingItemsGuids = new ArrayList();
        List<String> nonExistingItemsGuids = new ArrayList();

        Long rowKey;
        if (localLabels.containsKey(guid)) {
            rowKey = localLabels.get(guid);
            rowKey = updateExistingLabel(jsonLabel, rowKey, memberships, existingItemsGuids, nonExistingItemsGuids);
        } else {
            rowKey = createNewLabel(jsonLabel, memberships, existingItemsGuids, nonExistingItemsGuids);
        }

        String coverJson = jsonLabel.optString("cover");
        if (StringUtils.isNotBlank(coverJson)) {
            // The cover arrives as a JSON string that is parsed into a Cover before it is stored
            // under the label's row key.
            Cover cover = JsonParserImpl.getDefault().fromJson(coverJson, Cover.class);
            LocalCoverRepository.getInstance().setCover(rowKey.longValue(), cover);
        }

        // No item guids were collected, for example because the origin is not DEFAULT, so no
        // remote items are loaded.
        if (existingItemsGuids.isEmpty() && nonExistingItemsGuids.isEmpty()) {
            return rowKey;
        }

        SapiService labelsService = getLabelsService();
        // The set removes guids that appear in both lists, so each item is requested once.
        Set<String> allItems = new HashSet(existingItemsGuids);
        allItems.addAll(nonExistingItemsGuids);
        List<StorageRecord> fetchedItems = labelsService.loadRemoteItems(new ArrayList<String>(allItems), jsonLabel.getString("labelid"), findLabelStore(jsonLabel));
        Vector<TupleOperation> oper = new Vector<TupleOperation>();

        Table store = getLabelTable(jsonLabel);

        Iterator i = fetchedItems.iterator();
        while (i.hasNext()) {
            StorageRecord record = (StorageRecord) i.next();
            int itemGuidField = record.getFieldIndex("guid");
            String itemGuid = record.getStringField(itemGuidField);
            if (nonExistingItemsGuids.contains(itemGuid)) {
                // Items that were not stored locally are queued with operation code 0, the same
                // code used for new membership rows.
                oper.add(store.new TupleOperation(0, record));
            } else {
                int itemIdField = record.getFieldIndex("id");
                StorageRecord localItem = MediaMetadataUtils.findItemByGuid(itemGuid, store);
                if (localItem != null) {
                    Long deviceItemId = localItem.getLongField(itemIdField);
                    // The local row's id is copied onto the fetched record so that the update with
                    // code 1 targets the existing row.
                    record.setField(itemIdField, (Object) deviceItemId);
                    oper.add(store.new TupleOperation(1, record));
                }
            }
        }

        store.bulkOperation(oper);

        return rowKey;
    }

    /**
     * Refills the stored row from the JSON, collects item guids for DEFAULT labels, sends
     * notifications, and queues a replacement of memberships and users. Errors are logged and the
     * given row key is still returned.
     */
    private Long updateExistingLabel(JSONObject label, Long rowKey, Vector<TupleOperation> memberships, List<String> existingItemsGuids, List<String> nonExistingItemsGuids) {
        try {
            final Long finalRowKey = rowKey;
            AppLogger.debug(TAG_LOG, () -> "updating label " + finalRowKey);

            labelsTable.open();
            StorageRecord record = labelsTable.getRecordByKey(rowKey);
            LabelUtils.fillLabelFields(record, label);
            labelsTable.updateRecord(record);
            int originField = record.getFieldIndex("origin");
            String origin = record.getFieldAsString(originField);
            if (Origin.DEFAULT.toString().equals(origin)) {
                collectItemGuids(label, rowKey, existingItemsGuids, nonExistingItemsGuids);
            }
            // Called after collectItemGuids so that nonExistingItemsGuids already holds the items
            // that are new for a DEFAULT label.
            notifyItemChanges(label, rowKey, nonExistingItemsGuids, origin);

            // Existing links are queued for deletion rather than deleted now; storeLabels applies
            // them together with the new inserts in its bulk call.
            loadMemberships(rowKey, memberships);
            collectMembershipsFromJson(label, rowKey, memberships);
            // Must run before deleteLabelUsers, because it reads the users that are stored before
            // the replacement.
            notifyNewUsers(label, rowKey);
            deleteLabelUsers(rowKey);
            storeLabelUsers(label, rowKey);

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed add new label", e);
        }
        return rowKey;
    }

    /**
     * Runs only during incremental syncs. For DEFAULT labels it sends one notification per item
     * that was not stored locally. For SHARED labels it fetches the names of items listed in the
     * JSON but not yet linked, and notifies the ones whose userid differs from the current user's.
     */
    private void notifyItemChanges(JSONObject label, Long rowKey, List<String> nonExistingItemsGuids, String origin) {
        try {
            if (!incrementalSync) {
                return;
            }

            Label newLabel = Controller.getInstance().getLabels().getLabelById(rowKey.longValue());
            if (Origin.DEFAULT.toString().equals(origin)) {
                Iterator i = nonExistingItemsGuids.iterator();
                while (i.hasNext()) {
                    String nonExistingItemGuid = (String) i.next();
                    getNotifier().onLabelSet(newLabel, nonExistingItemGuid);
                }
            } else if (Origin.SHARED.toString().equals(origin)) {
                // Membership changes are still queued at this point, so this returns the links as
                // they were before this sync.
                List<String> existingGuidItems = Controller.getInstance().getLabels().getStore().findItemGuidsByLabelId(rowKey);
                List<String> currentGuidItems = jsonArrayToList(label.optJSONArray("items"));
                List<Long> newItems = new ArrayList<>();
                Iterator i = currentGuidItems.iterator();
                while (i.hasNext()) {
                    String currentItemGuid = (String) i.next();
                    if (!existingGuidItems.contains(currentItemGuid)) {
                        // Item guids are parsed as numbers; a non-numeric guid throws and ends up
                        // in the catch below.
                        newItems.add(Long.valueOf(currentItemGuid));
                    }
                }

                SapiService sapiService = getLabelsService();
                JSONArray params = new JSONArray();
                params.append((Object) "name");
                JSONArray users = sapiService.getItemsMetadata(newItems, params, label.getString("labelid"));
                if (users == null) {
                    return;
                }

                String username = getUsername();
                for (int i2 = 0; i2 < users.length(); i2++) {
                    JSONObject user = users.optJSONObject(i2);
                    if (user != null) {
                        // A missing userid compares as an empty string.
                        if (!user.optString("userid", "").equals(username)) {
                            String itemId = user.optString("id");
                            getNotifier().onLabelSet(newLabel, itemId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error handling the notifications for new items during the label sync", e);
        }
    }

    private boolean containsUser(String userId, List<LabelOwner> users) {
        for (LabelOwner user : users) {
            if (userId.equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for newly created DEFAULT labels, which have no stored items to prune, so only
     * shareditems are classified.
     */
    private void collectSharedItemGuids(JSONObject label, List<String> existingItemsGuids, List<String> nonExistingItemsGuids) throws Exception {
        JSONArray sharedItemsGuids = label.optJSONArray("shareditems");
        if (sharedItemsGuids == null) {
            return;
        }

        for (int i = 0; i < sharedItemsGuids.length(); i++) {
            String guid = sharedItemsGuids.optString(i);
            if (guid != null) {
                collectItemGuid(label, guid, existingItemsGuids, nonExistingItemsGuids);
            }
        }
    }

    private void removeItemIfUnused(Table itemsTable, String oldGuid) {
        Controller controller = Controller.getInstance();
        StorageRecord record = MediaMetadataUtils.findItemByGuid(oldGuid, itemsTable);
        if (record != null) {
            if (!MediaMetadataUtils.isOwnedByCurrentUser(record)) {
                // Remove the item only when this label is the last one referencing it
                if (controller.getLabels().getStore().findLabelIdsByItemGuid(oldGuid).size() == 1) {
                    MediaMetadataUtils.removeItem(record.getKey(), itemsTable);
                }
            }
        }
    }

    /**
     * Removes stored links that are listed in neither items nor shareditems (when unused
     * elsewhere), then classifies each shared item as stored or missing. Example: stored {a, b},
     * items [a] and shareditems [c] make b a removal candidate, and c is classified.
     */
    private void collectItemGuids(JSONObject label, Long rowKey, List<String> existingItemsGuids, List<String> nonExistingItemsGuids) throws Exception {
        JSONArray items = label.optJSONArray("items");
        JSONArray sharedItems = label.optJSONArray("shareditems");

        List<String> existingItems = Controller.getInstance().getLabels().getStore().findItemGuidsByLabelId(rowKey);
        List<String> newItems = jsonArrayToList(items);
        List<String> sharedItemList = jsonArrayToList(sharedItems);

        Table itemsTable = getLabelTable(label);
        Iterator i = existingItems.iterator();
        while (i.hasNext()) {
            String existing = (String) i.next();
            if (!sharedItemList.contains(existing) && !newItems.contains(existing)) {
                removeItemIfUnused(itemsTable, existing);
            }
        }

        Iterator itr = sharedItemList.iterator();
        while(itr.hasNext()) {
            String guid = (String) itr.next();
            collectItemGuid(label, guid, existingItemsGuids, nonExistingItemsGuids);
        }
    }

    /**
     * Resolves the item table again for every guid through getLabelTable.
     */
    private void collectItemGuid(JSONObject label, String guid, List<String> existingItemsGuids, List<String> nonExistingItemsGuids) throws Exception {
        StorageRecord localItem = MediaMetadataUtils.findItemByGuid(guid, getLabelTable(label));
        if (localItem != null) {
            existingItemsGuids.add(guid);
        }
        if (localItem == null) {
            nonExistingItemsGuids.add(guid);
        }
    }

    /**
     * A null array gives an empty, modifiable list.
     */
    private List<String> jsonArrayToList(JSONArray jsonArray) throws JSONException{
        if (jsonArray == null) {
            return new ArrayList();
        }
        List<String> list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }

    /**
     * Inserts a new row filled from the JSON, queues its memberships, stores its users and, for
     * DEFAULT origin, collects its shared items. It returns null when any step throws.
     */
    private Long createNewLabel(JSONObject label, Vector<TupleOperation> memberships, List<String> existingItemsGuids, List<String> nonExistingItemsGuids) {
        Long singletonRowKey = null;
        try {
            labelsTable.open();

            StorageRecord record = labelsTable.createNewRow();
            LabelUtils.fillLabelFields(record, label);
            labelsTable.insertRecord(record);
            singletonRowKey = (Long) record.getKey();

            collectMembershipsFromJson(label, singletonRowKey, memberships);
            storeLabelUsers(label, singletonRowKey);

            int originField = record.getFieldIndex("origin");
            String origin = record.getFieldAsString(originField);

            if (Origin.DEFAULT.toString().equals(origin)) {
                collectSharedItemGuids(label, existingItemsGuids, nonExistingItemsGuids);
            }

            Label newLabel = Labels.toLabel(record);
            if (newLabel.isHighlight()) {
                long syncAnchor = getSyncAnchor();
                // Anchor 0 means the first full sync, so labels that already exist on the server
                // at that time are not announced as highlights.
                if (syncAnchor > 0) {
                    queueHighlight(newLabel);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Failed add new label", e);
            return null;
        }
        return singletonRowKey;
    }

    private void queueHighlight(Label newLabel) {
        highlightedLabels.add(newLabel);
    }

    /**
     * Both plain and shared items get membership rows linking them to the label.
     */
    private void collectMembershipsFromJson(JSONObject label, Long rowKey, Vector<TupleOperation> memberships) {
        JSONArray items = label.optJSONArray("items");
        collectMemberships(items, rowKey, memberships);

        JSONArray sharedItems = label.optJSONArray("shareditems");
        collectMemberships(sharedItems, rowKey, memberships);
    }

    /**
     * Queues one insert (operation code 0) for each non-null element.
     */
    private void collectMemberships(JSONArray items, Long rowKey, Vector<TupleOperation> operations) {
        if (items != null) {
            for (int i=0; i<items.length(); i++) {
                // Elements are cast to Number; an element of another JSON type throws
                // ClassCastException out of this method.
                Number item = (Number) items.opt(i);
                if (item != null) {
                    StorageRecord membership = membershipTable.createNewRow();
                    setMembershipValues(membership, rowKey, Long.valueOf(item.longValue()));
                    operations.add(membershipTable.new TupleOperation(0, membership));
                }
            }
        }
    }

    /**
     * Deletes, right away, every membership row whose label_id equals rowKey.
     */
    private void deleteMembership(Long rowKey) {
        try {
            membershipTable.open();
            RecordFilter filter = new RecordFilter();
            filter.addClause(membershipTable.getColumnIndex("label_id"), false, 0, rowKey);
            membershipTable.deleteRecords(filter);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Delete from labels membership failed", e);
        }
    }

    /**
     * Queues delete operations for the label's current links instead of running them, so they are
     * applied in the same bulk call as the new links.
     */
    private void loadMemberships(Long rowKey, Vector<TupleOperation> memberships) {
        try {
            membershipTable.open();
            RecordFilter filter = new RecordFilter();
            filter.addClause(membershipTable.getColumnIndex("label_id"), false, 0, rowKey);
            memberships.addAll(membershipTable.createDeleteOperations(filter));
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Delete from labels membership failed", e);
        }
    }

    private void storeLabelUsers(JSONObject label, Long rowKey) throws JSONException{
        // Read outside the try, so a label without labelid throws to the caller instead of being
        // logged here.
        String labelId = label.getString("labelid");

        try {
            JSONArray arrayUsers = label.optJSONArray("users");
            if (arrayUsers == null || arrayUsers.length() == 0) {
                return;
            }

            List<LabelOwner> users = new ArrayList();
            for (int i = 0; i < arrayUsers.length(); i++) {
                JSONObject userObject = arrayUsers.getJSONObject(i);

                String userId = userObject.optString("userid");
                if (userId == null) {
                    AppLogger.info(TAG_LOG, () -> "UserId in server response is null: cannot create the user");
                } else {
                    LabelOwner labelUser = new LabelOwner(userId, rowKey);
                    labelUser.setFirstName(userObject.optString("firstname", ""));
                    labelUser.setLastName(userObject.optString("lastname", ""));
                    labelUser.setOwner(userObject.optBoolean("owner", false));
                    users.add(labelUser);
                }
            }

            // All users of the label are handed to the repository in one call; an empty users
            // array returns before this point.
            LabelUsersRepository.getInstance().updateItems(users);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Error parsing or storing users of label with guid " + labelId, e);
        }
    }

    /**
     * Stores the numeric item key as its decimal string, for example 42 becomes "42", in
     * item_guid.
     */
    private StorageRecord setMembershipValues(StorageRecord membership, Long rowKey, Long itemKey) {
        membership.setField(membership.getFieldIndex("item_guid"), String.valueOf(itemKey));
        membership.setField(membership.getFieldIndex("label_id"), (Object) rowKey);
        return membership;
    }

    /**
     * Returns the _id of the first row whose guid matches, or null when there is none.
     */
    private Long findLabelIdByGuid(String guid) throws IOException {
        RecordCursor labels = null;
        try {
            labelsTable.open();
            RecordFilter filter = labelsTable.createQueryFilter();
            filter.addClause(labelsTable.getColumnIndex("guid"), false, 0, guid);
            String[] fields = {"guid", "_id"};
            filter.setProjection(fields);
            labels = labelsTable.query(filter);
            if (!labels.hasMoreElements()) {
                return null;
            }
            StorageRecord label = labels.nextElement();
            return label.getLongField(label.getFieldIndex("_id"));
        } finally {
            try {
                labels.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Protected factory; a new publisher is created for every batch of highlights.
     */
    protected HighlightsPublisher createSyncListener() {
        return new HighlightsPublisher();
    }

    /**
     * Runs a full, offset-paged fetch limited to one origin. The anchor returned by fetchLabels is
     * discarded, so the stored sync anchor does not change.
     */
    public void refreshOrigin(Origin origin) throws Exception {
        JSONObject data = new JSONObject();

        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray(new Vector(Collections.singletonList(origin)));
        params.put("origin", array);
        data.put("data", params);

        fetchLabels(data, true);
    }
}
