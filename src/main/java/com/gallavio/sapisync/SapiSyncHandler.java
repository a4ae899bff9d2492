package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.contacts.sync.SyncParameters;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.sync.SyncEngine;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ClientSyncSource;
import com.gallavio.util.AppLogger;

import java.util.Vector;

/**
 * Sync engine of the sources that sync through SAPI. It reads the changes since the anchor of the
 * source from the server, or every item for a full sync, turns them into sync items, lets the
 * source apply them in batches and then moves the anchor to the server time of the changes.
 * Server address and credentials come from the configuration.
 */
public class SapiSyncHandler implements SyncEngine {

    private static final String TAG_LOG = "SapiSyncHandler";

    private static final int SYNC_MODE_SLOW = 201;
    private static final int SYNC_MODE_REFRESH_FROM_SERVER = 205;

    private static final int ERROR_CANCELLED = 5;
    private static final int ERROR_GENERIC = 400;
    private static final int ERROR_PAYMENT_REQUIRED = 402;
    private static final int ERROR_FORBIDDEN = 403;
    private static final int ERROR_CONNECTION = 406;

    private final Configuration configuration;
    private volatile boolean cancelled = false;
    private SyncSource currentSource;

    public SapiSyncHandler(SyncParameters syncConfig, SyncSettings syncSettings, Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Synchronizes the source in the given mode. The server capabilities are not part of a SAPI
     * sync, so askServerCaps changes nothing here.
     */
    @Override
    public void sync(SyncSource source, int syncMode, boolean askServerCaps) throws SyncException {
        if (!(source instanceof MediaSource)) {
            throw new SyncException(ERROR_GENERIC, "Source " + source.getName() + " cannot sync through SAPI");
        }
        MediaSource mediaSource = (MediaSource) source;
        cancelled = false;
        currentSource = source;
        try {
            ItemRetriever retriever = mediaSource.toSyncItem(new SapiClient(configuration));
            SyncAnchor anchor = (SyncAnchor) source.getSyncAnchor();
            long from = anchor.getLastReceivedTimestamp();
            boolean fullSync = from == 0 || syncMode == SYNC_MODE_SLOW || syncMode == SYNC_MODE_REFRESH_FROM_SERVER;

            AppLogger.info(TAG_LOG, "Sync of " + source.getName() + " in mode " + syncMode + " from " + from);

            // The changes are read first in any case: their server time is the new anchor, so
            // nothing that changes while a full sync pages through the items is lost.
            ItemRetriever.ItemByIdResult changes = retriever.getChanges(from);
            long newAnchor = changes != null ? changes.version : -1;

            source.beginSync(syncMode);
            if (fullSync) {
                receiveAllItems(source, mediaSource, retriever);
            } else if (changes != null && changes.item != null) {
                receiveChanges(source, mediaSource, retriever, changes.item);
            }
            checkCancelled();
            source.endSync();

            if (newAnchor > 0) {
                anchor.setLastReceivedTimestamp(newAnchor);
            }
        } catch (SapiException e) {
            AppLogger.error(TAG_LOG, "SAPI error during sync of " + source.getName(), e);
            throw toSyncException(e);
        } catch (JSONException e) {
            AppLogger.error(TAG_LOG, "Invalid item received during sync of " + source.getName(), e);
            throw new SyncException(ERROR_GENERIC, e.toString());
        } finally {
            currentSource = null;
        }
    }

    /**
     * Stops the sync in progress after the batch being applied.
     */
    public void cancel() {
        cancelled = true;
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    private void receiveAllItems(SyncSource source, MediaSource mediaSource, ItemRetriever retriever)
            throws SapiException, JSONException {
        ItemRetriever.Cursor2 cursor = null;
        do {
            checkCancelled();
            ItemRetriever.ListResult page = retriever.getNextPage(cursor, null);
            if (page.page != null && page.page.items != null) {
                applyItems(source, mediaSource, page.page.items);
            }
            cursor = page.cursor;
        } while (cursor != null);
    }

    private void receiveChanges(SyncSource source, MediaSource mediaSource, ItemRetriever retriever,
                                SapiClient.SapiChanges changes) throws SapiException, JSONException {
        JSONArray changedIds = new JSONArray();
        appendIds(changedIds, changes.added);
        appendIds(changedIds, changes.updated);
        if (changedIds.length() > 0) {
            ItemRetriever.ListResult result = retriever.getItemsWithQuery(changedIds, null);
            if (result.page != null && result.page.items != null) {
                applyItems(source, mediaSource, result.page.items);
            }
        }

        Vector<SyncItem> deletes = new Vector<SyncItem>();
        if (changes.deleted != null) {
            for (int i = 0; i < changes.deleted.length(); i++) {
                String luid = mediaSource.findLuidByGuid(changes.deleted.getString(i));
                if (luid != null) {
                    deletes.addElement(new SyncItem(luid, source.getConfig().getType(), 'D', null));
                }
            }
        }
        applyInBatches(source, deletes);
    }

    /**
     * Items known locally, or with a local twin, are updates of their local item, the others are
     * new.
     */
    private void applyItems(SyncSource source, MediaSource mediaSource, JSONArray items) throws JSONException {
        Vector<SyncItem> changes = new Vector<SyncItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            String guid = json.getString("id");
            String luid = mediaSource.findLuidByGuid(guid);
            // The items carry whole URLs: no server prefix is put before them.
            SyncItem item;
            if (luid == null) {
                item = mediaSource.createItem(guid, source.getConfig().getType(), 'N', null, json, null);
                // A new remote item that is the same as a local one updates that local item.
                SyncItem twin = source instanceof ClientSyncSource ? ((ClientSyncSource) source).findTwinItem(item) : null;
                if (twin != null) {
                    item = mediaSource.createItem(twin.getKey(), source.getConfig().getType(), 'U', null, json, null);
                }
            } else {
                item = mediaSource.createItem(luid, source.getConfig().getType(), 'U', null, json, null);
            }
            // The source stores the server id of the item with it.
            item.setGuid(guid);
            changes.addElement(item);
        }
        applyInBatches(source, changes);
    }

    private void applyInBatches(SyncSource source, Vector<SyncItem> items) {
        int batchSize = Math.max(1, source.getConfig().getBatchSize());
        for (int start = 0; start < items.size(); start += batchSize) {
            checkCancelled();
            Vector<SyncItem> batch = new Vector<SyncItem>(items.subList(start, Math.min(start + batchSize, items.size())));
            source.applyChanges(batch);
            for (SyncItem item : batch) {
                if (item.getStatus() != 0) {
                    AppLogger.error(TAG_LOG, "Item " + item.getKey() + " not applied, status " + item.getStatus());
                }
            }
        }
    }

    private static void appendIds(JSONArray to, JSONArray from) throws JSONException {
        if (from != null) {
            for (int i = 0; i < from.length(); i++) {
                to.append(from.getString(i));
            }
        }
    }

    private void checkCancelled() {
        if (cancelled) {
            throw new SyncException(ERROR_CANCELLED, "Sync cancelled");
        }
    }

    private static SyncException toSyncException(SapiException e) {
        int code;
        if (e instanceof SapiException.NoConnection) {
            code = ERROR_CONNECTION;
        } else if (e instanceof SapiException.PaymentRequired) {
            code = ERROR_PAYMENT_REQUIRED;
        } else if ("HTTP-403".equals(e.getCode())) {
            code = ERROR_FORBIDDEN;
        } else {
            code = ERROR_GENERIC;
        }
        SyncException syncException = new SyncException(code, e.toString());
        syncException.initCause(e);
        return syncException;
    }
}
