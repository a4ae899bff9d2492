/*
 * Groups media transfers into batches registered through addBatch, and marks each batch entry
 * completed, failed or canceled as transfer state-change notifications arrive. When a batch has no
 * pending entries left, it is dropped from the list and a toast or alert summarises its outcome. A
 * single lazily created instance registers itself with NotificationCenter when it is built, so
 * notifications reach handleNotification, which hands each Transfer to handleStateChange. Apart
 * from the batch list, the instance keeps the title and media type of the latest completed
 * transfer and the title of the latest failed one; these are shared across all batches. addBatch
 * has to run before the batch's transfers report a state, because states for keys that no batch
 * holds are ignored.
 */
package com.altarel.IMP.ui.action;

import android.content.res.Resources;

import bd.com.robi.mydrive.R;
import app.curation.LocalDevice;
import app.curation.TransferManager;
import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.InterruptionToaster;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.NetworkUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * responsible for toasting progress of downloads and uploads
 */
public class TransferProgressNotifier implements NotificationObserver {

    /**
     * Set by getInstance and cleared by destroy; a new instance after destroy registers itself
     * with NotificationCenter again.
     */
    private static TransferProgressNotifier instance;

    /**
     * Each batch maps entry keys from entryKey to "pending", "completed", "failed" or "canceled",
     * plus one "transferType" entry. A batch leaves this list when no entry is pending; a batch
     * whose upload or send is retried is added back.
     */
    private List<HashMap<String, String>> pendingBatches = new ArrayList<HashMap<String, String>>();

    /**
     * Holds the title of whichever transfer completed last, in any batch; it is read only when a
     * finishing batch has exactly one success and no failure.
     */
    private String completedTitle;

    /**
     * Media type of the same last completed transfer; its bits decide whether a single finished
     * download is silent.
     */
    private int completedMediaFlags;

    /**
     * Title of the last failed transfer in any batch, used as the name in single-failure messages.
     */
    private String failedTitle;

    /**
     * Subscribes as the instance is built, so every path that creates the instance also starts
     * listening.
     */
    private TransferProgressNotifier() {
        NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
    }

    /**
     * Calls destroy if an instance exists and ignores any exception it throws; doing nothing when
     * no instance exists.
     */
    public static void releaseInstance() {

        if (instance != null) {
            try {
                instance.destroy();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds the instance on first call and returns the same one until destroy clears it; there is
     * no locking around the check.
     */
    public static TransferProgressNotifier getInstance()
    {
        if (instance == null) {
            instance = new TransferProgressNotifier();
        }

        return instance;
    }

    @Override
    public void handleNotification(String notificationName, Object parameter, Object source) {

        // Only this name is handled; the Transfer comes from the source argument and the parameter
        // is ignored. A source that is not a Transfer makes the cast throw.
        if (notificationName.equals("transfer.state.change")) {
            handleStateChange((Transfer) source);
        }
    }

    public void destroy() throws IOException {
        instance = null;
    }

    /**
     * Joins the entity's persistent ID and the device ID with an underscore, e.g. ID "A1" and
     * device "D2" give "A1_D2", so one item sent to two devices gets two keys.
     */
    private static String entryKey(MediaEntity entity, String deviceID) {
        return entity.getGlobalPersistentID() + "_" + deviceID;
    }

    /**
     * Starts every entity at "pending"; entities with the same ID for this device collapse into
     * one entry. An empty set gives a batch holding only "transferType", which no state change can
     * finish.
     */
    private HashMap<String, String> createBatch(Set<MediaEntity> entities, String deviceID) {

        HashMap<String, String> batch = new HashMap<String, String>();

        for (MediaEntity entity : entities) {
            batch.put(entryKey(entity, deviceID), "pending");
        }

        // The type is "download" only for a LocalDevice or AppSandboxDevice target; any other
        // device, or a null lookup result (instanceof on null is false), stores a null type.
        Device device = DeviceManager.getInstance().getDeviceById(deviceID);
        batch.put("transferType", device instanceof LocalDevice || device instanceof AppSandboxDevice ? "download" : null);
        return batch;
    }

    /**
     * Exposes the same key the batches use, so callers can match a Transfer to its batch entry.
     */
    public static String transferKey(Transfer transfer)
    {
        return entryKey(transfer.getSourceItem(), transfer.getTargetDeviceId());
    }

    /**
     * Appends the new batch; an entity already pending in another batch keeps both entries, and
     * both are updated later.
     */
    public void addBatch(Set<MediaEntity> entities, String deviceID) {
        HashMap<String, String> batch = createBatch(entities, deviceID);
        pendingBatches.add(batch);
    }

    /**
     * Looks up each "failed" entry's Transfer through TransferManager by its key; keys it cannot
     * find are skipped, so the list can be shorter than the failure count or empty.
     */
    private List<Transfer> failedTransfers(HashMap<String, String> batch) {

        ArrayList<Transfer> failedTransfers = new ArrayList<Transfer>();
        for (String key : batch.keySet()) {
            if ("failed".equals(batch.get(key))) {
                Transfer transfer = TransferManager.getInstance().findByKey(key);
                if (transfer != null)
                {
                    failedTransfers.add(transfer);
                }
            }
        }

        return failedTransfers;
    }

    /**
     * Maps the transfer's state to a status string, writes it into the batch that holds the
     * transfer's key, and when that batch has nothing pending, removes it and reports the counts
     * of completed, failed and canceled entries.
     */
    private void handleStateChange(Transfer transfer) {

        String key = entryKey(transfer.getSourceItem(), transfer.getTargetDeviceId());
        int state = transfer.getState();
        String transferState = null;

        // State 4 is recorded as "completed", 6 as "failed" and 5 as "canceled", each also caching
        // titles as needed; any other state returns below with no change.
        if (state == 4) {
            transferState = "completed";
            MediaItem mediaItem = transfer.getSourceItem();
            completedTitle = mediaItem.getAugmentedTitle();
            completedMediaFlags = mediaItem.getMediaType();
        } else if (transfer.getState() == 6) {
            transferState = "failed";
            MediaItem mediaItem = transfer.getSourceItem();
            failedTitle = mediaItem.getAugmentedTitle();
        }
        else if (transfer.getState() == 5) {
            transferState = "canceled";
        }

        if (null == transferState)
            return;

        HashMap<String, String> batchMatch = null;

        // There is no break, so every batch holding the key is updated, and batchMatch ends as the
        // last such batch in list order.
        for (HashMap<String, String> batch : pendingBatches) {
            if (null != batch.get(key)) {
                batch.put(key, transferState);
                batchMatch = batch;
            }
        }

        if (batchMatch != null) {
            int metaDataCount = batchMatch.containsKey("collectionName") ? 3 : 1;
            int transferCount = (batchMatch.size() - metaDataCount);
            int pendingCount = 0;

            // Counts entries still pending; e.g. states completed, pending, failed give 1, so
            // nothing is reported until the last one reports.
            for (String batchKey : batchMatch.keySet()) {
                if ("pending".equals(batchMatch.get(batchKey))) {
                    pendingCount++;
                }
            }

            if (0 == pendingCount) {
                // Removal happens before any dialog, so a retry that re-adds the batch does not
                // leave two copies in the list.
                pendingBatches.remove(batchMatch);
                int failedCount = 0;
                int successCount = 0;
                int canceledCount = 0;
                String message = null;

                // Tallies final states; the "transferType" entry matches none of them. E.g. two
                // completed and one failed give successCount 2 and failedCount 1.
                for (String batchKey : batchMatch.keySet()) {
                    String status = batchMatch.get(batchKey);
                    if ("failed".equals(status)) {
                        failedCount++;
                    }

                    if ("completed".equals(status)) {
                        successCount++;
                    }

                    if ("canceled".equals(status)) {
                        canceledCount++;
                    }
                }

                Resources res = AppSession.getInstance().getResources();

                String name = null;
                int mediaFlags = 0;
                // The title and flags come from the most recent completed transfer of any batch,
                // because those fields are shared. They are used only when the batch has exactly
                // one success with no failures; otherwise the name stays null and the flags stay 0.
                if (successCount == 1 && failedCount == 0) {
                    name = completedTitle;
                    mediaFlags = completedMediaFlags;
                }

                // mediaFlags is nonzero only for the one-success, no-failure case, so a download
                // batch ends here silently only when that single item's type has a bit set in the
                // low byte.
                if (batchMatch.get("transferType") == "download") {
                    // if download of image, then no message is needed
                    if ((mediaFlags & 0xFF) != 0) {
                        return;
                    }
                }

                // Collection batches report and return here, skipping the failure and success
                // branches below; the toast is skipped if another one is showing.
                if (batchMatch.get("transferType") == "collectionDownload") {

                    // With no failure and no cancellation, the message names the collection stored
                    // under "collectionName".
                    if (failedCount == 0 && canceledCount == 0) {
                        String collectionName = (String) batchMatch.get("collectionName");
                        message = String.format(res.getString(R.string.transfermanager_albumdownloaded), collectionName);
                    }
                    else if (successCount > 0) {
                        // One success gets a fixed single-item text; more successes put the count
                        // into the plural text. With no success, message stays null.
                        if (successCount == 1) {
                            if ((mediaFlags & 0xFF00) != 0) {
                                String resourceString = res.getString(R.string.transfermanager_one_video);
                            }
                            else {
                                String resourceString = res.getString(R.string.transfermanager_one_photo);
                            }

                            message = res.getString(R.string.transfermanager_videodownloaded);
                        }
                        else {
                            message = String.format(res.getString(R.string.transfermanager_videosdownloaded), successCount);
                        }
                    }

                    if (!InterruptionToaster.getInstance().isShowing()) {
                        InterruptionToaster.getInstance().showToast(message);
                    }

                    return;
                }


                // Any failure wins over successes: a batch with both shows only the error, and
                // successes are not reported.
                if (failedCount > 0) {
                    if (batchMatch.get("transferType") == "download") {

                        // One failure names the item by failedTitle; several put the count in,
                        // e.g. three failures format the plural text with 3.
                        if (failedCount == 1) {
                            message = String.format(res.getString(R.string.transfermanager_error_videodownloaded), failedTitle);
                        }
                        else {
                            message = String.format(res.getString(R.string.transfermanager_error_videosdownloaded), failedCount);
                        }

                        // On a cellular network a second line is appended suggesting Wi-Fi for
                        // downloads.
                        if (NetworkUtil.isCellularNetwork(AppSession.getInstance().getContext())) {
                            String reachabilityMessage = String.format(res.getString(R.string.transfermanager_try_wifi),
                                    res.getString(R.string.transfermanager_download));
                            message = message + "\n" + reachabilityMessage;
                        }

                        // If a toast is already up it is dismissed and this batch's error is not
                        // shown; the failed transfers are forgotten in both branches.
                        if (InterruptionToaster.getInstance().isShowing()) {
                            InterruptionToaster.getInstance().dismiss();
                            for (Transfer failedTransfer : failedTransfers(batchMatch))
                            {
                               TransferManager.getInstance().forgetTransfer(failedTransfer);
                            }
                        }
                        else {
                            // The failed transfers are looked up before the toast is shown, then
                            // each is forgotten in TransferManager.
                            List<Transfer> failedTransfers = failedTransfers(batchMatch);
                            InterruptionToaster.getInstance().showToast(message);
                            // remove all transfers associated with this failed download
                            for (Transfer failedTransfer : failedTransfers)
                            {
                                TransferManager.getInstance().forgetTransfer(failedTransfer);
                            }
                        }
                    }
                    else if (batchMatch.get("transferType") == "upload") {

                        // The device name comes from the transfer whose state change finished the
                        // batch, and is used even when several failures are counted.
                        String failedDeviceName = transfer.getDeviceName();

                        if (failedCount == 1) {
                            message = String.format(res.getString(R.string.transfermanager_error_videouploaded), failedTitle, failedDeviceName);
                        }
                        else {
                            message = String.format(res.getString(R.string.transfermanager_error_videosuploaded), failedCount, failedDeviceName);
                        }

                        if (NetworkUtil.isCellularNetwork(AppSession.getInstance().getContext())) {
                            String reachabilityMessage = String.format(res.getString(R.string.transfermanager_try_wifi),
                                    res.getString(R.string.transfermanager_upload));
                            message = message + "\n" + reachabilityMessage;
                        }

                        if (InterruptionToaster.getInstance().isShowing()) {
                            InterruptionToaster.getInstance().dismiss();
                            for (Transfer failedTransfer : failedTransfers(batchMatch))
                            {
                               TransferManager.getInstance().forgetTransfer(failedTransfer);
                            }
                        }
                        else {
                            // Final copies let the dialog handler, which runs later, reach the
                            // list, the failed transfers and the batch.
                            final List pendingBatchesFinal = pendingBatches;
                            final List<Transfer> failedTransfersFinal = failedTransfers(batchMatch);
                            final HashMap<String, String> batchMatchFinal = batchMatch;

                            // Retry is offered only when at least one failed transfer was still
                            // found in TransferManager; otherwise an alert with only a cancel
                            // button is shown.
                            if (!failedTransfersFinal.isEmpty()) {

                                AlertDialogController.showAlertWithTitleResourceAndButtons(
                                        R.string.transfermanager_errortitle_upload,
                                        message,
                                        R.string.dialog_button_retry,
                                        R.string.dialog_button_cancel,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                                                // Result code 1 takes the retry path; 0 only forgets
                                                // the failed transfers, leaving the batch out of the
                                                // list.
                                                if (resultCode == 1) {
                                                    // requeue the failed transfers and forget them in the transfer manager,
                                                    // then put the batch back so the user can retry

                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        // Each transfer is requeued before being forgotten;
                                                        // the batch's failed entries are then reset to
                                                        // pending and the batch re-added, so the requeued
                                                        // transfers' next states can finish it again.
                                                        failedTransfer.requeueAfterPause();

                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }

                                                    // Now we need to rest batchMatch
                                                    markFailedAsPending(batchMatchFinal);

                                                    // We replace this item back into the queue.
                                                    pendingBatchesFinal.add(batchMatchFinal);
                                                }
                                                else if (resultCode == 0) {
                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });

                            }
                            else {

                                // Reached when no failed transfer could be found, so only the
                                // message and a cancel button are offered.
                                AlertDialogController.showAlertWithTitleResource(
                                        R.string.transfermanager_errortitle_upload,
                                        message,
                                        R.string.dialog_button_cancel,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(
                                                    ViewController viewController,
                                                    int actionID)
                                            {
                                                if (actionID == 1) {
                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });
                            }

                        }
                    }
                    else if (batchMatch.get("transferType") == "sendTo") {
                        // Mirrors the upload path for "sendTo" batches, using send texts and no
                        // device name.
                        if (failedCount == 1) {
                            message = String.format(res.getString(R.string.transfermanager_error_videosent), failedTitle);
                        }
                        else {
                            message = String.format(res.getString(R.string.transfermanager_error_videossent), failedCount);
                        }

                        // On a cellular network the Wi-Fi hint is appended, naming the send
                        // action.
                        if (NetworkUtil.isCellularNetwork(AppSession.getInstance().getContext())) {
                            String reachabilityMessage = String.format(res.getString(R.string.transfermanager_try_wifi),
                                    res.getString(R.string.transfermanager_send));
                            message = message + "\n" + reachabilityMessage;
                        }

                        // As with uploads, a showing toast is dismissed and this batch's failures
                        // are forgotten without a dialog.
                        if (InterruptionToaster.getInstance().isShowing()) {
                            InterruptionToaster.getInstance().dismiss();
                            for (Transfer failedTransfer : failedTransfers(batchMatch))
                            {
                                TransferManager.getInstance().forgetTransfer(failedTransfer);
                            }
                        }
                        else {
                            final List pendingBatchesFinal = pendingBatches;
                            final List<Transfer> failedTransfersFinal = failedTransfers(batchMatch);
                            final HashMap<String, String> batchMatchFinal = batchMatch;

                            // Retry and cancel buttons appear only when a failed Transfer was
                            // found; the retry handler requeues, resets and re-adds the batch like
                            // the upload one.
                            if (!failedTransfersFinal.isEmpty()) {

                                AlertDialogController.showAlertWithTitleResourceAndButtons(
                                        R.string.transfermanager_errortitle_send,
                                        message,
                                        R.string.dialog_button_retry,
                                        R.string.dialog_button_cancel,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                                                // Code 1 requeues each failed transfer, forgets it,
                                                // resets the batch's failed entries and queues the
                                                // batch again; code 0 only forgets the transfers.
                                                if (resultCode == 1) {
                                                    // requeue the failed transfers and forget them in the transfer manager,
                                                    // then put the batch back so the user can retry

                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        failedTransfer.requeueAfterPause();
                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }

                                                    // Now we need to rest batchMatch
                                                    markFailedAsPending(batchMatchFinal);

                                                    // We replace this item back into the queue.
                                                    pendingBatchesFinal.add(batchMatchFinal);
                                                }
                                                else if (resultCode == 0) {
                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });

                            }
                            else {
                                // Cancel-only alert for a send batch whose failed transfers were
                                // not found in TransferManager.
                                AlertDialogController.showAlertWithTitleResource(
                                        R.string.transfermanager_errortitle_send,
                                        message,
                                        R.string.dialog_button_cancel,
                                        new ViewController.PresentationCompletionHandler() {
                                            @Override
                                            public void viewControllerDidFinishPresentation(
                                                    ViewController viewController,
                                                    int actionID)
                                            {
                                                if (actionID == 1) {
                                                    for (Transfer failedTransfer : failedTransfersFinal) {
                                                        TransferManager.getInstance().forgetTransfer(failedTransfer);
                                                    }
                                                }
                                            }
                                        });
                            }

                        }

                    }

                }
                else if (successCount > 0) {
                    // Reached only with no failures; a batch whose entries were all canceled shows
                    // nothing.
                    if (successCount == 1) {
                        // A single finished download sets no text here, so message stays null.
                        if (batchMatch.get("transferType") == "download") {
                            // a single download shows no message
                        }
                        else if (batchMatch.get("transferType") == "upload") {
                            message = res.getString(R.string.transfermanager_videouploaded);
                        }
                        else if (batchMatch.get("transferType") == "sendTo") {
                            // name holds completedTitle here, because successCount is 1 and
                            // failedCount is 0.
                            message = String.format(res.getString(R.string.transfermanager_videosent), name);
                        }
                    }
                    else {
                        // Several successes put the count into the plural text for the batch's
                        // type, e.g. four completed uploads format the upload text with 4.
                        if (batchMatch.get("transferType") == "download") {
                            message = String.format(res.getString(R.string.transfermanager_videosdownloaded), successCount);
                        }
                        else if (batchMatch.get("transferType") == "upload") {
                            message = String.format(res.getString(R.string.transfermanager_videosuploaded), successCount);
                        }
                        else if (batchMatch.get("transferType") == "sendTo") {
                            message = String.format(res.getString(R.string.transfermanager_videossent), successCount);
                        }
                    }

                    // Skips the toast when one is already showing, so this batch's success message
                    // is then not shown at all.
                    if (!InterruptionToaster.getInstance().isShowing()) {
                        InterruptionToaster.getInstance().showToast(message);
                    }
                }
            }
        }
    }

    /**
     * Only "failed" entries go back to pending; completed and canceled ones keep their state, so
     * the batch finishes again once the retried transfers report.
     */
    private void markFailedAsPending(HashMap<String, String> batchMatch) {
        for (String batchKey : batchMatch.keySet()) {
            if ("failed".equals(batchMatch.get(batchKey))) {
                // We retry things that have failed.
                batchMatch.put(batchKey, "pending");
            }
        }
    }

}
