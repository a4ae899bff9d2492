/*
 * Schedules contacts syncs through WorkManager, and every request runs ContactsSyncWorker with
 * input flags. scheduleSync first checks login, plugin state and permission, then enqueues one
 * unique periodic job, arms a trigger on the contacts content URI, and optionally adds a one-shot
 * sync. Below Nougat the trigger is an Rx pipeline on a ContentObserver, held in a static
 * Disposable shared by all instances. From Nougat on it is a content-URI-triggered work request,
 * which the worker re-arms after it runs. Cancelling removes the tagged jobs and posts a
 * CancelSyncMessage to stop a running session.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusRegistry;

import app.core.services.AppServices;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ContactsSyncScheduler implements SyncScheduler {

    private static final String TAG = "ContactsSyncScheduler";

    /**
     * The static field lets a new scheduler instance dispose the observer armed by an earlier one;
     * it is guarded by the class lock.
     */
    private static Disposable contentUriDisposable;

    private final Context context;

    private ContactsSyncScheduler(Context context) {
        this.context = context;
    }

    public static ContactsSyncScheduler create(Context context) {
        return new ContactsSyncScheduler(context);
    }

    private boolean isPluginEnabled() {
        return AppServices.getInstance().getSyncSourceContext().isEnabled();
    }

    private boolean isPermissionGranted() {
        return AppServices.getInstance().getPermissionChecker().isGranted(context);
    }

    private boolean isUserLoggedIn() {
        return AppServices.getInstance().getSyncSourceContext().isLoggedIn();
    }

    /**
     * Register an one-time request to contacts sync. <br>
     *
     * @param checkLocalChanges if true the sync request will be fired only if there are pending
     *                          local changes
     */
    public void scheduleSingleSync(boolean checkLocalChanges) {
        AppLogger.info(TAG, () -> "Scheduling single contacts sync");
        // The five-second initial delay and the network constraint defer the run;
        // CHECK_LOCAL_CHANGES_EXTRA is read by the worker to decide whether a sync without local
        // changes is skipped.
        WorkManager.getInstance()
            .enqueue(new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .addTag("SingleContactsSyncWork")
                .setInputData(new Data.Builder()
                    .putBoolean("CHECK_LOCAL_CHANGES_EXTRA", checkLocalChanges)
                    .build())
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .build());
    }

    /**
     * Register an one-time request to contacts sync when the contacts content uri is
     * modified. <br>
     * The trigger is re-scheduled after the triggered sync is finished.<br>
     */
    public void scheduleContentUriTrigger() {
        AppLogger.info(TAG, () -> "Scheduling content uri contacts sync trigger");
        // Content-URI triggers in WorkManager require API 24, so older devices observe the URI
        // themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below Nougat the content uri is observed directly
            synchronized (ContactsSyncScheduler.class) {
                if (contentUriDisposable != null) {
                    // Disposing the previous subscription unregisters its observer through
                    // observeChanges, so repeated calls leave exactly one live observer.
                    contentUriDisposable.dispose();
                }
                // Each debounced change schedules a single sync that requires local changes; this
                // subscription stays active until the next call disposes it.
                contentUriDisposable = Observable.just(ContactsContract.Contacts.CONTENT_URI)
                      .observeOn(Schedulers.computation())
                      .map(this::createObserver)
                      .flatMap(this::observeChanges)
                      .subscribe(uri -> scheduleSingleSync(true), DisposableUtils.LOG_ERROR);
            }
        } else {
            // From Nougat on the work request uses a content uri trigger
            Observable.just(ContactsContract.Contacts.CONTENT_URI)
                      .subscribe(this::scheduleUriSync, DisposableUtils.LOG_ERROR);
        }
    }

    /**
     * Register a periodic request of contacts sync. <br>
     */
    public void schedulePeriodicSync() {
        AppLogger.info(TAG, () -> "Scheduling periodic contacts sync");
        // With KEEP, an existing job under this unique name is left in place, so a changed sync
        // interval takes effect only after that job is cancelled.
        WorkManager.getInstance()
            .enqueueUniquePeriodicWork("ContactsSyncUniqueWorkName",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ContactsSyncWorker.class,
                          AppServices.getInstance().getSyncSourceInfo()
                              .getSyncIntervalMinutes(), TimeUnit.MINUTES)
                    .addTag("PeriodicContactsSyncWork")
                    .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build());
    }

    public void scheduleSingleSyncNoCheck() {
        scheduleSingleSync(false);
    }

    /**
     * Schedules the periodic contacts sync and the content uri trigger. <br>
     *
     * @param runSingleSync if true a single sync is scheduled as well
     * @return true on successful scheduling
     */
    @Override
    public boolean scheduleSync(boolean runSingleSync) {
        if (!isUserLoggedIn()) {
            AppLogger.debug(TAG, () -> "Can't schedule contacts sync, user is not logged in");
            return false;
        }

        if (!isPluginEnabled()) {
            AppLogger.debug(TAG, () -> "Can't schedule contacts sync, contacts plugin is not enabled");
            return false;
        }

        if (!isPermissionGranted()) {
            AppLogger.debug(TAG, () -> "Can't schedule contacts sync, contacts permission is not granted");
            AppServices.getInstance().getPermissionNotifier().notifyPermissionMissing();
            return false;
        }

        schedulePeriodicSync();
        scheduleContentUriTrigger();
        if (runSingleSync) {
            scheduleSingleSyncNoCheck();
        }

        return true;
    }

    private void scheduleUriSync(Uri uri) {
        // Cancelling the earlier trigger first keeps only one pending content-URI request.
        WorkManager.getInstance().cancelAllWorkByTag("ContentUriContactsSyncWork");
        // Such a request fires once, after 5 seconds without further changes and at most 30
        // seconds after the first one. RESCHEDULE_CONTENT_URI_EXTRA makes the worker arm a new
        // trigger afterwards.
        WorkManager.getInstance()
            .enqueue(new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .setConstraints(new Constraints.Builder()
                    .addContentUriTrigger(uri, true)
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setTriggerContentUpdateDelay(5L, TimeUnit.SECONDS)
                    .setTriggerContentMaxDelay(30L, TimeUnit.SECONDS)
                    .build())
                .setInputData(new Data.Builder()
                    .putBoolean("CHECK_LOCAL_CHANGES_EXTRA", true)
                    .putBoolean("RESCHEDULE_CONTENT_URI_EXTRA", true)
                    .build())
                .addTag("ContentUriContactsSyncWork")
                .build());
    }

    @Override
    public void cancelSync() {
        cancelAllWork();
    }

    public void cancelAllWork() {
        AppLogger.info(TAG, () -> "Cancelling all contacts sync pending workers");
        WorkManager.getInstance().cancelAllWorkByTag("PeriodicContactsSyncWork");
        WorkManager.getInstance().cancelAllWorkByTag("SingleContactsSyncWork");
        WorkManager.getInstance().cancelAllWorkByTag("ResetContactsSyncWork");

        // The bus message reaches a CancellableSyncTask that is currently registered, so a running
        // session stops as well as the queued ones.
        BusRegistry.post(new CancelSyncMessage());
    }

    @Override
    public void scheduleReset(int refreshDirection) {
        AppLogger.info(TAG, () -> "Scheduling reset contacts sync");
        // The presence of RESET_DIRECTION_EXTRA is what the worker checks. Because no
        // CHECK_LOCAL_CHANGES_EXTRA is set, it defaults to false and the reset is not skipped for
        // lack of changes.
        WorkManager.getInstance()
            .enqueue(new OneTimeWorkRequest.Builder(ContactsSyncWorker.class)
                .addTag("ResetContactsSyncWork")
                .setInputData(new Data.Builder()
                    .putInt("RESET_DIRECTION_EXTRA", refreshDirection)
                    .build())
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setInitialDelay(5L, TimeUnit.SECONDS)
                .build());
    }

    private ContactsUriObserver createObserver(Uri uri) {
        return new ContactsUriObserver(context, uri);
    }

    /**
     * Disposing the stream is the only place the observer is unregistered, so the subscription
     * owns the observer's registration.
     */
    private Observable<Uri> observeChanges(ContactsUriObserver observer) {
        // The observer registered itself; it is unregistered when the subscription is disposed.
        return observer.getDebouncedChanges()
                .doOnDispose(() -> context.getContentResolver().unregisterContentObserver(observer));
    }
}
