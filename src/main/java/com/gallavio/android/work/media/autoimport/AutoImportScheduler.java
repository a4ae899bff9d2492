/*
 * Reacts to family state events by scheduling import work for three MediaStore collections:
 * images, video and external files. Each URI is placed in the work input under "WORK_EXTRA_URI",
 * which AutoImportWorker reads back. On loading there is one periodic job per URI. Member changes
 * either observe the content directly (before API 24) or enqueue content-URI-triggered one-time
 * work. Family changes run a one-time import at once. Most paths first touch the per-URI scan time
 * in the controller's media source manager.
 */
package com.gallavio.android.work.media.autoimport;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.media.autoimport.importer.FilesImporter;
import com.gallavio.android.work.media.autoimport.importer.ImagesImporter;
import com.gallavio.android.work.media.autoimport.importer.VideoMediaQuery;
import com.gallavio.android.work.observer.UriObserver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyStateListener;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AutoImportScheduler implements FamilyStateListener {

    private final Context appContext;
    /**
     * Fixed at class load and shared by all instances; each event handler walks this list in this
     * order.
     */
    private static final ArrayList<Uri> importUris = new ArrayList<>();
    static {
        importUris.add(ImagesImporter.contentUri);
        importUris.add(VideoMediaQuery.videoUri);
        importUris.add(FilesImporter.contentUri);
    }

    private AutoImportScheduler(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static AutoImportScheduler create(Context context) {
        return new AutoImportScheduler(context);
    }

    /**
     * Used as a tag on periodic requests; uniqueWorkName below is what WorkManager deduplicates
     * on.
     */
    private String periodicWorkName(Uri uri) {
        return "AutoImportPeriodicWork" + uri.toString();
    }

    /**
     * Tag only for content-trigger work, so cancelling by it leaves enqueueOneTime's generically
     * tagged work alone.
     */
    private String oneTimeWorkName(Uri uri) {
        return "AutoImportWork" + uri.toString();
    }

    private String uniqueWorkName(Uri uri) {
        return "AutoImportUniqueWorkName" + uri.toString();
    }

    @Override
    public void onFamilyLoaded() {
        // Errors from one URI are logged by LOG_ERROR and end the stream, so later URIs in the
        // list are not scheduled.
        Observable.fromIterable(importUris).subscribe(uri -> {
            enqueuePeriodic(uri);
        }, DisposableUtils.LOG_ERROR);
    }

    @Override
    public void onInvitesChanged() {
        // Only the stored scan time is updated here; no work is enqueued.
        Observable.fromIterable(importUris).map(Uri::toString).subscribe(uriString -> {
            getController().getMediaSourceManager().setScanTimeNow(uriString);
        }, DisposableUtils.LOG_ERROR);
    }

    @Override
    public void onMembersChanged() {
        // Content URI triggers in WorkManager constraints need API 24 (N) or later, so older
        // devices take the observer path.
        boolean supportsUriTrigger = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (!supportsUriTrigger) {
            // Each URI gets its own UriObserver created on the computation scheduler; flatMap
            // merges their change streams, and every emitted change enqueues a separate one-time
            // import.
            Observable.fromIterable(importUris)
                    .observeOn(Schedulers.computation())
                    .map(this::createUriSource)
                    .flatMap(this::getUriStream)
                    .subscribe(this::enqueueOneTime, DisposableUtils.LOG_ERROR);
        } else {
            // One content-triggered request per URI; AutoImportWorker calls this method again
            // after such a run so the trigger stays armed.
            Observable.fromIterable(importUris).subscribe(this::enqueueRescheduling, DisposableUtils.LOG_ERROR);
        }
    }

    @Override
    public void onFamilyChanged() {
        // Immediate one-time imports for all three URIs, with no constraints or delay.
        Observable.fromIterable(importUris).subscribe(this::enqueueOneTime, DisposableUtils.LOG_ERROR);
    }

    private void enqueuePeriodic(Uri uri) {
        // Refreshes the scan time before scheduling, as enqueueOneTime does; enqueueRescheduling
        // skips this step.
        removeRecord(uri);

        Customization customization = getController().getCustomization();
        // KEEP leaves an existing periodic job, and its schedule, untouched, so repeated
        // onFamilyLoaded calls do not reset the period. The period comes from the controller's
        // customization in minutes.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                uniqueWorkName(uri),
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AutoImportWorker.class, customization.getAutoImportPeriodMinutes(), TimeUnit.MINUTES)
                        .addTag(periodicWorkName(uri))
                        .setInputData(new Data.Builder().putString("WORK_EXTRA_URI", uri.toString()).build())
                        .build()
        );
    }

    private void enqueueOneTime(Uri uri) {
        removeRecord(uri);

        // Plain enqueue, not unique work, so repeated calls can queue several imports for the same
        // URI.
        WorkManager.getInstance(appContext).enqueue(new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                .addTag("AutoImportWork")
                .setInputData(new Data.Builder().putString("WORK_EXTRA_URI", uri.toString()).build())
                .build());
    }

    private void enqueueRescheduling(Uri uri) {
        // Cancels the earlier trigger request for this URI before adding a new one, keeping at
        // most one armed trigger per URI from this path.
        WorkManager.getInstance(appContext).cancelAllWorkByTag(oneTimeWorkName(uri));
        WorkManager.getInstance(appContext).enqueue(new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                .setConstraints(new Constraints.Builder()
                        .addContentUriTrigger(uri, true)
                        .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
                        .setTriggerContentMaxDelay(30, TimeUnit.SECONDS)
                        .build())
                .setInputData(new Data.Builder()
                        .putString("WORK_EXTRA_URI", uri.toString())
                        .putBoolean("WORK_EXTRA_RESCHEDULE_CONTENT_URI", true)
                        .build())
                .addTag(oneTimeWorkName(uri))
                .build());
    }

    private void removeRecord(Uri uri) {
        Controller controller = getController();
        // Keyed by the URI string, the same key MediaImporter uses for its stored timestamp.
        controller.getMediaSourceManager().refreshScanTime(uri.toString());
    }

    private Controller getController() {
        return AppInitializer.getInstanceForContext(appContext).getController();
    }

    private UriObserver createUriSource(Uri uri) {
        return new UriObserver(appContext, uri);
    }

    private Observable<Uri> getUriStream(UriObserver src) {
        return src.observeChanges();
    }

}
