/*
 * Decides when to start the transfer service by merging two trigger streams. One combines the
 * latest network, constraint, roaming, pending-item, play/pause, credentials, battery and charging
 * values and passes each combination through canTransfer. The other emits on periodic ticks while
 * storage-full items exist. subscribe starts the service for each true value and ignores false
 * values. canTransfer also requests a network wakeup when no item fits the current network.
 */
package com.gallavio.transfer;

import com.gallavio.battery.BatteryLevelControllerI.BatteryStatus;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Starts the transfer service whenever any input changes and canTransfer allows it, or on a
 * periodic tick while the repository has storage-full items.
 */
public class TransferService2 {

    private final Observable<NetworkStatus> networkStatuses;
    private final Observable<NetworkConstraint> networkConstraints;
    private final Observable<RoamingConstraint> roamingConstraints;
    private final TransferRepository repository;
    private final Startable service;
    private final NetworkWakeupListener wakeupScheduler;
    private final Observable<TransferControlStatus> controlStatuses;
    private final Observable<Boolean> credentialsPending;
    private final Observable<BatteryStatus> batteryStatuses;
    private final Observable<Boolean> charging;
    private final Observable<Long> periodicInterval;
    private final String tag;


    public TransferService2(Observable<NetworkStatus> networkStatuses,
                            Observable<NetworkConstraint> constraints,
                            Observable<RoamingConstraint> roamingConstraint,
                            TransferRepository repository,
                            Startable service,
                            NetworkWakeupListener networkWakeupListener,
                            Observable<TransferControlStatus> controlStatuses,
                            Observable<Boolean> credentialsPending,
                            Observable<BatteryStatus> batteryStatus,
                            Observable<Boolean> charging,
                            Observable<Long> periodicInterval,
                            String tag) {

        this.networkStatuses = networkStatuses;
        this.networkConstraints = constraints;
        this.roamingConstraints = roamingConstraint;
        this.repository = repository;
        this.service = service;
        this.wakeupScheduler = networkWakeupListener;
        this.controlStatuses = controlStatuses;
        this.credentialsPending = credentialsPending;
        this.batteryStatuses = batteryStatus;
        this.charging = charging;
        this.periodicInterval = periodicInterval;
        this.tag = tag;
    }

    /**
     * Either stream can start the service on its own; the periodic one can fire even when none of
     * the combined inputs has changed.
     */
    private Observable<Boolean> mergeTriggers() {
        return Observable.merge(
                combinedTriggers(),
                periodicTrigger()
        );
    }

    private Observable<Boolean> combinedTriggers() {
        // combineLatest stays silent until all eight sources have emitted once, then re-evaluates
        // canTransfer on each new value. The pending-item list is not deduplicated here, so every
        // list the repository emits causes a re-evaluation.
        return Observable.combineLatest(
                networkStatuses.distinctUntilChanged(),
                networkConstraints.distinctUntilChanged(),
                roamingConstraints.distinctUntilChanged(),
                pendingItems(),
                controlStatuses.distinctUntilChanged(),
                credentialsPending.distinctUntilChanged(),
                batteryStatuses.distinctUntilChanged(),
                charging.distinctUntilChanged(),
                this::canTransfer
        );
    }

    private Observable<List<PendingTransfer>> pendingItems() {
        return repository.pendingItems();
    }

    /**
     * A null interval disables the periodic trigger; a tick counts only while there are storage-full items,
     * and each counted tick is reported to the repository.
     */
    private Observable<Boolean> periodicTrigger() {
        // With a null interval the stream is empty and only the combined triggers remain. doOnNext
        // clears the storage-full flags before the subscriber starts the service for that tick.
        return periodicInterval == null ? Observable.<Boolean>empty() : DisposableUtils.isIncreasing(periodicInterval.distinctUntilChanged())
                .filter(DisposableUtils.IDENTITY_PREDICATE)
                .filter(tick -> repository.hasStorageFullItems())
                .doOnNext(tick -> repository.clearStorageFullFlags());
    }

    public Disposable subscribe() {
        return mergeTriggers()
                .subscribe(start -> {
                    // false values are ignored; this subscription never stops the service.
                    if (start) {
                        AppLogger.info(tag, () -> "Starting transfer service");
                        service.start();
                    }
                }, DisposableUtils.LOG_ERROR);
    }

    /**
     * The checks run in order and the first match decides. Example: a selectable pause-forced item
     * returns true while Paused, roaming-blocked or on low battery; the same item without
     * pause-forced returns false when Paused.
     */
    private boolean canTransfer(NetworkStatus status,
                                NetworkConstraint constraint,
                                RoamingConstraint roamingConstraint,
                                List<PendingTransfer> pendingItems,
                                TransferControlStatus controlStatus,
                                Boolean credentialsPending,
                                BatteryStatus batteryStatus,
                                Boolean charging) {

        if (pendingItems.isEmpty()) {
            AppLogger.info(tag, () -> "There are no pending transfers");
            return false;
        }
        if (credentialsPending) {
            AppLogger.info(tag, () -> "Credentials check pending");
            return false;
        }

        // Uses the same selection rule as TransferRunner, so the result matches what the runner
        // picks for the same status and constraint.
        PendingTransfer next = TransferItemSelector.forRepository(repository).selectNext(status, constraint);

        if (next != null) {
            if (next.isPauseForced()) {
                return true;
            }

            // Paused is checked only when an item is selectable; with no item, the flow can still
            // reach the wakeup request below.
            if (controlStatus == TransferControlStatus.Paused) {
                return false;
            }
        }

        if (roamingConstraint == RoamingConstraint.OFF && status == NetworkStatus.CONNECTED_ROAMING) {
            AppLogger.info(tag, () -> "Transfer blocked due to roaming constraint");
            return false;
        }

        // Low battery blocks transfers only while the device is not charging.
        if (batteryStatus == BatteryStatus.LOW && !charging) {
            AppLogger.info(tag, () -> "Battery is low, transfer paused");
            return false;
        }

        // Example: on CONNECTED_3G with WIFI_ONLY and no forced item, the selection is null and a
        // wakeup for CONNECTED_WIFI is requested. On any other status, the wakeup asks for
        // CONNECTED_3G.
        if (next == null) {
            AppLogger.info(tag, () -> "There is no next item given the current network status and constraint");
            NetworkStatus wakeupStatus = NetworkStatus.CONNECTED_3G.equals(status) ? NetworkStatus.CONNECTED_WIFI : NetworkStatus.CONNECTED_3G;
            AppLogger.info(tag, () -> "Scheduling network wakeup with status: " + wakeupStatus + " (current status is " +status +")");
            wakeupScheduler.scheduleWakeup(wakeupStatus);
            return false;
        }

        // A device-full next item returns false; for that case, starts can come only from the
        // periodic trigger.
        return !next.isDeviceFull();
    }
}
