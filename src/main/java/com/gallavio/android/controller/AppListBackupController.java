/*
 * Wires app-list snapshots into the generic snapshot backup flow, supplying a backup controller
 * for creating snapshots and a restore pipeline for reading them back. Restoring an app list
 * parses the JSON into an AppListSnapshot and emits one AppListSnapshotEvent carrying it. Nothing
 * is written back to the device; observers of the result receive the snapshot itself.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.AppListSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class AppListBackupController extends BaseSnapshotBackupController<AppListSnapshot> {

    /**
     * Success result whose payload is the restored snapshot, so subscribers can read the parsed
     * app list through getSnapshot.
     */
    public static class AppListSnapshotEvent extends BaseSnapshotBackupController.SuccessResult {
        AppListSnapshot snapshot;

        public AppListSnapshotEvent(AppListSnapshot snapshot) {
            // The base result is given null; the snapshot field carries the data.
            super(null);
            this.snapshot = snapshot;
        }

        public AppListSnapshot getSnapshot() {
            return snapshot;
        }
    }

    public AppListBackupController(Context context, Observable<SnapshotEvent> snapshotEventObservable) {
        super(context, snapshotEventObservable);
    }

    @Override
    protected SnapshotBackupController<AppListSnapshot> createBackupController(Context context) {
        return new AppListSnapshotBackupController(context);
    }

    @Override
    protected SnapshotRestoreController<AppListSnapshot> createRestoreController() {
        return new AppListSnapshotPipeline();
    }

    private static class AppListSnapshotPipeline extends SnapshotRestoreController<AppListSnapshot> {
        public AppListSnapshotPipeline() {
            // The base restore controller gets two steps: a parser from JSON text to a snapshot,
            // then a mapper from that snapshot to a result stream.
            super(AppListSnapshotPipeline::parseSnapshot, AppListSnapshotPipeline::toRestoreEvent);
        }

        private static AppListSnapshot parseSnapshot(String json) {
            return SnapshotJson.parseAppList(json);
        }

        private static Observable<BaseSnapshotBackupController.ControllerResult> toRestoreEvent(AppListSnapshot appListSnapshot) {
            AppListSnapshotEvent appListSnapshotEvent = new AppListSnapshotEvent(appListSnapshot);
            // Emits exactly one result and completes; subscribeOn moves the subscription onto the
            // io scheduler.
            return Observable.<BaseSnapshotBackupController.ControllerResult>just(appListSnapshotEvent)
                    .subscribeOn(Schedulers.io());
        }
    }
}
