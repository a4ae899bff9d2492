package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.engine.PreviewDownloader;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;

import app.media.MediaTypePlugin;
import app.media.MediaTypePluginRegistry;
import app.db.SourceContext;

import java.io.File;

/**
 * Pager adapter that builds one SourceHolderFragment per cursor row, and gives each one a preview
 * resource that is either a local file or a thumbnail with a download fallback.
 */
public class RefreshableMediaPagerAdapter extends CursorPagerAdapter{

    private SourceContext plugin;
    private PreviewerOption previewerOption;

    public RefreshableMediaPagerAdapter(Context context, FragmentManager fragmentManager, Cursor items, SourceContext plugin,PreviewerOption previewerOption) {
        super(context, fragmentManager,items);
        this.plugin = plugin;
        this.previewerOption = previewerOption;
    }

    @Override
    public SourceHolderFragment createFragment(Context context,Cursor items) {
        StorageRecord item = getIdColumnIndex(items);
        // Column 0 is read as the item id, so the cursor query must put the id first.
        long itemId = items.getLong(0);
        String mediaType = items.getString(items.getColumnIndex("media_type"));
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(mediaType);
        Bundle args = new Bundle();
        int position = items.getPosition();
        args.putInt("setResourceNumber", position);
        args.putInt("refreshable_plugin_id", this.plugin.getId());
        args.putLong("item_id", itemId);
        args.putString("item_media_type", mediaType);
        // The zoomable flag follows the media type plugin's availability, not the refreshable
        // source.
        args.putBoolean("setZoomable", plugin.isAvailable());
        args.putSerializable("PreviewerOption",previewerOption);
        // The fragment comes from the media type plugin's payload for this record. A null record
        // from the lookup is passed straight through to it.
        SourceHolderFragment fragment = (SourceHolderFragment) plugin.getPayload(item);
        // The preview is loaded before the arguments are attached. Both act on the same fragment
        // instance, so the order only matters if setResource reads the arguments.
        loadPreviewImage(fragment, item, this.plugin.createSyncHandler(item), plugin.supportsPreview());
        fragment.setArguments(args);
        return fragment;
    }

    public SourceHolderFragment getFragmentAt(int position) {
        return (SourceHolderFragment) getOrCreateFragment(position);
    }

    /**
     * Paths without an extension count as supported. Only "heic", in any case, is rejected.
     */
    private boolean isSupportedImageFormat(String url) {
        String ext = StringUtils.getFileExtension(url);
        if(StringUtils.isNotBlank(ext)) {
            return !"heic".equalsIgnoreCase(ext);
        }
        return true;
    }

    /**
     * Looks up the record for the id in column 0, moving the cursor while it fails. It scans
     * forward to the end, wraps to the first row, then scans up to the start position. The id is
     * re-read from column 0 after each move, so every retry uses that row's id. Returns null if all
     * attempts fail, and the cursor is then left at or past the start position.
     */
    private StorageRecord getIdColumnIndex(Cursor items){
        int pos = items.getPosition();
        Long itemId = items.getLong(0);

        // try to find item exactly
        StorageRecord item = MediaMetadataUtils.findItem(itemId, plugin.getTable());
        // if item has not being found, move forward and try again
        while (item == null && items.moveToNext()) {
            AppLogger.debug("MediaItemStatePagerAdapter", () -> "item null, looking for another one at position " + items.getPosition());
            item = MediaMetadataUtils.findItem(items.getLong(0), plugin.getTable());
        }
        // if item still didn't get found, return to the beginning
        if (item == null) {
            items.moveToFirst();
            AppLogger.debug("MediaItemStatePagerAdapter", () -> "item null, restarting from the beginning");
            // try to find a similar item again
            item = MediaMetadataUtils.findItem(items.getLong(0), plugin.getTable());
        }
        // if item has still not being found, try to find it going back to the initial position
        while (item == null && items.getPosition() < pos) {
            items.moveToNext();
            item = MediaMetadataUtils.findItem(items.getLong(0), plugin.getTable());
        }
        AppLogger.debug("MediaItemStatePagerAdapter", () -> "returingin item at pos " + items.getPosition());
        return item;
    }

    /**
     * Picks a preview source in this order: a supported local file, then the preview path if the
     * file exists, then the thumbnail path with a download supplier. The supplier is set only in
     * the last case.
     */
    protected void loadPreviewImage(SourceHolderFragment fragment, StorageRecord item, PreviewDownloader downloader, boolean supportsPreview) {
        String thumbnailPath;
        VersionInfo.VersionSupplier downloadSupplier = null;
        // Prefer the local file, if it is available and in a supported format
        String localItemPath = null;
        if (supportsPreview && MediaMetadataUtils.isLocalFile(item)) {
            String itemPath = MediaMetadataUtils.getItemPath(item);
            if (isSupportedImageFormat(itemPath)) {
                localItemPath = itemPath;
            }
        }
        thumbnailPath = localItemPath;

        // Without a local file, fall back to the preview path
        if (StringUtils.isBlank(thumbnailPath)) {
            thumbnailPath = MediaMetadataUtils.getPreviewPath(item);
        }
        // A preview path that is recorded but missing on disk also falls back to the thumbnail and
        // the download.
        if (StringUtils.isBlank(thumbnailPath) || !fileExists(thumbnailPath)) {
            thumbnailPath = MediaMetadataUtils.getThumbnailPath(item);
            downloadSupplier = new VersionInfo.VersionSupplier() {
                @Override
                public Object get() {
                    return downloader.download();
                }
            };
        }

        VersionInfo fakeInfo = new VersionInfo(thumbnailPath);
        // A null supplier means no download is attempted.
        fakeInfo.matches(downloadSupplier); // drives the download behaviour for items that are not available locally
        fragment.setResource(fakeInfo);
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }
}
