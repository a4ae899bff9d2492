/*
 * Implements a sync change tracker over a media metadata table. begin scans the table and sorts
 * each matching row's id into new, updated or deleted lists, which the count and enumeration
 * getters expose until end clears them. removeItem is called per synced item to mark the row
 * synchronized and clean, or to delete it from both the metadata and content tables. Each database
 * method opens the metadata table and closes it in a finally block. IOExceptions become
 * TrackerExceptions everywhere except hasPendingUploads, which logs them and reports false.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.contacts.sync.TrackerException;
import com.gallavio.contacts.sync.TrackerListener;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Track local changes for media sources
 */
public class MediaChangeTracker implements ChangesTracker {

    /**
     * Item ids held as decimal strings and filled by computeChanges; they are null before begin
     * and after end, when the getters return null or 0.
     */
    protected Vector newItems;
    protected Vector deletedItems;
    protected Vector updatedItems;
    
    /**
     * Opened and closed around every query and update; contentTable is only handed on when a row
     * is deleted in removeItem.
     */
    protected Table metadataTable;
    protected Table contentTable;

    public MediaChangeTracker(Table metadataTable, Table contentTable) {
        this.metadataTable = metadataTable;
        this.contentTable = contentTable; 
    }

    /**
     * Rows are classified in a fixed order. deleted = 1 goes to deletedItems whatever its
     * synchronized value; otherwise synchronized = 0 goes to newItems, and any other synchronized
     * value goes to updatedItems. For example, deleted 0 with synchronized 1 lands in
     * updatedItems, and deleted 1 with synchronized 0 lands in deletedItems.
     */
    private void computeChanges() throws TrackerException {
        RecordCursor mediaCursor = null;
        try {
            metadataTable.open();
            // query db
            int dirtyIndex = metadataTable.getColumnIndex("dirty");
            int dirtyContentIndex = metadataTable.getColumnIndex("dirty_content");
            RecordFilter filterDirty = metadataTable.newFilter();
            // Keeps rows whose dirty column matches 1 and loads only the listed columns, which
            // include every column read in the loop.
            filterDirty.addCondition(dirtyIndex, false, 0, Integer.valueOf(1));
            filterDirty.setColumns(new String[] {"id", "dirty", "dirty_content", "deleted", "synchronized"});
            mediaCursor = metadataTable.query(filterDirty);
            Long itemId;
            long deleted, sync;
            int itemIdIndex, deletedIndex, syncIndex;
            //cycles on media elements
            while (mediaCursor.hasMoreElements()) {
                StorageRecord item = mediaCursor.nextElement();
                itemIdIndex = item.getColumnIndex("id");
                deletedIndex = item.getColumnIndex("deleted");
                syncIndex = item.getColumnIndex("synchronized");
                itemId = item.getLong(itemIdIndex);
                deleted = item.getLong(deletedIndex);
                sync = item.getLong(syncIndex);
                if (deleted == 1) {
                    if(AppLogger.isLoggable(2)) {
                        AppLogger.debug("MediaTracker", "Found a deleted item with id: " + itemId);
                    }
                    // locally deleted
                    deletedItems.addElement(itemId.toString());
                } else {
                    if (sync == 0) {
                        if(AppLogger.isLoggable(2)) {
                            AppLogger.debug("MediaTracker", "Found a new item with id: " + itemId);
                        }
                        // new item
                        newItems.addElement(itemId.toString());
                    }else {
                        if(AppLogger.isLoggable(2)) {
                            AppLogger.debug("MediaTracker", "Found an updated item with id: " + itemId);
                        }
                        // updated items
                        updatedItems.addElement(itemId.toString());
                    }
                }
            }
        } catch (IOException ioe) {
            AppLogger.error("MediaTracker", "Error in computing changes", ioe);
            throw new TrackerException(ioe.getMessage());
        } finally {
            // The cursor is closed before the table; a failure to close the table is rethrown as
            // TrackerException, which replaces any exception already leaving the try block.
            if(mediaCursor != null) {
                mediaCursor.close();
            }
            try {
                metadataTable.close();
            } catch (IOException ioe) {
                AppLogger.error("MediaTracker", "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }

    @Override
    public void begin(int sourceType) throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "begin");
        }
        // Fresh vectors on every begin, so ids from an earlier session never carry over into this
        // one.
        newItems = new Vector();
        updatedItems = new Vector();
        deletedItems = new Vector();

        // now parse the database looking for local changes
        computeChanges();
    }

    @Override
    public Enumeration getUpdatedItems() throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "getUpdatedItems");
        }
        // Returns null rather than an empty enumeration when begin has not run or end has cleared
        // the lists; the other getters follow the same rule, and the counts give 0.
        return (updatedItems!=null)?updatedItems.elements():null;
    }

    @Override
    public int getNewItemCount() throws TrackerException {
        return (newItems!=null)?newItems.size():0;
    }

    @Override
    public Enumeration getNewItems() throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "getNewItems");
        }
        return (newItems!=null)?newItems.elements():null;
    }

    /**
     * Empties the whole metadata table; the lists computed by begin are left as they are.
     */
    @Override
    public void resetMetadata() throws TrackerException {
        try {
            metadataTable.open();
            // clear the table
            metadataTable.clear();
        } catch (IOException ioe) {
            AppLogger.error("MediaTracker", "Cannot reset metadata table", ioe);
            throw new TrackerException(ioe.toString());
        } finally {
            try {
                metadataTable.close();
            } catch (IOException ioe) {
                AppLogger.error("MediaTracker", "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
    }

    /**
     * The given listener is ignored.
     */
    @Override
    public void setListener(TrackerListener arg0) {
    }

    @Override
    public void end() throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "end");
        }
        // After end, the count getters return 0 and the enumeration getters return null until
        // begin runs again.
        newItems = null;
        updatedItems = null;
        deletedItems = null;
    }

    @Override
    public int getUpdatedItemCount() throws TrackerException {
        return (updatedItems!=null)?updatedItems.size():0;
    }

    @Override
    public int getDeletedItemCount() throws TrackerException {
        return (deletedItems!=null)?deletedItems.size():0;
    }

    @Override
    public Enumeration getDeletedItems() throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "getDeletedItems");
        }
        return (deletedItems!=null)?deletedItems.elements():null;
    }

    /**
     * The key must parse as a long row id; a non-numeric key becomes a TrackerException, which the
     * outer catch wraps again. 'N' and 'U' set synchronized to 1 and dirty to 0, so the row no
     * longer matches the dirty condition computeChanges queries. 'D' removes the row from both
     * tables, and any other operation leaves the table alone and returns false.
     */
    @Override
    public boolean removeItem(SyncItem item)
    throws TrackerException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("MediaTracker", "removeItem state: " + item.getOperation() + ", key: " + item.getKey());
        }

        boolean retVal = true;

        try {
            metadataTable.open();
            long id = -1;
            try {
                id = Long.parseLong(item.getKey());
            } catch (Exception e) {
                AppLogger.error("MediaTracker", "Item key is not a long number as expected", e);
                throw new TrackerException(e.toString());
            }

            switch(item.getOperation()) {
                case 'N' :
                case 'U' :
                    {
                        // getRecord reads the current stored row, so only the two flags differ
                        // when update writes it back.
                        StorageRecord mediaNewStateRecord = metadataTable.getRecord(id);
                        mediaNewStateRecord.setLong(metadataTable.getColumnIndex("synchronized"), 1);
                        mediaNewStateRecord.setLong(metadataTable.getColumnIndex("dirty"), 0);
                        metadataTable.update(mediaNewStateRecord);
                    }
                    break;
                case 'D' :
                    MediaMetadataUtils.removeItemById(id, metadataTable, contentTable);
                    break;
                default :
                    retVal = false;
            }


        } catch (Exception ioe) {
            // Exception is caught here, so runtime errors from the table or MediaMetadataUtils
            // also surface as TrackerException.
            AppLogger.error("MediaTracker", "Cannot remove item", ioe);
            throw new TrackerException(ioe.toString());
        } finally {
            try {
                metadataTable.close();
            } catch (IOException ioe) {
                AppLogger.error("MediaTracker", "Cannot close metadata table", ioe);
                throw new TrackerException(ioe.getMessage());
            }
        }
        return retVal;
    }

    /**
     * Returns true when a row matching dirty 1 has upload_content_status 1 or 3. There is one
     * query per status value, and the second query is skipped when the first finds a row.
     */
    @Override
    public boolean hasPendingUploads(){
        try {
            metadataTable.open();
            // look for dirty items whose upload status is 1, then for those whose status is 3
            int dirtyIdx = metadataTable.getColumnIndex("dirty");
            int statusIdx = metadataTable.getColumnIndex("upload_content_status");
            RecordFilter filter = metadataTable.newFilter();
            filter.addCondition(dirtyIdx, false, 0, Integer.valueOf(1));
            filter.addCondition(statusIdx, false, 0, Long.valueOf(1L));
            filter.setColumns(new String[] {"id", "dirty", "upload_content_status"});
            RecordCursor cursor = null;
            boolean found;
            try{
                cursor = metadataTable.query(filter);
                found = cursor.hasMoreElements();
            }finally{
                // If query throws, cursor is still null here and there is nothing to close.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (found) {
                return found;
            }
            RecordFilter secondFilter = metadataTable.newFilter();
            secondFilter.addCondition(dirtyIdx, false, 0, Integer.valueOf(1));
            secondFilter.addCondition(statusIdx, false, 0, Long.valueOf(3L));
            secondFilter.setColumns(new String[] {"id", "dirty", "upload_content_status"});
            RecordCursor secondCursor = metadataTable.query(secondFilter);
            boolean secondFound = secondCursor.hasMoreElements();
            secondCursor.close();
            return secondFound;
            
        } catch (IOException ioe) {
            AppLogger.error("MediaTracker", "Cannot retrieve changes", ioe);
            return false;
        } finally {
            // Close failures are only logged here, so they never change the returned value.
            try {
                metadataTable.close();
            } catch (IOException ioe) {
                AppLogger.error("MediaTracker", "Cannot close metadata table", ioe);
            }
         }
        
        
    }

}
