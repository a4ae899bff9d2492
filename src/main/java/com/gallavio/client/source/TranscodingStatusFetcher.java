/*
 * Refreshes transcoding status and playback URL for a given set of media items. fetchStatuses asks
 * the server for those two properties for the ids held here and turns each returned item into a
 * record keyed by the local id from the source's name-to-id map. VideoTupleFiller writes the
 * values into each record, and all records are applied in one bulk operation. Server and parsing
 * failures are mapped to SapiException subclasses for the caller.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.photo.MediaSource;
import com.gallavio.util.AppLogger;

import app.cache.video.VideoTupleFiller;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TranscodingStatusFetcher {

    /**
     * Replaced by the constructor argument, which may be null; fetchStatuses then returns at once.
     */
    private Vector<String> ids = new Vector<String>();
    private SapiClient sapi;

    public TranscodingStatusFetcher(Vector<String> ids, SapiClient sapi) {
        this.ids = ids;
        this.sapi = sapi;
    }


    /**
     * Does nothing when there are no ids or no network. A SapiException from the query is logged
     * and ends the call with no update; NotSupportedCallException, JSONException and IOException
     * are rethrown as CallNotSupported, Unknown and NoConnection.
     */
    public void fetchStatuses(BaseSyncSource source, PlatformFeatures webServer) throws SapiException {
        if(ids == null || ids.size() <= 0)
            return;

        try {
            if(webServer.isNetworkConnected()){
                if (AppLogger.isLoggable(3)) {
                    AppLogger.trace("TranscodingStatusFetcher", "Starting to get Transcoding Statuses");
                }

                Vector<Table.BulkOperation> queueTasks = new Vector<Table.BulkOperation>();
                Table table = source.getDataTable();
                JSONArray props = new JSONArray();
                props.append("transcodingstatus");
                props.append("playbackurl");
                ItemRetriever.ListResult result;
                try {
                    // fetch the properties Server-side
                    result = ((MediaSource)source.getSyncConfig()).toSyncItem(sapi).getItemsWithQuery(buildIdArray(), props);
                } catch (SapiException e) {
                    AppLogger.error("TranscodingStatusFetcher", "Error getting status from server", e);
                    return;
                }
                JSONArray items = result.page.items;
                if(items != null){
                    table.open();
                    VideoTupleFiller tupleFiller = new VideoTupleFiller(null, PlatformLocator.getMediaUtils());
                    // Maps server item ids to local row keys, used below as the key of each new
                    // record.
                    HashMap<String, Long> nameToIdMap = source.getNameToIdMap();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        ExtendedSyncItem syncItem = new ExtendedSyncItem(item.getString("id"), null, 'N', null, item, null);
                        StorageRecord record = table.createNewRow(nameToIdMap.get(syncItem.getKey()));

                        // update statuses
                        tupleFiller.onItemChanged(record, null, syncItem);

                        // Records are queued rather than written at once, so all items reach the
                        // table in a single performBulkOperations call.
                        queueTasks.add(table.new BulkOperation(1, record));
                    }
                }
                //save properties to local DB
                if(!queueTasks.isEmpty()){
                    if (AppLogger.isLoggable(3)) {
                        AppLogger.trace("TranscodingStatusFetcher", "Updating " + queueTasks.size() + " video transcoding status");
                    }
                    try {
                        // A bulk failure is only logged; the method then returns normally.
                        table.performBulkOperations(queueTasks);
                    } catch (Table.BulkOperationException e) {
                        AppLogger.error("TranscodingStatusFetcher", "ERROR updating bulk video transcoding status", e);
                    }
                }
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error("TranscodingStatusFetcher", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            AppLogger.error("TranscodingStatusFetcher", "Server SAPI exception unknown", e);
            throw new SapiException.Unknown();
        } catch (IOException e) {
            AppLogger.error("TranscodingStatusFetcher", "Server SAPI no connection", e);
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Parses each id as a long, so ids 12 and 40 become the JSON array [12, 40]; a non-numeric id
     * throws NumberFormatException, which the catch blocks in fetchStatuses do not handle.
     */
    private JSONArray buildIdArray() throws UnsupportedEncodingException {
        JSONArray ids_;
        ids_ = new JSONArray();
        Iterator<String> idsIterator = ids.iterator();
        while (idsIterator.hasNext()) {
            String id = idsIterator.next();
            ids_.append(Long.parseLong(id));
        }
        return ids_;
    }
}
