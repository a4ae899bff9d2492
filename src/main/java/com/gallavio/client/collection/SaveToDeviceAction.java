/*
 * Saves chosen collection items to the device: saveToDevice goes through the bandwidth saver, then
 * shows a toast and starts a background thread. The thread claims items in DownloadMonitor,
 * downloads them one at a time through ItemDownloader, and reports progress and the final file
 * back to the monitor. The shared DownloadUtil carries the progress listener of whichever item is
 * currently downloading.
 */
package com.gallavio.client.collection;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MessageHelper;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.sapisync.source.util.DownloadUtil;
import com.gallavio.util.Progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the selected collection items to the device
 */
public class SaveToDeviceAction {

    private final DownloadMonitor downloadMonitor;

    private final DownloadUtil syncUtil;

    private final BandwidthSaverController bandwidthSaver;

    /**
     * Uses the app-wide download monitor and bandwidth saver with a new DownloadUtil.
     */
    public SaveToDeviceAction() {
        this(new DownloadUtil(),
             DownloadMonitor.getInstance(),
             Controller.getInstance().getBandwidthSaver());
    }

    /**
     * itemIds are indexes into source, since DownloadThread passes them to getItemKey and getItem.
     * The listener accepts any estimated size, and decide starts the download whatever the granted
     * flag is.
     */
    public void saveToDevice(final List<Integer> itemIds, 
                             final CollectionSource source, 
                             ScreenContext context) {
        bandwidthSaver.requestTransfer(context, new BandwidthSaverController.TransferDecisionListener() {

            public boolean accepts(long estimatedBytes) {
                return true;
            }

            public void decide(boolean granted) {
                startDownload(itemIds, source);
            }
        },true, false, false);
    }

    /**
     * The toast appears before any byte is fetched, so it does not reflect success or failure.
     */
    private void startDownload(List<Integer> itemIds, CollectionSource source) {
        // Immediately show a confirmation message
        showSavedToast();

        DownloadThread dt = new DownloadThread(itemIds, source, syncUtil, downloadMonitor);
        dt.start();

    }

    /**
     * Lets callers supply the downloader, the monitor and the bandwidth saver.
     */
    public SaveToDeviceAction(DownloadUtil util,
                              DownloadMonitor monitor,
                              BandwidthSaverController bandwidthSaver) {
        this.syncUtil = util;
        this.downloadMonitor = monitor;
        this.bandwidthSaver = bandwidthSaver;
    }

    private static class DownloadProgressListener implements
            DownloadUtil.ProgressListener {
        private final DownloadMonitor monitor;
        private final ItemKey item;

        long bytesDownloaded;

        long totalBytes;

        public DownloadProgressListener(DownloadMonitor monitor, ItemKey item) {
            this.monitor = monitor;
            this.item = item;
        }

        public void onStarted(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * totalBytes stays 0 until onStarted runs; after onStarted(1000), onProgress(250) reports
         * Progress(250, 1000).
         */
        public void onProgress(long bytes) {
            // Progress is reported against the total size given to onStarted.
            Progress p = new Progress(bytes, totalBytes);
            monitor.notifyProgress(item, p);
        }

        /**
         * Marks the item completed in the monitor; DownloadThread still calls markFinished for it
         * afterwards.
         */
        public void onCompleted(long bytes) {
            bytesDownloaded = bytes;
            monitor.markCompleted(item);
        }
    }

    /**
     * Downloads the given items of the collection one after the other
     */
    private static class DownloadThread extends Thread {
        final List<Integer> itemIndexes;
        final CollectionSource collection;
        final DownloadUtil syncUtil;
        final DownloadMonitor monitor;

        public DownloadThread(List<Integer> indexes, CollectionSource collection,
                DownloadUtil util, DownloadMonitor monitor) {
            this.itemIndexes = indexes;
            this.collection = collection;
            this.syncUtil = util;
            this.monitor = monitor;
        }

        /**
         * Works in two passes: every eligible item is marked started before the first download
         * begins, so a second save of the same items skips them while this thread is still
         * working. Items already active or completed are dropped.
         */
        @Override
        public void run() {
            // Filter out items that are already completed or are downloading
            List<Integer> workItems = new ArrayList<Integer>();
            for (Integer index : itemIndexes) {
                ItemKey itemKey = collection.getItemKey(index);
                if (!monitor.isActive(itemKey) && !monitor.isCompleted(itemKey)) {
                    monitor.markStarted(itemKey);
                    workItems.add(index);
                }
            }

            ItemDownloader downloader = new ItemDownloader(syncUtil);
            for (Integer index : workItems) {
                ItemKey itemKey = collection.getItemKey(index);
                // ItemDownloader writes through this same DownloadUtil, so the listener set here
                // receives this item's progress; it is replaced for each item.
                syncUtil.setProgressListener(new DownloadProgressListener(monitor,itemKey));
                File targetFile = null;
                try {
                    CollectionItem item = collection.getItem(index);
                    if (item != null) {
                        targetFile = downloader.download(item);
                    }
                } catch (RuntimeException e) {
                    // targetFile stays null, so the item is finished as failed and the next one runs.
                    targetFile = null;
                } finally {
                    // Runs for every claimed item, with null when getItem returned no item, the
                    // download failed or a RuntimeException was thrown.
                    monitor.markFinished(itemKey, targetFile);
                }
            }
        }
    }

    private void showSavedToast() {
        MessageHelper.showKeyedMessage("save_to_device_toast");
    }
}
