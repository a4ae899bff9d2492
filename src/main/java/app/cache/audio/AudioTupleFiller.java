/*
 * Extends the base item mapping with audio tags. After the inherited fields are written, it copies
 * title, track number, album, artist, genre and codec from the item's metadata table into the
 * matching track columns, and stores the duration as a number.
 */
package app.cache.audio;

import app.media.ItemContentValuesMapper;
import com.gallavio.client.source.ExtendedSyncItem;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.MediaStore2;

import java.util.Hashtable;

public class AudioTupleFiller extends ItemContentValuesMapper {

    public AudioTupleFiller(FolderSourceStore folderSourceStore, MediaStore2 mediaStore2) {
        super(folderSourceStore, mediaStore2);
    }

    @Override
    public void onItemChanged(StorageRecord recordToFill, StorageRecord record, ExtendedSyncItem item) {
        super.onItemChanged(recordToFill, record, item);
        Hashtable metadata = item.getPayload().getMetadata();
        // Without a metadata table, none of the track columns are touched.
        if (metadata != null) {
            String title = (String) metadata.get("title");
            String trackNumber = (String) metadata.get("track_number");
            String durationStr = (String) metadata.get("duration");
            String album = (String) metadata.get("album");
            String artist = (String) metadata.get("artist");
            String genre = (String) metadata.get("genre");
            String codec = (String) metadata.get("codecname");
            // Stays -1 when the duration is absent or not a whole number; Long.parseLong throws on
            // null or on text such as "3:45", the error is logged, and -1 is stored.
            long duration = -1L;
            try {
                duration = Long.parseLong(durationStr);
            } catch (Exception e) {
                AppLogger.error("AudioTupleFiller", () -> "Invalid duration " + durationStr, e);
            }
            recordToFill.put(recordToFill.columnIndex("trackTitle"), title);
            // The track number is kept as the raw string, unlike the duration.
            recordToFill.put(recordToFill.columnIndex("trackNumber"), trackNumber);
            recordToFill.put(recordToFill.columnIndex("trackDuration"), duration);
            recordToFill.put(recordToFill.columnIndex("trackAlbum"), album);
            recordToFill.put(recordToFill.columnIndex("trackArtist"), artist);
            recordToFill.put(recordToFill.columnIndex("trackGenre"), genre);
            recordToFill.put(recordToFill.columnIndex("trackCodec"), codec);
        }
    }
}
