/*
 * Deletes items on the server that are marked deleted locally, then removes them from the local
 * tables. deleteItems first reads each requested id from the metadata table and collects the guid,
 * plugin type id and upload status of rows whose deleted column is 1. It then drops entries with
 * upload status 0, groups the rest by type id and sends them in batches through the SAPI handler,
 * retrying failed rounds. execute runs deleteItems and posts a DeleteTaskMessage only when the
 * completed flag ends true.
 */
package com.gallavio.client.engine;

import app.media.MediaTypePluginRegistry;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ListChunker;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Deletes a set of items from the server.
 */
public class ItemsDeleteTask  {

    /**
     * Handler that deleteBatch uses for every request; it can be replaced through setSapiHandler.
     */
    private SapiHandler sapiHandler;

    /**
     * Reset to false when deleteItems starts, and set true only when the retry loop ends with
     * nothing left to send.
     */
    protected boolean completed;

    /**
     * Requested local ids as given; the same list is passed to the posted message, including ids
     * that were skipped.
     */
    protected Vector<Long> itemIds;

    /**
     * Read for the guid, deleted and upload_content_status columns, and passed to removeItemById
     * together with contentTable.
     */
    protected Table metadataTable;

    protected Table contentTable;

    protected Configuration configuration;

    /**
     * Chunk size handed to ListChunker for each source's guid list.
     */
    private int batchSize = 100;

    /**
     * Reads the configuration from the controller and builds the handler with its credentials
     * provider, so controller must be non-null.
     */
    public ItemsDeleteTask(Vector<Long> itemIds, Table itemsTable, Table thumbnailsTable,
                           Controller controller) {

        this.itemIds = itemIds;
        this.metadataTable = itemsTable;
        this.contentTable = thumbnailsTable;
        this.configuration = controller.getConfiguration();

        SapiHandler sapiHandler = new SapiHandler(
                this.configuration,
                this.configuration.createCredentialsProvider());

        this.setSapiHandler(sapiHandler);
    }

    /**
     * Works in two phases: first it collects server deletions while the metadata table is open,
     * then it sends them with retries. Any early return leaves completed false.
     */
    public void deleteItems() {

        // Get the list of all the items to delete
        RecordCursor cursor = null;

        completed = false;

        Vector<DeleteItem> itemsToDelete = new Vector<DeleteItem>();
        // While a credential check is pending, nothing is read or sent and execute posts no
        // message.
        if(configuration.isCredCheckPending()) {
            if(AppLogger.isLoggable(1)) {
                AppLogger.info("ItemsDeleteTask", "User is not logged in, giving up");
            }
            return;
        }

        try {
            metadataTable.open();

            for(Long itemId : itemIds) {
                // Only one cursor stays open: the previous id's cursor is closed before the next
                // query.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                cursor = metadataTable.query(metadataTable.createIdFilter(itemId));
                if (cursor.hasMoreElements()) {
                    StorageRecord item = cursor.nextElement();
                    String itemGuid = item.getString(item.getFieldIndex("guid"));

                    // retrieve the source name of the item to delete
                    String source = MediaTypePluginRegistry.lookupPluginForItem(item).getTypeId();

                    // A row without a guid cannot be addressed on the server, so it is deleted
                    // locally at once and never joins the server list.
                    if(StringUtils.isBlank(itemGuid)) {
                        AppLogger.error("ItemsDeleteTask", "No GUID defined, deletion is impossible");
                        // without a GUID the item is only removed locally
                        MediaMetadataUtils.removeItemById(itemId, metadataTable, contentTable);
                    } else {
                        // the item to delete must be marked as deleted at this point
                        Long deleted = item.getLong(metadataTable.getColumnIndex("deleted"));

                        // The Long is unboxed for the comparison, so a null column throws
                        // NullPointerException, which the generic catch logs before returning.
                        if (deleted == 1) {
                            Long upload_content_status = item.getLong(metadataTable.getColumnIndex("upload_content_status"));
                            DeleteItem i = new DeleteItem(source, itemGuid, itemId, upload_content_status);
                            itemsToDelete.add(i);
                        } else {
                            // not deleted - abort the whole deletion
                            String err = "Item " + itemId + " is not marked as deleted on the DB";
                            // One unmarked item aborts the whole task before any server call,
                            // although blank-guid rows met earlier have already been removed
                            // locally.
                            throw new DeleteException(err);
                        }
                    }
                } else {
                    // the item is not in the metadata table
                    AppLogger.error("ItemsDeleteTask", "Cannot find item to delete " + itemId);
                }
            }
        } catch (DeleteException e) {
            AppLogger.error("ItemsDeleteTask", "Invalid delete task", e);
            return;
        } catch (Exception e) {
            AppLogger.error("ItemsDeleteTask", "Cannot query metadata table", e);
            return;
        } finally {
            // Closes the cursor and the table whether the loop finished or aborted; a failure
            // while closing is only printed.
            if (cursor != null) {
                cursor.close();
            }
            try {
                metadataTable.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Retry state: repeatIn is the wait in seconds and doubles after each failure. Trace:
        // round 0 fails and waits 1 s, round 1 fails and waits 2 s, round 2 fails with
        // attempts_counter at 2, so the task gives up after three rounds.
        int attempts_counter = 0;
        int repeatIn = 1;
        boolean deleted = false;

        // repeatedly attempts to delete items from the server

        do {
            // skip items whose content upload status is 0
            Vector<DeleteItem> removeTheseItems = new Vector<DeleteItem>();
            for (DeleteItem i : itemsToDelete) {
                // Entries whose upload content status is 0 are dropped without a server call and
                // stay in the local tables.
                if (i.getUploadContentStatus() == 0) {
                    removeTheseItems.add(i);
                }
            }
            if (!removeTheseItems.isEmpty()) {
                itemsToDelete.removeAll(removeTheseItems);
            }

            // In a do-while, continue jumps to the loop test, which now sees deleted as true, so
            // an empty list ends the loop and completes the task.
            if (itemsToDelete.size() == 0) {
                // nothing left to delete
                deleted = true;
                continue;
            }

            try {
                // deletion is performed for each source the items belong to
                for (String source: getUniqueSources(itemsToDelete)) {

                    List<String> guids = new ArrayList<String>();
                    for(int i = 0; i < itemsToDelete.size(); i++) {
                        if (itemsToDelete.get(i).getSource().equals(source)) {
                            guids.add(itemsToDelete.get(i).getGuid());
                        }
                    }

                    deleteInBatches(guids, source, sapiHandler, batchSize);

                    // Remove all these items once deleted
                    removeTheseItems.clear();
                    // Matches by guid, so every entry of this source leaves the list and its row
                    // is deleted from both local tables.
                    for (DeleteItem item : itemsToDelete) {
                        if (guids.contains(item.getGuid())) {
                            removeTheseItems.add(item);

                            // remove also from db
                            MediaMetadataUtils.removeItemById(item.getItemId(), metadataTable, contentTable);
                        }
                    }
                    if (!removeTheseItems.isEmpty()) {
                        itemsToDelete.removeAll(removeTheseItems);
                    }
                }
                deleted = true;
            } catch (DeleteException de) {
                // DeleteException marks a retryable failure. Any other exception, including a
                // rethrown authorization error, goes to the next catch and ends the task.
                AppLogger.error("ItemsDeleteTask", "Cannot delete item", de);

                if (attempts_counter < 2) {
                    try {
                        Thread.sleep(repeatIn * 1000);
                    } catch (Exception e) {
                        // it can be safely ignored
                    }
                    repeatIn = repeatIn * 2;
                } else {
                    AppLogger.error("ItemsDeleteTask", "Cannot delete item, giving up", de);
                    return;
                }
            } catch (Exception e) {
                // No retry on this path: the task returns with completed false, so no message is
                // posted.
                AppLogger.error("ItemsDeleteTask", "Cannot delete item, giving up", e);

                if (e instanceof PaymentRequiredException || e instanceof IOException) {
                    // nothing to do

                } else if (e instanceof SapiException && "NO_CONNECTION".equals(((SapiException) e).getCode())) {
                    // nothing to do

                } else if (e instanceof SapiException && "HTTP-400".equals(((SapiException) e).getCode())) {
                    // nothing to do
                }
                return;
            }
            // The next failure's check reads this value, so it counts the rounds already run.
            attempts_counter++;

        } while (!deleted);

        completed = true;
    }

    /**
     * Posted on the shared EventBus together with the full requested id list.
     */
    protected void postDeleteMessage() {
        DeleteTaskMessage message = new DeleteTaskMessage(1);
        message.setItemIds(itemIds);
        EventBus.getInstance().post(message);
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * The finally checks completed even if deleteItems throws, so only a fully completed run posts
     * the delete message.
     */
    public void execute() {
        try {
            deleteItems();
        } finally {
            if (completed) {
                postDeleteMessage();
            }
        }
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Sends the chunks in order; the first failing chunk throws, and the remaining chunks of this
     * source are not sent.
     */
    private void deleteInBatches(List<String> guids, String source, SapiHandler sapiHandler, int batchSize) throws DeleteException, IOException {
        List<List<String>> chunks = ListChunker.chunked(guids, batchSize);
        for (List<String> chunk : chunks) {
            deleteBatch(chunk, source, sapiHandler);
        }
    }

    /**
     * Sends one soft-delete request for the given guids. A response without an error field counts
     * as success, and so do three listed error codes. A null response, any other error, an
     * unsupported call or bad JSON becomes a DeleteException, which the caller retries.
     */
    private void deleteBatch(List<String> guids, String source, SapiHandler sapiHandler) throws DeleteException, IOException {
        if (guids.size() == 0) {
            return;
        }
        if(AppLogger.isLoggable(1)) {
            AppLogger.info("ItemsDeleteTask", "Deleting items " + guids.toString());
        }

        // A no-op listener is installed for the call and cleared again only on the plain success
        // path.
        sapiHandler.setProgressListener(new NoOpSapiListener());

        String sapiPath;
        JSONObject deleteRequest;
        JSONObject sapiResponse;

        try {


            Vector<String> options = new Vector<String>();
            options.addElement("softdelete=true");
            // all the items of the batch are deleted with a single SAPI call

            String sourceName = MediaTypePluginRegistry.getLabelForType(source);
            sapiPath = "media/" + source;

            // build request and attempt to delete
            deleteRequest = buildDeleteRequest(guids, sourceName);
            sapiResponse = sapiHandler.query(sapiPath, "delete", options, null, deleteRequest, "POST");

            if (sapiResponse != null && !sapiResponse.has("error")) {
                sapiHandler.setProgressListener(null);
                return;
            } else if (sapiResponse != null && sapiResponse.has("error")) {
                JSONObject error = sapiResponse.getJSONObject("error");
                String code = error.optString("code");
                // These codes end the batch as if it had succeeded, so the caller still removes
                // its items locally.
                if ("MED-1016".equals(code) || "MED-1017".equals(code) || "PIC-1000".equals(code)) {
                    // these error codes are not treated as failures
                    return;
                }
            }
            throw new DeleteException("SAPI error while deleting item");
        } catch (NotSupportedCallException e) {
            AppLogger.error("ItemsDeleteTask", "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");

        } catch (NotAuthorizedCallException na) {
            AppLogger.error("ItemsDeleteTask", "Server authentication failure, try to login again", na);
            // Rethrown unchanged, so the caller's generic catch ends the task without a retry.
            throw na;

        } catch (JSONException je) {
            AppLogger.error("ItemsDeleteTask", "JSON error", je);
            throw new DeleteException("JSON error");
        }
    }

    /**
     * Wraps the guids under the given key inside a data object; for example, guids g1 and g2 with
     * key L give {"data":{"L":["g1","g2"]}}.
     */
    private JSONObject buildDeleteRequest(List<String> guids, String source) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject root = new JSONObject();

        JSONArray dataArray = new JSONArray();

        for (String guid : guids) {
            dataArray.append(guid);
        }
        root.put(source, dataArray);

        json.put("data", root);
        return json;
    }

    /**
     * Keeps first-appearance order and drops repeats: sources A, B, A give A, B.
     */
    private Vector<String> getUniqueSources(Vector<DeleteItem> items){
        Vector<String> sources = new Vector<String>();
        for(DeleteItem item : items) {
            if(!sources.contains(item.getSource())) {
                sources.add(item.getSource());
            }
        }
        return sources;
    }

    /**
     * Listener whose callbacks do nothing, installed so the handler has a listener during a delete
     * call.
     */
    private class NoOpSapiListener implements SapiHandler.ProgressListener {

        public NoOpSapiListener() {
        }

        @Override
        public void onStart() {
            // not used
        }

        @Override
        public void onProgress(long bytes) {
            // not used
        }

        @Override
        public void onTotalSize(long bytes) {
            // not used
        }
    }

    /**
     * One row collected in the first phase: its plugin type id, server guid, local id and upload
     * content status.
     */
    private class DeleteItem {

        private String source;
        private String guid;
        private Long itemId;
        private Long uploadContentStatus;

        public DeleteItem(String source, String guid, Long itemId, Long uploadContentStatus) {
            this.source = source;
            this.guid = guid;
            this.itemId = itemId;
            this.uploadContentStatus = uploadContentStatus;
        }

        public String getGuid() {
            return guid;
        }

        public Long getItemId() {
            return itemId;
        }

        public String getSource() {
            return source;
        }

        public Long getUploadContentStatus() {
            return uploadContentStatus;
        }
    }

    /**
     * Checked failure used in both phases: for an unmarked row in the first phase, where it aborts
     * the task, and for a failed request in the second, where it triggers a retry.
     */
    private class DeleteException extends Exception {
        public DeleteException(String message) {
            super(message);
        }
    }
}
