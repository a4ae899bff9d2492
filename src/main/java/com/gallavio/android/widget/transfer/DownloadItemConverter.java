/*
 * Turns a queued download into a DownloadTransfer. It finds the source for the download's
 * refreshable id, looks the item up in that source's table, and reads the file name and the
 * "item_remote_url" column. The target directory is the forced directory when that is not blank,
 * otherwise the media registry's directory for the item; it is created if missing. A missing
 * record yields null instead of a transfer.
 */
package com.gallavio.android.widget.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemFileNameResolver;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.TransferFactory;
import com.gallavio.transfer.pending.DownloadTransfer;
import com.gallavio.transfer.pending.PendingDownload;
import com.gallavio.util.StringUtils;

import app.db.SourceContext;
import app.media.MediaTypePluginRegistry;

import java.io.File;

public class DownloadItemConverter implements TransferFactory<DownloadTransfer, PendingDownload> {
    private final Controller controller;

    public DownloadItemConverter(Controller controller) {
        this.controller = controller;
    }

    private boolean ensureDirectory(File f) {
        // True when the path already exists or mkdirs created it; false when creation fails.
        return f.exists() || f.mkdirs();
    }

    @Override
    public DownloadTransfer create(PendingDownload download) {

        SourceContext sc = controller.getContentStore().getSource(download.getRefreshableId());
        Long itemId = download.getItemId();
        Table table = sc.getTable();
        StorageRecord record = MediaMetadataUtils.findItem(itemId, table);

        if (record == null) {
            return null;
        }

        String fileName = ItemFileNameResolver.getFileName(record);
        String url = record.getString(record.getColumnIndex("item_remote_url"));
        // A forced directory of "  " counts as blank, so the registry's directory is used. If the
        // chosen directory can't be created, filePath is null.
        String filePath = StringUtils.isNotBlank(download.getForcedDirectory())
                ? resolveFilePath(new File(download.getForcedDirectory()))
                : resolveFilePath(MediaTypePluginRegistry.getStorageDirectoryForItem(record));
        // The partial file is written in the source's temporary directory.
        String tempDir = ((GallavioMediaSyncSource) sc.getSyncConfig()).getTempDir();

        return new DownloadTransfer(itemId, url, fileName,
                filePath, tempDir, table, sc,
                TransferComponentFactory.createDownloadInterrupt(download));
    }

    private String resolveFilePath(File file) {
        // Returns null for a null file or a directory that could not be created; otherwise returns
        // the path unchanged.
        return file != null && ensureDirectory(file) ? file.getPath() : null;
    }
}
