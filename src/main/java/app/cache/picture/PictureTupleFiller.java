/*
 * Adds picture-specific columns on top of the base item mapping. When a synced item changes, it
 * copies camera maker, model, dimensions and orientation from the item's exif table. If the record
 * has an aspect-ratio column, it then derives the ratio from the first selected thumbnail, falling
 * back to the exif dimensions. On download it recomputes only the aspect ratio, from thumbnails
 * alone, using the inherited URL resolvers.
 */
package app.cache.picture;

import app.media.ItemContentValuesMapper;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.sapisync.photo.MediaItem2;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaStore2;
import com.gallavio.util.StringUtils;
import com.gallavio.util.ThumbnailUtils;

import java.util.Hashtable;

public class PictureTupleFiller extends ItemContentValuesMapper {

    public PictureTupleFiller(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        super(folderSourceStore, mediaStore2);
    }

    @Override
    public void onItemChanged(StorageRecord recordToFill, StorageRecord record, ExtendedSyncItem item) {
        super.onItemChanged(recordToFill, record, item);
        // These are declared outside the exif block so the aspect-ratio fallback below can read
        // them. They stay -1 when exif is missing or the values do not parse.
        long width = -1;
        long height = -1;
        MediaItem2 mediaItem = item.getPayload();
        Hashtable exif = mediaItem.getExif();
        if (exif != null) {
            AppLogger.debug("PictureTupleFiller", () -> "Found exif in picture metadata, saving to db");

            String model = (String) exif.get("Model");
            String maker = (String) exif.get("Make");
            String widthStr = (String) exif.get("Exif Image Width");
            String heightStr = (String) exif.get("Exif Image Length");
            String orientation = (String) exif.get("Orientation");

            // A missing maker or model is stored as an empty string, and apostrophes are removed,
            // so a value like "X'Y" becomes "XY".
            if (maker == null) { maker = ""; }
            else { maker = StringUtils.replaceAllOccurrences(maker, "'", ""); }
            if (model == null) { model = ""; }
            else { model = StringUtils.replaceAllOccurrences(model, "'", ""); }

            recordToFill.put(recordToFill.columnIndex("exif_device_model"), model);
            recordToFill.put(recordToFill.columnIndex("exif_device_maker"), maker);
            if (widthStr != null) {
                try {
                    width = Long.parseLong(widthStr);
                } catch(Exception ex) {
                    AppLogger.error("PictureTupleFiller",  () -> "Received invalid exif width " + widthStr);
                }
            }
            // Written even when parsing failed, so the column then holds -1.
            recordToFill.put(recordToFill.columnIndex("exif_width"), width);
            if (heightStr != null) {
                try {
                    height = Long.parseLong(heightStr);
                } catch(Exception ex) {
                    AppLogger.error("PictureTupleFiller", () -> "Received invalid exif height " + heightStr);
                }
            }
            recordToFill.put(recordToFill.columnIndex("exif_height"), height);
            // Orientation is stored as the raw exif string and may be null, unlike maker and
            // model.
            recordToFill.put(recordToFill.columnIndex("exif_orientation"), orientation);
        }
        if (recordToFill.hasColumn("thumbnail_aspect_ratio")) {
            Thumbnail[] availableThumbs = ThumbnailUtils.selectThumbnails(mediaItem.getThumbnails(), this.localUrlResolver, this.remoteUrlResolver);
            float ratio = 0f;
            // The length check runs first so an empty selection is never indexed; a null first
            // entry counts as no thumbnail.
            if (availableThumbs.length > 0 && availableThumbs[0] != null) {
                ratio = ScaleInfo.ratio(availableThumbs[0].getWidth(), availableThumbs[0].getHeight());
            } else if (width > 0 && height > 0) {
                // No usable thumbnail: fall back to the exif dimensions
                ratio = ScaleInfo.ratio((int)width, (int)height);
            }
            // With no thumbnail and no positive exif size, for example width 4000 but height -1,
            // the ratio 0 is what goes through toPercent.
            recordToFill.put(recordToFill.columnIndex("thumbnail_aspect_ratio"), ScaleInfo.toPercent(ratio));
        }
    }

    @Override
    public void onItemDownloaded(StorageRecord record, Item item) {
        super.onItemDownloaded(record, item);
        // This path reads no exif, so only a thumbnail decides the ratio; without one, 0 goes
        // through toPercent.
        if (record.hasColumn("thumbnail_aspect_ratio")) {
            Thumbnail[] availableThumbs = ThumbnailUtils.selectThumbnails(item.getThumbnails(), this.localUrlResolver, this.remoteUrlResolver);
            float ratio = 0f;
            if (availableThumbs.length > 0 && availableThumbs[0] != null) {
                ratio = ScaleInfo.ratio(availableThumbs[0].getWidth(), availableThumbs[0].getHeight());
            }
            record.put(record.columnIndex("thumbnail_aspect_ratio"), ScaleInfo.toPercent(ratio));
        }
    }
}
