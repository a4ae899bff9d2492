/*
 * Adds video-specific data after the base item mapping. It stores the duration from the item's
 * metadata, records the item's transcoding status through TranscodingRelation, and, when the
 * record has the column, sets an aspect ratio from the first selected thumbnail. Unlike the
 * picture mapper, there is no fallback size, so without a usable thumbnail the ratio stays 0.
 */
package app.cache.video;

import app.media.ItemContentValuesMapper;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.media.TranscodingRelation;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.ThumbnailUtils;

import java.util.Hashtable;

public class VideoTupleFiller extends ItemContentValuesMapper {

    public VideoTupleFiller(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        super(folderSourceStore, mediaStore2);
    }

    @Override
    public void onItemChanged(StorageRecord recordToFill, StorageRecord record, ExtendedSyncItem item) {
        super.onItemChanged(recordToFill, record, item);
        MediaItem2 mediaItem = item.getPayload();
        Hashtable metadata = mediaItem.getMetadata();
        // A duration that is missing or fails to parse is stored as -1. Because a Hashtable holds
        // no null values, a present key always yields a non-null value to parse.
        long duration = -1L;
        if (metadata != null && metadata.containsKey("duration")) {
            String durationStr = (String) metadata.get("duration");
            try {
                duration = Long.parseLong(durationStr);
            } catch (Exception e) {
                AppLogger.error("VideoTupleFiller", "Invalid duration " + durationStr, e);
            }
        }
        recordToFill.put(recordToFill.columnIndex("duration"), duration);
        // Saved on every change, keyed by the media item's id, independent of the thumbnail column
        // check below.
        new TranscodingRelation().saveStatus(mediaItem.getId(), mediaItem.getTranscodingStatus());
        if (recordToFill.hasColumn("thumbnail_aspect_ratio")) {
            Thumbnail[] availableThumbs = ThumbnailUtils.selectThumbnails(mediaItem.getThumbnails(), this.localUrlResolver, this.remoteUrlResolver);
            float ratio = 0f;
            if (availableThumbs.length > 0 && availableThumbs[0] != null) {
                ratio = ScaleInfo.ratio(availableThumbs[0].getWidth(), availableThumbs[0].getHeight());
            }
            recordToFill.put(recordToFill.columnIndex("thumbnail_aspect_ratio"), ScaleInfo.toPercent(ratio));
        }
    }
}
