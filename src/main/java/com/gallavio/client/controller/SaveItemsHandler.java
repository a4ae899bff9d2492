/*
 * Downloads selected items of one source to the device. saveItems asks for confirmation on large
 * selections, then a background DownloadThread finds items with no local file. It consults the
 * bandwidth saver with the largest such size and records those items as the pending save.
 * Depending on the wifi-only flag, it either opens the save-to screen, which returns a folder
 * through onFileAction, or starts the download at once. startDownload queues one pending-download
 * record per item and watches transfer events until every item of the source has ended.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import app.messages.MessageResolver;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.FileActionListener;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.functional.OptionalValue;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.pending.PendingDownloadFactory;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SaveItemsHandler implements FileActionListener {

    /**
     * Snapshot of one save request, kept from the bandwidth decision until the download actually
     * starts.
     */
    private static class PendingDownload {

        public final Vector<Long> items;
        public final SourceContext source;
        /**
         * successAction holds the caller's onStart and failureAction holds its onEnd, in the order
         * applyPolicy passes them.
         */
        public final OptionalValue<Runnable> successAction;
        public final OptionalValue<Runnable> failureAction;

        public PendingDownload(Vector<Long> items, SourceContext source, Runnable successAction, Runnable failureAction) {
            this.items = items;
            this.source = source;
            this.successAction = OptionalValue.of(successAction);
            this.failureAction = OptionalValue.of(failureAction);
        }
    }

    private final SourceContext source;

    private final Controller controller;
    private final Table table;
    private final MessageResolver strings;
    private final ScreenNavigator toaster;
    /**
     * Written by the download thread and read by startDownload and removeCompletedItem; each new
     * save replaces it.
     */
    private PendingDownload pendingSave;

    public SaveItemsHandler(SourceContext source, Controller controller) {
        this.source = source;
        this.table = source.getTable();
        this.strings = controller.getCoreServices();
        this.toaster = controller.getUiState();
        this.controller = controller;
    }

    public void saveItems(Vector<Long> items, boolean wifiOnly, ScreenContext ui, Runnable onStart, Runnable onEnd, boolean forceBwsNoPrompt, boolean forceBwsPrompt) {
        AppLogger.trace("SaveItemsHandler", () -> "saveItems");

        Runnable startThread = () -> {
            Thread t = new DownloadThread(items, wifiOnly, ui, onStart, onEnd, forceBwsNoPrompt, forceBwsPrompt);
            t.start();
        };

        // Ten or more items need a confirm dialog first, and the thread starts only from its
        // accept action. For example, 9 items start immediately and 10 prompt.
        if (items.size() >= 10) {
            String title = strings.getMessageForCount("download_confirmation_message", source.getName(), items.size());
            String yes = strings.lookup("dialog_ok");
            String no = strings.lookup("dialog_cancel");
            toaster.showConfirmDialog(ui,
                    title,
                    startThread,
                    yes,
                    null,
                    no,
                    0);
        } else {
            startThread.run();
        }
    }

    public void saveItemsQuick(Vector<Long> items, boolean wifiOnly, ScreenContext ui, boolean forceBwsNoPrompt) {
        // Convenience form with no start or end callbacks and no forced prompt.
        saveItems(items, wifiOnly, ui, null, null, forceBwsNoPrompt, false );
    }

    /**
     * Runs off the caller's thread because it looks up every item and checks the file system for
     * each one.
     */
    private class DownloadThread extends Thread {

        /**
         * Set from the progress dialog's cancel callback on another thread, so it is volatile; it
         * is checked once, after the scan.
         */
        private volatile boolean cancelled = false;
        private final Vector<Long> items;
        private final boolean wifiOnly;
        private final ScreenContext ui;
        private final Runnable onStart;
        private final Runnable onEnd;
        private final boolean forceBwsNoPrompt;
        private final boolean forceBwsPrompt;

        public DownloadThread(Vector<Long> items, boolean wifiOnly, ScreenContext ui, Runnable onStart, Runnable onEnd, boolean forceBwsNoPrompt, boolean forceBwsPrompt) {
            this.items = items;
            this.wifiOnly = wifiOnly;
            this.ui = ui;
            this.onStart = onStart;
            this.onEnd = onEnd;
            this.forceBwsNoPrompt = forceBwsNoPrompt;
            this.forceBwsPrompt = forceBwsPrompt;
        }

        @Override
        public void run() {
            Vector<Long> notDownloaded = new Vector<>();
            int wpDialogHandle = -1;
            // The progress dialog appears only above 100 items, and -1 marks that none is shown.
            if (items.size() > 100) {
                String message = strings.lookup("message_please_wait");
                wpDialogHandle = toaster.showProgressDialog(ui, message, () -> cancelled = true);
            }
            long threshold = 0;
            for (Long itemId : items) {
                StorageRecord record = MediaMetadataUtils.findItem(itemId, table);
                // Ids with no record are skipped: they are neither downloaded nor counted toward
                // the threshold.
                if (record == null) {
                    continue;
                }
                String itemPath = record.getString(table.getColumnIndex("item_path"));
                // Only items whose path does not exist locally are downloaded, and threshold ends
                // as the largest of their sizes.
                if (!controller.getPlatformHelper().exists(itemPath)) {
                    notDownloaded.add(itemId);
                    long size = getItemSize(record);
                    if (size > threshold) {
                        threshold = size;
                    }
                }
            }
            // When cancelled, the thread returns before dismissing the dialog or asking the
            // bandwidth saver.
            if (cancelled) {
                return;
            }
            if (wpDialogHandle >= 0) {
                toaster.dismissProgressDialog(ui, wpDialogHandle);
            }

            // If every file already exists, a toast says so and no bandwidth request is made.
            if (notDownloaded.isEmpty()) {
                AppLogger.info("SaveItemsHandler", () -> "All items have been already downloaded");
                String infoMessage = strings.lookup("option_download_selected_with_no_could_item");
                toaster.showToast(ui, infoMessage);
                return;
            }
            long maximumItemSize = threshold;
            BandwidthSaverController.TransferPolicyListener transferListener = new BandwidthSaverController.TransferPolicyListener() {
                @Override
                public void applyPolicy(boolean isBandwidthSaverOn, boolean isBwsPromptInvisible) {
                    // The pending save is recorded before either branch, so startDownload finds it
                    // whether it is called directly here or later through onFileAction.
                    pendingSave = new PendingDownload(notDownloaded, source, onStart, onEnd);

                    // Without wifi-only the user picks a folder on the save-to screen; with it,
                    // the download starts at once with a null folder.
                    if (!wifiOnly) {
                        showSaveScreen(ui, isBandwidthSaverOn);
                    } else {
                        startDownload(null, ui, isBandwidthSaverOn, isBwsPromptInvisible);
                    }
                }

                @Override
                public void decide(boolean isBandwidthSaverOn) {
                    applyPolicy(isBandwidthSaverOn, false);
                }

                @Override
                public boolean accepts(long limit) {
                    // Returns true when the largest missing item is bigger than the limit.
                    return maximumItemSize > limit;
                }
            };

            // forceBwsNoPrompt skips the bandwidth saver request and applies the policy with the
            // saver on, passing forceBwsPrompt as the prompt-invisible flag.
            if (forceBwsNoPrompt) {
                transferListener.applyPolicy(true, forceBwsPrompt);
            } else {
                controller.getBandwidthSaver().requestTransfer(ui, transferListener, true, false, false);
            }
        }
    }

    private long getItemSize(StorageRecord record) {
        // Items flagged by isFacebookItem report Long.MAX_VALUE, so they exceed any bandwidth
        // limit.
        if (MediaMetadataUtils.isFacebookItem(record)) {

            return Long.MAX_VALUE;
        }
        int sizeIndex = record.getColumnIndex("size");
        return record.getLong(sizeIndex);
    }

    private void showSaveScreen(ScreenContext ui, boolean forceBwsPrompt) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("REFRESHABLE_PLUGIN_ID_PARAM", source.getId());
        // The bandwidth flag reaches the save-to screen as a screen parameter.
        parameters.put("PARAM_BWS_FORCED", forceBwsPrompt);
        toaster.showScreen(Controller.ScreenID.SAVE_TO_SCREEN_ID, ui, parameters);
    }

    @Override
    public void onFileAction(File file, ScreenContext ui, boolean isBandwidthSaverOn) {
        // A null file means no folder was chosen, so nothing is downloaded and pendingSave is left
        // as it is.
        if (file != null) {
            startDownload(file.getPath(), ui, isBandwidthSaverOn, false);
        }
    }

    private void startDownload(String localFolder, ScreenContext ui, boolean isBandwidthSaverOn, boolean isBwsPromptInvisible) {
        // Without a recorded pending save there is nothing to download, so only an error is
        // logged.
        if (pendingSave == null) {
            AppLogger.error("SaveItemsHandler", () -> "No information to trigger download");
            return;
        }
        showSaveToast(ui);
        // Captured locally so the completion subscriber runs this save's end action even if
        // pendingSave is replaced later.
        final PendingDownload save = pendingSave;

        pendingSave.successAction.ifPresent(Runnable::run);
        List<Long> remaining = new ArrayList<>(pendingSave.items);
        // scan starts from a copy of the ids and drops one per matching END event, and the first
        // empty list runs the end action once. For example, ids [4, 7]: an END for 4 leaves [7],
        // and an END for 7 leaves [] and triggers it.
        DownloadMonitor.getInstance().getTransferEvents()
                .scan(remaining, this::removeCompletedItem)
                .filter(List::isEmpty)
                .firstElement()
                .subscribe(l -> {
                    save.failureAction.ifPresent(Runnable::run);
                }, DisposableUtils.LOG_ERROR);

        List<com.gallavio.transfer.pending.PendingDownload> requestedDownloads = new ArrayList<>();
        for (Long id : pendingSave.items) {
            com.gallavio.transfer.pending.PendingDownload requestedDownload = PendingDownloadFactory
                    .createForcedFlagged(
                            MediaMetadataUtils.findItem(id, source.getTable()),
                            source.getId(),
                            isBandwidthSaverOn,
                            localFolder,
                            isBwsPromptInvisible);
            requestedDownloads.add(requestedDownload);
        }
        // When there is no download manager, the records are built but not queued.
        final PendingDownloadRepository downloadRepository = controller.getDownloadManager();
        if (downloadRepository != null) {
           downloadRepository.insertAll(requestedDownloads);
        }
    }

    private List<Long> removeCompletedItem(List<Long> items, TransferEvent<ItemInfo> e) {
        // Only END events shrink the list; events of any other type return it unchanged.
        boolean isEnd = e.getEventType().equals(TransferEvent.Type.END);
        boolean isSameSource = e.getItemInfo().refreshablePlugin.equals(pendingSave.source);
        if (isEnd && isSameSource) {
            items.remove(e.getItemInfo().itemId);
        }
        return items;
    }

    private void showSaveToast(ScreenContext ui) {
        // A null screen context suppresses the toast, but the download still proceeds.
        if (ui != null) {
            String info = strings.lookup("save_to_device_toast");
            toaster.showToast(ui, info);
        }
    }

}
