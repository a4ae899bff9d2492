package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Pair;
import com.gallavio.util.Progress;

import app.messages.MessageResolver;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

import java.io.Serializable;

/**
 * Base class for a snapshot backup controller.
 * Needed classes:
 *  1) SnapshotBackupController, created through createBackupController
 *  2) SnapshotRestoreController, created through createRestoreController
 *  3) Events
 */
public abstract class BaseSnapshotBackupController<T extends Serializable> {

    protected Observable<SnapshotEvent> events;
    protected MessageResolver strings;

    private SnapshotBackupController backupController;
    private SnapshotRestoreController restoreController;

    private ObservableTransformer<RestoreRequestedEvent, ControllerResult> restoreTransformer;
    private ObservableTransformer<RetryEvent, ControllerResult> backupTransformer;

    protected BaseSnapshotBackupController(Context androidContext, Observable<SnapshotEvent> events) {
        // share() lets every ofType branch in results() use one upstream subscription; without it
        // each branch would subscribe to the source separately.
        this.events = events.share();
        // Strings are resolved through the core services, so every message below is looked up by
        // key at the moment a result is built.
        this.strings = Controller.getInstance().getCoreServices();

        //
        // create controllers for backup and restore
        //
        backupController = createBackupController(androidContext);
        // Both controllers are created during construction, before the transformers that capture
        // them, so a subclass's create methods run before its own constructor body.
        restoreController = createRestoreController();

        //
        // Define the transformer for a backup request
        //
        backupTransformer =
                upstream -> upstream.flatMap(backupRequest ->
                        backupController.startBackup()
                                .andThen(Observable.just(successResult()))
                                .onErrorReturn(this::errorResult)
                                .startWith(new LoadingResult(strings.lookup("sms_backup_loading_backup"))));

        //
        // define the transformer for a restore request
        //
        restoreTransformer =
                upstream -> upstream.flatMap(restoreRequestedAction ->
                        restoreController.restore(restoreRequestedAction.getRestoreId()).onErrorReturnItem(restoreErrorResult())
                                .startWith(new LoadingResult(strings.lookup("sms_backup_loading_restore"))));
    }

    /**
     * Delegates to the backup controller.
     */
    public SnapshotBackupInfo getBackupInfo() {
        return backupController.getLastBackupInfo();
    }

    /**
     * Returns a stream of results that can be used to communicate to
     * a view the current result of a backup or restore operation.
     *
     * @return a stream of results that can be used to reflect the current status in the view.
     */
    public Observable<ControllerResult> results() {
        //
        // Observable of 'safe' event streams.
        //
        Observable<SnapshotStateEvent> stateEvent = events.ofType(SnapshotStateEvent.class);
        // Enabled, retry, restore and sync events only pass through once at least one state event
        // has arrived, because withLatestFrom drops events until the state source has emitted.
        Observable<BackupEnabledEvent> setBackupEnabledEvent = events.ofType(BackupEnabledEvent.class);
        // This stream goes into the merge below and is also reused as a named stream.
        Observable<RestoreRequestedEvent> restoreRequestedEvent = events.ofType(RestoreRequestedEvent.class);

        //
        // Events are combined with the latest state event, so that they can be diverted
        // based on the current state flag.
        //
        Observable<Pair> currentState = Observable.merge(events.ofType(SyncRequestedEvent.class), events.ofType(RetryEvent.class), restoreRequestedEvent,
                        setBackupEnabledEvent)
                .withLatestFrom(stateEvent, Pair::new);

        //
        // Events received while the state flag is set
        //
        Observable<SnapshotEvent> runningBackebdEvent = currentState
                .filter(pair -> ((SnapshotStateEvent) pair.getRight()).isBackupRunning())
                .map(pair -> (SnapshotEvent) pair.getLeft());

        //
        // Events received while the state flag is not set
        //
        Observable<SnapshotEvent> notRunningBackebdEvent = currentState
                .filter(pair -> !((SnapshotStateEvent) pair.getRight()).isBackupRunning())
                .map(pair -> (SnapshotEvent) pair.getLeft());

        // Every combined event passes through exactly one of the two filtered streams, so each
        // event yields at least one result: a NoOp when the flag is false, a real result when it
        // is true.
        Observable<ControllerResult> allResults = Observable.mergeArray(
                //
                // enabled events are sent to the view as state results
                //
                runningBackebdEvent
                        .ofType(BackupEnabledEvent.class)
                        .map(sms -> new StateResult(sms.isEnabled())),

                //
                // retry events start a backup
                //
                runningBackebdEvent
                        .ofType(RetryEvent.class)
                        .compose(backupTransformer),

                //
                // restore requests start a restore
                //
                runningBackebdEvent
                        .ofType(RestoreRequestedEvent.class)
                        .compose(restoreTransformer),

                //
                // RESET when a sync is requested
                //
                runningBackebdEvent.ofType(SyncRequestedEvent.class)
                        .map(syncRequestedEvent -> new ResetResult()),

                //
                // all the other events produce no operation
                //
                notRunningBackebdEvent
                        .map(sme -> new NoOpResult())
        );

        // Each subscriber gets its own withLatestFrom, so each pairs events with the latest state
        // it has seen itself.
        return allResults;
    }

    /**
     * @return true if backup enabled, false otherwise.
     */
    public boolean isBackupEnabled() {
        // Reads the flag from the backup controller; this class stores no copy.
        return backupController.isEnabled();
    }

    /**
     * Set backup enabled.
     */
    public void setBackupEnabled(boolean enabled) {
        // Only the controller's flag changes; no StateResult is emitted from here.
        backupController.setEnabled(enabled);
    }

    /**
     * Creates a {@link ControllerResult} for the backup task
     * execution result.
     */
    protected ControllerResult successResult() {
        // Emitted after a backup completes, following the LoadingResult that started the stream.
        return new SuccessResult(strings.lookup("snapshot_backup_success"));
    }

    /**
     * Creates a {@link ControllerResult} for the backup task
     * execution status.
     */
    protected ControllerResult errorResult(Throwable throwable) {
        // A twin backup, either thrown directly or wrapped one level deep as the cause, counts as
        // success instead of failure.
        if ((throwable instanceof SnapshotBackupController.TwinBackupDetected) ||
                ((throwable.getCause() instanceof SnapshotBackupController.TwinBackupDetected))) {
            // This is a plain SuccessResult, not AlreadyDoneResult, so views can only tell it
            // apart by its message.
            return new SuccessResult(strings.lookup("snapshot_backup_already_done"));
        }
        // Every other failure maps to one generic error message, and the throwable is dropped.
        return new ErrorResult(strings.lookup("snapshot_backup_error"));
    }

    /**
     * Creates a {@link ControllerResult} for a failed restore.
     */
    protected ControllerResult restoreErrorResult() {
        // The restore stream swaps any error for this single item and then completes.
        return new ErrorResult(strings.lookup("snapshot_restore_error"));
    }

    /**
     * Returns a backup controller that can send and retrieve
     * snapshots.
     */
    protected abstract SnapshotBackupController<T> createBackupController(Context androidContext);

    /**
     * Returns a restore controller that can restore snapshots.
     */
    protected abstract SnapshotRestoreController<T> createRestoreController();

    // ----------------------------------------------------------------------------
    // SMS Backup  events.
    //
    public static class SnapshotEvent {
    }

    /**
     * Carries the enabled flag that becomes a StateResult.
     */
    public static class BackupEnabledEvent extends SnapshotEvent {
        private boolean enabled;

        public BackupEnabledEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Turned into a ResetResult.
     */
    public static class SyncRequestedEvent extends SnapshotEvent {
    }

    /**
     * Each one starts a new backup through flatMap, so backups can overlap.
     */
    public static class RetryEvent extends SnapshotEvent {
    }

    /**
     * Identifies the record to restore by its storage id.
     */
    public static class RestoreRequestedEvent extends SnapshotEvent {

        private long restoreId;

        public RestoreRequestedEvent(long restoreId) {
            this.restoreId = restoreId;
        }

        public long getRestoreId() {
            return restoreId;
        }
    }

    /**
     * Holds the flag that decides whether other events lead to actions or to NoOp results.
     */
    public static class SnapshotStateEvent extends SnapshotEvent {
        private boolean backupRunning;

        public SnapshotStateEvent(boolean backupRunning) {
            this.backupRunning = backupRunning;
        }

        public boolean isBackupRunning() {
            return backupRunning;
        }
    }

    // ----------------------------------------------------------------------------
    // SMS Backup  results
    public static class ControllerResult {
    }

    /**
     * Reports the enabled flag to the view.
     */
    public static class StateResult extends ControllerResult {
        private boolean enabled;

        public StateResult(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Emitted first by every backup or restore stream.
     */
    public static class LoadingResult extends ControllerResult {
        private String message;

        public LoadingResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Pairs a message with progress details.
     */
    public static class ProgressResult extends ControllerResult {
        private String message;
        private Progress details;

        public ProgressResult(String message, Progress details) {
            this.message = message;
            this.details = details;
        }

        public String getMessage() {
            return message;
        }

        public Progress getDetails() {
            return details;
        }
    }

    /**
     * Base for both success outcomes.
     */
    public static class SuccessResult extends ControllerResult {
        private String message;

        public SuccessResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A subclass, so instanceof SuccessResult checks also match it.
     */
    public static class AlreadyDoneResult extends SuccessResult {

        public AlreadyDoneResult(String message) {
            super(message);
        }
    }

    /**
     * Carries a message that has already been resolved.
     */
    public static class ErrorResult extends ControllerResult {
        private String message;

        public ErrorResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Tells the view to reset after a sync request.
     */
    public static class ResetResult extends ControllerResult {
    }

    /**
     * Result for events that arrive while the state flag is false.
     */
    public static class NoOpResult extends ControllerResult {
    }
}
