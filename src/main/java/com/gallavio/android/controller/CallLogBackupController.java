/*
 * Wires call-log snapshots into the generic snapshot backup flow. Restoring parses the JSON into a
 * CallLogSnapshot and writes its entries through a CallLogRepository. Each progress value from the
 * store becomes a progress result, and a final done result is appended after the store completes.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.CallLogRepository;

import io.reactivex.Observable;

public class CallLogBackupController extends BaseSnapshotBackupController<CallLogSnapshot> {

    protected CallLogRepository callLogStore;

    public CallLogBackupController(Context context, Observable<SnapshotEvent> snapshotEventObservable) {
        super(context, snapshotEventObservable);
        // The repository is built from the same context and is used only when restoring.
        callLogStore = new CallLogRepository(context);
    }

    @Override
    protected SnapshotBackupController<CallLogSnapshot> createBackupController(Context context) {
        return new CallLogSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<CallLogSnapshot> createRestoreController() {
        return new SnapshotRestoreController<>(this::parseSnapshot, this::restoreEntries);
    }

    private CallLogSnapshot parseSnapshot(String snapshotString) {
        return SnapshotJson.parseCallLog(snapshotString);
    }

    private Observable<BaseSnapshotBackupController.ControllerResult> restoreEntries(CallLogSnapshot snapshot) {
        // concatWith subscribes to the done result only after the store stream completes, so the
        // success message always comes last. If storing fails, the stream ends with that error and
        // no done result is emitted.
        return callLogStore.storeCallLogs(snapshot.getEntries()).map(integerProgress ->
                (BaseSnapshotBackupController.ControllerResult) new BaseSnapshotBackupController.ProgressResult(strings.lookup("sms_backup_loading_restore"), integerProgress))
                .concatWith (Observable.just(new AlreadyDoneResult(strings.lookup("snapshot_restore_success"))));
    }
}
