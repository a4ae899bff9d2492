/*
 * Runs one import pass for the MediaStore URI passed in the work input. It warns through a
 * notification when storage permission is missing but still runs the import, blocking the work
 * thread until AutoImportHandler's Single completes. A true result (an item was deferred) maps to
 * retry and false to success. Content-triggered runs re-arm their trigger through the scheduler,
 * even when the import throws.
 */
package com.gallavio.android.work.media.autoimport;

import android.content.Context;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.android.work.media.autoimport.importer.AutoImportHandler;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoImportWorker extends Worker {

    /**
     * Static single thread shared by all AutoImportWorker instances, so imports for different URIs
     * run one after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    public AutoImportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private Single<Boolean> runImport() {
        // Thrown inside doWork's try block, so the finally block still logs and reschedules before
        // the exception leaves doWork.
        if (!getInputData().getKeyValueMap().containsKey("WORK_EXTRA_URI")) {
            throw new IllegalStateException("WORK_EXTRA_URI extra is missing");
        }

        String importUri = getInputData().getString("WORK_EXTRA_URI");
        Uri uri = Uri.parse(importUri);

        return new AutoImportHandler(getApplicationContext()).importIfLoggedIn(uri);
    }

    private NotificationController getNotificationController() {
        return AppInitializer.getInstance().getController().getNotificationController();
    }

    private boolean hasMediaPermission() {
        return PermissionManager.PermissionChecker.create(getApplicationContext()).hasStoragePermission();
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLogger.info("AutoImportWorker", () -> String.format("Received request to start work with tag '%s'", getTags()));

        try {
            // Only a notification is shown; the import still runs and queries MediaStore.
            if (!hasMediaPermission()) {
                getNotificationController().showMediaBackupPermissionNotification();
            }

            // Importers run on the shared executor, while the WorkManager thread waits in
            // blockingGet.
            boolean finished = runImport()
                    .subscribeOn(Schedulers.from(executor))
                    .blockingGet();

            return finished ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
        } finally {
            AppLogger.info("AutoImportWorker", () -> String.format("Work with tag '%s' completed", getTags()));

            // Content-URI trigger work fires once, so onMembersChanged enqueues a fresh trigger
            // request for every import URI, not only this one.
            if (getInputData().getBoolean("WORK_EXTRA_RESCHEDULE_CONTENT_URI", false)) {
                PlatformLocator.getAutoImportScheduler().onMembersChanged();
            }
        }
    }
}
