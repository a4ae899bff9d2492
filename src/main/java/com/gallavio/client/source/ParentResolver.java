/*
 * Fills in the parent key of table rows still marked -2. It asks the server for each row's parent
 * guid and maps that guid to a local id through FolderSourceStore. resolveUnknownParents groups
 * matching rows by guid into batches of 100, and resolveBatch calls fetchParents for the remote
 * lookup, then writes found ids back in one bulk update. Parents whose guid still maps to -2 are
 * left unchanged.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.ItemRetriever;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * ParentResolver is responsible for mapping unknown parid/folder ids to something numeric.
 */
public class ParentResolver {
    private final FolderSourceStore config;

    public ParentResolver(FolderSourceStore config) {
        this.config = config;
    }

    /**
     * ParentMapping supplies the table and the names of its title, guid and key columns; the title
     * column is read as the row's local id. Every error, including a failed remote call, is logged
     * and ends the scan without being rethrown, and batches already applied stay applied.
     */
    public void resolveUnknownParents(ParentMapping storageRecord,
                                      ParentQuery parentQuery) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(LOG_TAG, "Resolving unknown parents");
        }

        Table table = storageRecord.getTable();

        RecordCursor cursor = null;
        try {
            table.open();
            int titleCol = table.getColumnIndex(storageRecord.getTitle());
            int guidCol = table.getColumnIndex(storageRecord.getGuid());
            int keyCol = table.getColumnIndex(storageRecord.getKey());

            // TODO: do those need to be protected in transactions etc???
            // Find all items whose parent has not been resolved yet
            RecordFilter recordFilter = new RecordFilter();
            // -2 is the same value resolveBatch treats as an unknown parent id.
            recordFilter.addCondition(keyCol, true, 0, -2L);
            cursor = table.query(recordFilter);

            HashMap<String, Long> inProgress = new HashMap<String, Long>();
            while (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                Long localId = record.getNullableLong(titleCol);
                String guid = record.getOptionalString(guidCol);

                // Rows missing either value are skipped. A repeated guid overwrites the earlier
                // local id, so only the last row with that guid is resolved in its batch.
                if (localId != null && guid != null) {
                    inProgress.put(guid, localId);
                }

                //Process in batches of 100 parents.
                if (inProgress.size() >= 100) {
                    // For example, 250 rows that each have a guid and a local id give batches of
                    // 100, 100 and, after the loop, 50.
                    resolveBatch(inProgress, table, keyCol, parentQuery);
                    inProgress.clear();
                }
            }

            if (!inProgress.isEmpty()) {
                resolveBatch(inProgress, table, keyCol, parentQuery);
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Error while resolving unknown parents", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Close failures are swallowed.
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A SapiException from fetchParents propagates to the caller and aborts the scan, while a
     * failed applyBulk is only logged. Each ParentRef whose parent guid maps to an id other than
     * -2 becomes an update (type 1) of the stored row, with that id in the key column.
     */
    private void resolveBatch(HashMap<String, Long> batch, Table table, int keyCol, ParentQuery parentQuery)
            throws SapiException {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug(LOG_TAG, "Resolving unknown parent for items: " + batch.size());
        }

        Vector<ParentRef> parentRefs = fetchParents(batch, parentQuery);

        Vector<Table.TupleOperation> operations = new Vector<Table.TupleOperation>();
        for (ParentRef parentRef : parentRefs) {
            String guid = parentRef.parentGuid;
            long id = config.getIdByGuid(guid);
            if (id != -2) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(LOG_TAG, "Found parent id: " + id);
                }
                StorageRecord record = table.getRecord(parentRef.localId);
                record.setLong(keyCol, id);
                operations.add(table.new TupleOperation(1, record));
            } else {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(LOG_TAG, "Parent is still unknown");
                }
            }
        }

        if (!operations.isEmpty()) {
            try {
                table.applyBulk(operations);
            } catch (Exception e) {
                AppLogger.error(LOG_TAG, "Failed to apply bulk operations", e);
            }
        }
    }

    private class ParentRef {
        public Long localId;

        public String parentGuid;

        ParentRef(Long localId, String guid, String parentGuid) {
            this.localId = localId;
            this.parentGuid = parentGuid;
        }
    }

    /**
     * Sends every guid of the batch in one getItems request and reads the returned page's items.
     * Entries that are not JSON objects, or whose guidField value is not in the batch, are
     * ignored, so the result can be shorter than the batch.
     */
    private Vector<ParentRef> fetchParents(HashMap<String, Long> inProgress, ParentQuery parentQuery)
            throws SapiException {
        JSONArray guids = new JSONArray();
        Iterator<String> itemIds = inProgress.keySet().iterator();
        while (itemIds.hasNext()) {
            guids.append((Object) itemIds.next());
        }
        ItemRetriever.ListResult result = parentQuery.request.getItems(guids);
        Vector<ParentRef> parentRefs = new Vector<ParentRef>();
        JSONArray returnedItems = result.page.items;
        for (int i = 0, size = returnedItems.length(); i < size; ++i) {
            JSONObject obj = returnedItems.optJSONObject(i);
            if (obj != null) {
                String guid = obj.optString(parentQuery.guidField);
                Long localId = inProgress.get(guid);
                if (localId != null) {
                    String folderParId = obj.optString(parentQuery.parentField);
                    parentRefs.add(new ParentRef(localId, guid, folderParId));
                }
            }
        }
        return parentRefs;
    }

    /**
     * guidField and parentField name the JSON properties read from each returned item; request
     * performs the remote lookup.
     */
    public static class ParentQuery {
        public String guidField;

        public String parentField;

        public ItemRetriever request;

        public ParentQuery(String guidField, String parentField, ItemRetriever request) {
            this.guidField = guidField;
            this.parentField = parentField;
            this.request = request;
        }
    }

    private static final String LOG_TAG = "ParentResolver";
}
