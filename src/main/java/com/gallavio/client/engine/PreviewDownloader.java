package com.gallavio.client.engine;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.EventBus;

public class PreviewDownloader extends ItemDownloader {

    private String storageId;

    public PreviewDownloader(StorageRecord item, Table table, String tempDirectory, String targetDirectory, ItemMetadataRefresher metadataRefresher) {
        super(item, table, tempDirectory, targetDirectory, metadataRefresher);
        // The table id is captured once at construction and sent in every preview message.
        this.storageId = table.getId();
    }

    @Override
    protected String getTargetFileName() {
        return getPreviewFileName();
    }

    @Override
    protected void onDownloaded(String path) {
        StorageRecord updateItem = table.createNewRow(item.getKey());
        updateItem.setString(item.getColumnIndex("preview_path"),"file://" + path);
        MediaMetadataUtils.saveItemToTable(updateItem, table, false);
    }

    @Override
    protected String getTempFileName() {
        return getPreviewPartFileName();
    }

    @Override
    public String download() {
        String path = super.download();

        // item may have been replaced by a metadata refresh during the download, so the key posted
        // comes from the current record.
        if (path!=null && item!=null) {
            EventBus.getInstance().post(new ItemPreviewDownloaderMessage((Long)item.getKey(), path, storageId));
        }

        return path;
    }

    @Override
    protected String getDownloadUrl() {
        return item.getString(item.getColumnIndex("preview_remote_url"));
    }

    @Override
    protected boolean isResumable() {
        return false;
    }
}
