/*
 * Downloads one file item through the inherited ItemDownloader flow, using the item's name as the
 * target file name, the part-file name as the temporary name and the item_remote_url column as the
 * source. Once the download ends, the stored record is rewritten to point at the local file and is
 * marked as no longer remote-dirty.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

public class FileItemSyncTask extends ItemDownloader {

    public FileItemSyncTask(StorageRecord item,
            Table table,
            String tmpDownloadDir,
            String downloadDir,
            ItemMetadataRefresher refresher) {

        super(item, table, tmpDownloadDir, downloadDir, refresher);
    }

    @Override
    protected String getTargetFileName() {
        return getItemName();
    }

    @Override
    protected void onDownloaded(String downloadedFileNameWithPath) {
        // The record is re-read from the table, so the update starts from the stored row; column
        // indices taken from this.item are applied to it, which relies on both sharing the table's
        // layout.
        StorageRecord updatedItem = table.getRecord(this.item.getId());

        int columnItemPath = this.item.getColumnIndex("item_path");
        updatedItem.setString(columnItemPath,  "file://" + downloadedFileNameWithPath);
        int columnDirty = this.item.getColumnIndex("item_remote_dirty");
        // reset remote dirty
        updatedItem.setLong(columnDirty, 0L);
        MediaMetadataUtils.saveItemToTable(updatedItem, table, false);
    }

    @Override
    protected String getTempFileName() {
        return getPartFileName();
    }

    @Override
    protected String getDownloadUrl() {
        StorageRecord rec = this.item;

        return rec.getString(rec.getColumnIndex("item_remote_url"));
    }
}
