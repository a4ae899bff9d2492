/*
 * Checks that stored media items still match their local files. Each check queries one of the
 * metadata tables for records on the non-deleted side of the deleted column. For every record
 * whose item path is local, it compares the file's existence and length with the stored size. On a
 * mismatch, the item's content upload state decides what happens: if the content was uploaded,
 * only the local paths are cleared; otherwise the row is removed.
 */
package com.gallavio.client.source.media;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import java.io.File;

public class MediaMetadataIntegrityChecker {

    private final MediaMetadata2 metadata;

    public MediaMetadataIntegrityChecker(MediaMetadata2 metadata){
        this.metadata = metadata;
    }

    public void checkExcludedItems(){
        Table table = metadata.getExcludedTable();
        verifyItems(table);
    }

    public void checkItems(){
        Table table = metadata.getTable3();
        verifyItems(table);
    }

    private void verifyItems(Table table) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("MediaMetadataIntegrityChecker", "Check items integrity for table: "+table.getName());
        }
        RecordCursor recordCursor = null;
        try{
            table.open();
            RecordFilter recordFilter = table.createQueryFilter();
            // The query is filtered on the deleted column against the value 0, so only live items
            // are checked.
            recordFilter.addClause(table.getColumnIndex("deleted"),true, 0, Integer.valueOf(0));
            recordCursor = table.query(recordFilter);
            while(recordCursor.hasMoreElements()){
                StorageRecord record = recordCursor.nextElement();
                checkItem(record, table);
            }
        }catch(Exception e) {
             AppLogger.error("MediaMetadataIntegrityChecker", "Failed to check items integrity", e);
        }finally {
            // Cursor and table are closed separately, and close errors are ignored so the table is
            // still closed after a cursor failure.
            try {
                recordCursor.close();
            } catch (Exception e) {}
            try {
                table.close();
            } catch (Exception e) {}
        }
    }

    private void checkItem(StorageRecord record, Table table){
        int index = record.getColumnIndex("item_path");
        String localUrl = record.getString(index);
        // Only local paths are checked; items whose path has any other prefix are left alone.
        if(localUrl.startsWith("file://") || localUrl.startsWith("/") ){
            String localPath = localUrl;
            if(localPath.startsWith("file://")){
                localPath = localUrl.substring(7);
            }
            Long size = MediaMetadataUtils.getSize(record);
            File f = new File(localPath);

            // A missing file, or a length different from the stored size (say 2048 bytes on disk
            // against 4096 recorded), marks the local copy as invalid.
            if(!f.exists() || f.length() != size.longValue()) {
                // Uploaded content still exists remotely, so the row is kept and only its local
                // paths are cleared. Otherwise the row has nothing left to point at and is
                // removed.
                if ( MediaMetadataUtils.isContentUploaded(record) ) {
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug("MediaMetadataIntegrityChecker", "The item is synchronized, need a soft delete");
                    }
                    softDeleteItem(record, table);
                } else {
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug("MediaMetadataIntegrityChecker", "The item was not synchronized, need a full delete");
                    }
                    hardDeleteItem(record, table);
                }
            }
        }
    }

    private void softDeleteItem(StorageRecord record, Table table){
        MediaMetadataUtils.clearLocalPaths(record, table);
    }

    private void hardDeleteItem(StorageRecord record, Table table){
        MediaMetadataUtils.removeItem(record.getId(), table);
    }
}
