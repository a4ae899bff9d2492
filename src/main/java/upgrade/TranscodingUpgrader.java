/*
 * Runs a transcoding upgrade guarded by a configuration flag. runIfNeeded checks the flag, calls
 * upgrade and then clears the flag; upgrade collects the guids of uploadable local video records
 * from the gallery metadata table and hands them to a status fetcher that queries the server on a
 * new thread. The flag is cleared once that thread has started, so the upgrade is not repeated
 * even if the fetch later fails.
 */
package upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.TranscodingStatusFetcher;
import com.gallavio.client.source.media.GalleryMetadata;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.SapiClient;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;

import java.util.Vector;

public class TranscodingUpgrader {


    private void startVideoStatusFetch() {

        // Video ids are read synchronously on the calling thread and only the server fetch runs in
        // the background; if reading fails, getVideoIds returns null and that null is what the
        // fetcher receives.
        final TranscodingStatusFetcher statusFetcher = new TranscodingStatusFetcher(getVideoIds(), new SapiClient(getConfiguration()));
        new Thread(
                () -> {
                    try {
                        statusFetcher.fetchStatuses(
                                Controller.getInstance().getContentStore().getSource(2048),
                                PlatformLocator.getResources()
                        );
                    } catch (SapiException e) {
                        // A SapiException is logged and ends the thread; other exceptions are not
                        // caught here.
                        AppLogger.error("TranscodingUpgrader", "Failed to fetch video status", e);
                    }
                }
        ).start();
    }

    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }


    private Vector<String> getVideoIds() {
        GalleryMetadata galleryMetadata = new GalleryMetadata();
        Table table = galleryMetadata.getTable();
        Vector<String> videos = new Vector<>();
        // Starts as null so the finally block can tell whether a cursor was ever obtained.
        RecordCursor cursor = null;

        try {
            table.open();
            cursor = table.getCursor();

            while (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                // Only records that pass the uploadable-local check and whose media_type is
                // exactly video add their guid; a null media_type throws inside the try and makes
                // the whole method return null.
                if (MediaMetadataUtils.isUploadableLocal(record)) {
                    if (record.getString(record.getColumnIndex("media_type")).equals("video")) {
                        videos.add(
                                record.getString(record.getColumnIndex("guid"))
                        );
                    }
                }
            }

        } catch (Exception ex) {
            AppLogger.error("TranscodingUpgrader", "Failed to get video ids", ex);
            // Any failure while reading discards the partial list.
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                }
            }
            // Close failures are ignored, so a failing cursor close never stops the table from
            // being closed.
            try {
                table.close();
            } catch (Exception ex) {
            }
        }

        return videos;
    }

    protected void upgrade() {
        startVideoStatusFetch();
    }


    public boolean runIfNeeded() {

        if (getConfiguration().isTranscodingUpgradePending()) {

            AppLogger.info("TranscodingUpgrader", () -> "Performing Transcoding upgrade");

            upgrade();

            AppLogger.info("TranscodingUpgrader", () -> "Transcoding upgrade completed");
            getConfiguration().setTranscodingUpgradePending(false);

            // True tells the caller that the upgrade was started during this call.
            return true;
        }

        return false;
    }


}
