package com.gallavio.client.controller;

import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Knows the items of the device that are protected (backed up) or not, and is the config action
 * that shows the "this device" notification when gallery items are not protected.
 */
public class UnprotectedItemsNotifier extends ConfigAction {

    private static final String TAG_LOG = "UnprotectedItemsNotifier";

    public UnprotectedItemsNotifier(Controller controller) {
        super(controller, new Callback(() -> controller.getNotificationController().showThisDeviceNotification()));
    }

    @Override
    public boolean canExecute() {
        return configuration.isSideMenuAlert()
                && hasUnprotectedItems(controller.getContentStore().getSyncSourceById(2048));
    }

    public boolean hasUnprotectedItems(BaseSyncSource source) {
        return countUnprotectedItems(source) > 0;
    }

    /**
     * Local items of the source whose content is not uploaded.
     */
    public int countUnprotectedItems(BaseSyncSource source) {
        return countLocalItems(source, false);
    }

    /**
     * Local items of the source whose content is uploaded.
     */
    public int countProtectedItems(BaseSyncSource source) {
        return countLocalItems(source, true);
    }

    private int countLocalItems(BaseSyncSource source, boolean uploaded) {
        if (source == null) {
            return 0;
        }
        int count = 0;
        Table table = source.getTable();
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.query();
            while (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                if (MediaMetadataUtils.isLocalFile(item) && MediaMetadataUtils.isContentUploaded(item) == uploaded) {
                    count++;
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, () -> "Cannot count the items of source " + source.getId(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            try {
                table.close();
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    /**
     * Scans the device for the items of every active source that has a scanner.
     */
    public Completable scanSources() {
        return Observable.fromIterable(controller.getContentStore().getActiveSources())
                .filter(source -> source.getScanner() != null)
                .flatMapCompletable(this::scan);
    }

    public Completable mediaScan() {
        return scanSources();
    }

    private Completable scan(SourceContext source) {
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        return source.getScanner().scan(options);
    }
}
