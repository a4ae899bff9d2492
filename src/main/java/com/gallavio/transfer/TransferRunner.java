/*
 * Drains pending transfers one at a time. For the current network status and constraint it selects
 * the next item, builds a transfer through the factory, runs it, and lets handleResult decide what
 * happens to the item and whether the loop goes on. The loop ends when no item is selectable or a
 * result asks to stop. A ten-minute retry is then scheduled if the repository still reports
 * retries or waiting items. The repository is the shared state: removals and flag updates made
 * there change what the next selection returns.
 */
package com.gallavio.transfer;

import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkConstraintProvider;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.util.AppLogger;

import java.util.concurrent.TimeUnit;

public class TransferRunner<ST extends Transfer2, PT extends PendingTransfer> {

    public static final TimeUnit RETRY_UNIT = TimeUnit.MINUTES;

    protected final TransferItemSelector<PT> selector;
    protected final TransferFactory<ST, PT> factory;
    protected final TransferRepository<PT> repository;
    protected final NetworkStatusObserver network;
    protected final NetworkConstraintProvider networkInfo;
    protected final Scheduler scheduler;
    protected final String tag;

    public TransferRunner(TransferFactory<ST, PT> factory,
                        TransferRepository<PT> repository,
                        NetworkStatusObserver network,
                        NetworkConstraintProvider constraintProvider,
                        Scheduler scheduler,
                        String tag) {

        // The runner builds its own selector over the same repository, so selection reads the
        // state that handleResult writes.
        this.selector = new TransferItemSelector<>(repository);
        this.factory = factory;
        this.repository = repository;
        this.network = network;
        this.networkInfo = constraintProvider;
        this.scheduler = scheduler;
        this.tag = tag;
    }

    private PT nextPendingItem() {
        // retrieve the next item to process given current network status
        NetworkStatus status = network.getCurrentStatus();
        NetworkConstraint constraint = networkInfo.getConstraint();

        return selector.selectNext(status, constraint);
    }

    private void scheduleRetryIfNeeded() {
        // Either condition is enough to schedule a retry; with neither, nothing is scheduled.
        if (repository.hasPendingRetry() || repository.hasWaitingItems()) {
            scheduler.schedule(10, RETRY_UNIT);
        }
    }

    public final boolean executePending() {
        AppLogger.info(tag, () -> "Executing all pending transfers");

        boolean completed = true;
        // The next item is selected again after each transfer, because the previous result may
        // have removed or updated items and the network status may have changed in between.
        for (PT item = nextPendingItem(); item != null; item = nextPendingItem()) {
            if (!handleResult(execute(item), item)) {
                completed = false;
                break;
            }
        }

        // This runs after a normal end and after an early stop, so a stopped run still gets its
        // retry.
        scheduleRetryIfNeeded();

        AppLogger.info(tag, () -> "No more pending transfers");
        return completed;
    }

    private TransferResult execute(PT item) {
        AppLogger.info(tag, () -> "Executing " + item);

        // A null transfer falls through to NOT_REQUIRED, and handleResult then removes the item.
        ST transfer = factory.create(item);
        if (transfer != null) {
            return transfer.execute();
        }

        return TransferResult.NOT_REQUIRED;
    }

    /**
     * Returns true to keep the loop going and false to stop it. Example: STORAGE_FULL on an
     * unflagged item sets device-full, saves the item and stops; a second STORAGE_FULL on the same
     * item skips the update and only stops.
     */
    protected boolean handleResult(TransferResult result, PT item) {
        AppLogger.info(tag, () -> "Transfer completed with result: "+result);

        switch (result) {
            case SUCCESS:
            case NOT_REQUIRED:
            case EXCEEDS_MAX_SIZE:
                repository.remove(item);
                return true;

            case STORAGE_FULL:
                // Only the first occurrence writes the flag; an item that is already flagged is
                // not updated again.
                if (!item.isDeviceFull()) {
                    item.setDeviceFull(true);
                    repository.update(item);
                }
                // stop the transfer loop
                return false;

            case MANDATORY_EMAIL_NOT_SET:
                if (!item.isEmailNotSet()) {
                    item.setEmailNotSet(true);
                    repository.update(item);
                }
                // stop the transfer loop
                return false;

            case TERMS_AND_CONDITION_NOT_ACCEPTED:
                if (!item.isTermsNotAccepted()) {
                    item.setTermsNotAccepted(true);
                    repository.update(item);
                }
                // stop the transfer loop
                return false;

            // The item stays in the repository flagged as failed, and the loop moves on to the
            // next item.
            case FAILED:
                item.setFailed(true);
                repository.update(item);
                return true;

            case NOT_RECOVERABLE_ERROR:
                item.setFailed(true);
                repository.update(item);
                // stop the transfer loop
                return false;

            // INTERRUPTED and any unlisted result leave the item untouched, so it stays pending.
            case INTERRUPTED:
            default:
                // stop the transfer loop
                return false;
        }
    }
}
