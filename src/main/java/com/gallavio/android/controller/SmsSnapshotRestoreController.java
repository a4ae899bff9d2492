/*
 * Backs up and restores SMS snapshots by supplying the SMS parts to the base snapshot controller:
 * an SMS backup controller, and a restore controller built from a JSON parse step and a restore
 * step. A restore imports the snapshot's entries through an SmsRepository, turns each progress
 * value into a progress result, and emits a success result once the import completes.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.dal.SmsRepository;

import io.reactivex.Observable;

public class SmsSnapshotRestoreController extends BaseSnapshotBackupController<SMSSnapshot> {

    private SmsRepository smsStore;

    public SmsSnapshotRestoreController(final Context context, Observable<SnapshotEvent> snapshotEvents) {
        super(context, snapshotEvents);

        smsStore = new SmsRepository(context);
    }

    @Override
    protected SnapshotBackupController<SMSSnapshot> createBackupController(final Context context) {
        return new SmsSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<SMSSnapshot> createRestoreController() {
        // The restore controller receives the parse and restore steps as method references.
        return new SnapshotRestoreController<>(
                this::parseSnapshot,
                this::restoreSnapshot
        );
    }

    private SMSSnapshot parseSnapshot(final String content) {
        return SnapshotJson.parseSms(content);
    }

    private Observable<ControllerResult> restoreSnapshot(final SMSSnapshot snapshot) {
        // Emits one ProgressResult per progress value from the import; concatWith adds the success
        // result only after the import completes, so an error ends the stream without it.
        return smsStore
                .importSmsEntries(snapshot.getEntries())
                .<ControllerResult>map(
                        progress -> new ProgressResult(
                                strings.lookup("sms_backup_loading_restore"),
                                progress
                        )
                )
                .concatWith(Observable.just(
                        new AlreadyDoneResult(
                                strings.lookup("snapshot_restore_success")
                        )));
    }
}
