package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.FoldersSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.SyncAnchor;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FolderSyncTask {

    private static final String TAG_LOG                 = "FolderSyncTask";

    /**
     * Error code of the last synchronization, -1 if none was set
     */
    private int resultCode = -1;
    
    /**
     * The controller giving access to the configuration and the sources
     */
    private final Controller controller;

    /**
     * The folders source to be synchronized
     */
    private final FoldersSource source;
    
    private SapiSyncHandler syncHandler;
    
    public FolderSyncTask(
            FoldersSource source,
            Controller controller) {
        this.source = source;
        this.controller = controller;
    }
    
    public void cancel() {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "cancel");
        }
        // Before the first sync there is no handler, and the call does nothing.
        if (syncHandler != null) {
            syncHandler.cancel();
        }
    }

    /**
     * Create a SapiSyncHandler to be used to perform the sync. This method
     * can be overridden to use a different handler.
     * @return the sync handler
     */
    protected SapiSyncHandler createSyncHandler() {
        Configuration conf = controller.getConfiguration();
        SapiSyncHandler syncHandler = new SapiSyncHandler(conf.createSyncParameters(),
                (SyncSettings) conf.getDeviceConfig(), conf);
        return syncHandler;
    }

    /**
     * Return the error code of the last synchronization,
     * -1 if no error code was set.
     */
    public int getResultCode() {
        return resultCode;
    }
    
    /**
     * Perform the synchronization of the folders source.
     * 
     * @return 0 in case of success, -1 in case of error.
     *         In the case of error the resultCode field holds the
     *         error code.
     */
    public int sync() {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "sync");
        }
        resultCode = -1;

        try {            
            SyncSource folderSource = source.getSyncSource();

            // The anchor is read before the sync so that a zero timestamp marks this as the first
            // sync; the same anchor object is read again afterwards to see whether anything was
            // received.
            SyncAnchor anchor = (SyncAnchor) folderSource.getConfig().getSyncAnchor();
            boolean isFirstSync = anchor.getLastReceivedTimestamp() == 0;

            // A new handler is created for each sync and kept in the field so that cancel() can
            // reach the one in progress.
            syncHandler = createSyncHandler();
            syncHandler.sync(folderSource, folderSource.getSyncMode(), false);

            if (isFirstSync) {
                long lastReceivedTimestamp = anchor.getLastReceivedTimestamp();
                
                // A timestamp still at zero after the sync means nothing was committed, so parent
                // ids are left untouched.
                if (lastReceivedTimestamp > 0) {
                    initParentIdsAfterFirstSync();
                }
            }
            
        } catch (Exception e) {
            Log.error(TAG_LOG, "Exception caught during folders synchronization", e);
            // Any failure starts as 1000; only the SyncException codes 5, 6, 402, 406 and 403 and
            // an IOException narrow it to a more specific value.
            resultCode = 1000;
            // map the sync exception codes to result codes
            if (e instanceof SyncException) {
                SyncException se = (SyncException) e;
                if (se.getCode() == 5) {
                    resultCode = 1004;
                } else if (se.getCode() == 6) {
                    resultCode = 1003;
                } else if (se.getCode() == 402) {
                    resultCode = 1002;
                } else if (se.getCode() == 406) {
                    resultCode = 1001;
                } else if (se.getCode() == 403) {
                    resultCode = 1005;
                }
                // An unmatched SyncException code keeps 1000.
                return -1;
            } else if (e instanceof IOException) {
                resultCode = 1001;
            }
            return -1;
        } finally {
            // Runs on success and on every failure path, so the source configuration, including
            // the anchor updated by the handler, is stored either way.
            source.storeSourceConfig();
        }
        
        return 0;
    }

    /**
     * Called after the first sync has been committed: if some folders were
     * received, the parent ids of all the items in all enabled media sources
     * are reset.
     */
    private void initParentIdsAfterFirstSync() {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "initParentIdsAfterFirstSync");
        }
        
        Table folderTable = source.getTable();
        RecordCursor records = null;
        try {
            folderTable.open();

            RecordFilter filter = folderTable.createFilter();
            // Only the id is projected because the query is used just to test whether the folder
            // table has any row.
            filter.setProjection(new String[] { "_id" });
                
            records = folderTable.query(filter);
            if (records.hasMoreElements()) {
                // if there's at least one folder we have to reset the parent ids
                // for all media sources
                if (Log.isLoggable(2)) {
                    Log.debug(TAG_LOG, "Some folders have been received in the first " +
                            "sync, resetting parent ids for all media sources");
                }
                
                Enumeration sources = controller.getContentStore().getAllSources();
                while(sources.hasMoreElements()) {
                    BaseSyncSource ssrc = (BaseSyncSource) sources.nextElement();
                    // Sources that are disabled or have no table are skipped.
                    if (ssrc.isEnabled() && ssrc.getTable() != null) {
                        resetParentIdsInMetadataTable(ssrc.getTable());
                    }
                }
            }
            
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to init parent ids", e);
        } finally {
            if (records != null) {
                records.close();
            }
            // Close errors are ignored so they cannot hide the outcome of the query.
            try { folderTable.close(); } catch (Exception e1) {}
        }
    }

    /**
     * Sets parent_folder_id to -2 on every record of the table and applies all updates in one
     * batch; on error nothing is rethrown.
     */
    private void resetParentIdsInMetadataTable(Table table) {
        if (Log.isLoggable(3)) {
            Log.trace(TAG_LOG, "resetParentIdsInMetadataTable: " + table.getName());
        }
        
        RecordCursor records = null;
        try {
            table.open();

            records = table.getAll();
            int columnParentFolderId = table.getColumnIndex("parent_folder_id");
            
            Vector<Table.TupleOperation> operations = new Vector<Table.TupleOperation>();
            while (records.hasMoreElements()) {
                
                // Get the complete record to be updated
                long id = records.nextElement().getId();
                // The cursor yields only ids here, so the full record is reloaded before being
                // modified and written back.
                StorageRecord item = table.getRecord(id);
                
                item.setLong(columnParentFolderId, -2L);
                
                // queue an update of this item
                Table.TupleOperation op = table.new TupleOperation(1, item);
                operations.addElement(op);
            }
            
            // An empty table skips applyOperations altogether.
            if (operations.size() > 0) {
                table.applyOperations(operations);
            }
            
            
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error(TAG_LOG, "Cannot reset parent ids for table " + table.getName(), e);
            }
        } finally {
            if (records != null) {
                records.close();
            }
            try { table.close(); } catch (Exception e1) {}
        }
    }

 
}
