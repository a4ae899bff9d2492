package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackUrl;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;

/**
 * Class to download items from remote url
 */
public class RemoteUrlItemRecord extends ItemDownloader {

	/**
	 * Downloads straight from the item's remote URL rather than through a server preview.
	 */
	public RemoteUrlItemRecord(StorageRecord item, Table table,
	                           String oldStatusField, String tempField,
	                           ItemMetadataRefresher socialActivityRefresher) {
		super(item, table, oldStatusField, tempField, socialActivityRefresher);
	}

	@Override
	protected String getTargetFileName() {
		// The target file is the item name and the temp file the part-file name taken from the
		// base downloader.
		return getItemName();
	}

	@Override
	protected String getTempFileName() {
		return getPartFileName();
	}

	@Override
	protected String getDownloadUrl() {
		PlaybackUrl playbackUrl = itemMetadataRefresher != null ? itemMetadataRefresher.getItemController(item) : null;
		// A temporary playback URL takes precedence; otherwise the stored remote URL column is
		// used.
		if (playbackUrl != null && playbackUrl.isTemporary()) {
			return playbackUrl.getUrl();
		}
		return item.getString(item.getFieldIndex("item_remote_url"));
	}

	@Override
	protected void onDownloaded(String file) {
		// No additional operation to do once downloaded
	}
}
