/*
 * Derives one transfer status for a view adapter from three streams: upload activity, download
 * activity and the account quota. Each transfer source is reduced to a boolean stream that starts
 * at false and emits only on change, and the quota stream is deduplicated the same way.
 * combineLatest merges the three, resolveStatus picks a status, and a final distinctUntilChanged
 * drops repeated statuses.
 */
package com.gallavio.client.ui.transfer.adapter;

import com.gallavio.client.account.Quota;
import com.gallavio.client.account.QuotaNotifier;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.ui.transfer.ItemTransferController;
import com.gallavio.client.ui.transfer.ItemTransferCoordinator;
import com.gallavio.transfer.TransferViewState;
import com.gallavio.transfer.ObservableProvider;

import io.reactivex.Observable;

public class TransferStatusObserver {

    private final ItemTransferCoordinator uploadTransfers;
    private final ItemTransferController downloadTransfers;
    private final BackupModeSelectionCustomization controller;
    private final QuotaNotifier accountSource;

    public TransferStatusObserver(
            ItemTransferCoordinator uploadTransfers,
            ItemTransferController downloadTransfers,
            BackupModeSelectionCustomization controller,
            QuotaNotifier accountSource) {
        this.uploadTransfers = uploadTransfers;
        this.downloadTransfers = downloadTransfers;
        this.controller = controller;
        this.accountSource = accountSource;
    }

    private Observable<Quota> accountStates() {
        return accountSource
                .observeQuota()
                .distinctUntilChanged();
    }

    private Observable<Boolean> observeDownloadActive() {
        return observeActive(downloadTransfers);
    }

    private Observable<Boolean> observeUploadActive() {
        return observeActive(uploadTransfers);
    }

    /**
     * combineLatest emits only after every source has emitted once. Both activity streams start
     * with false, so the first status waits only on the quota stream.
     */
    public Observable<TransferViewAdapterStatus> observeStatus() {
        return Observable.combineLatest(
                        observeUploadActive(),
                        observeDownloadActive(),
                        accountStates(),
                        this::resolveStatus)
                .distinctUntilChanged();
    }

    /**
     * startWith(false) treats a source as inactive until its first event. distinctUntilChanged
     * then passes only real changes; for example, Idle followed by two non-Idle states emits false
     * and then true, once each.
     */
    private Observable<Boolean> observeActive(ObservableProvider<TransferViewState> transfers) {
        return transfers
                .getObservable()
                .map(this::isActiveEvent)
                .startWith(false)
                .distinctUntilChanged();
    }

    /**
     * Returns true when the state is not Idle, meaning a transfer is active.
     */
    private boolean isActiveEvent(TransferViewState state) {
        return !(state instanceof TransferViewState.Idle);
    }

    /**
     * The checks go in priority order: both active gives UploadAndDownload, then Upload, then
     * Download. For example, upload true and download false returns Upload whatever the quota is.
     */
    private TransferViewAdapterStatus resolveStatus(
            boolean uploadActive,
            boolean downloadActive,
            Quota quota) {
        if (uploadActive && downloadActive) {
            return TransferViewAdapterStatus.UploadAndDownload;
        } else if (uploadActive) {
            return TransferViewAdapterStatus.Upload;
        } else if (downloadActive) {
            return TransferViewAdapterStatus.Download;
        } else {
            // The quota matters only when neither transfer is active; the customization then
            // decides between the backup-mode card and Idle.
            if (controller.shouldShowBackupModeCard(quota)) {
                return TransferViewAdapterStatus.BackupMode;
            } else {
                return TransferViewAdapterStatus.Idle;
            }
        }
    }
}
