package com.gallavio.android.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * WorkManager holding the app's own work: what the app enqueues is kept (nothing runs by
 * itself), and run(...) runs one enqueued work as the system would start it, with the input, tags
 * and attempt count of its request, through the app's worker factory.
 */
public final class HeldWork {

    /** The device's time zone that holdAtNoon(...) put aside, until release(). */
    private static TimeZone zone;

    private HeldWork() {
    }

    /** On a device the manifest's startup provider sets WorkManager up before the app starts. */
    public static void hold(Context app) {
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
    }

    /** As hold(...), for work that runs in the day time: the device's clock reads noon until release(). */
    public static void holdAtNoon(Context app) {
        zone = TimeZone.getDefault();
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        hold(app);
    }

    public static void release() {
        WorkManagerImpl.setDelegate(null);
        if (zone != null) {
            TimeZone.setDefault(zone);
            zone = null;
        }
    }

    /** Runs the work on a background thread, as WorkManager does, while the main looper goes on. */
    public static ListenableWorker.Result run(Context app, WorkInfo info) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            WorkSpec spec = background.submit(() -> workManager.getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString())).get();
            WorkerFactory factory = workManager.getConfiguration().getWorkerFactory();
            WorkerParameters params = new WorkerParameters(info.getId(), spec.input, info.getTags(),
                    new WorkerParameters.RuntimeExtras(), spec.runAttemptCount, background, null, factory, null, null);
            Future<ListenableWorker.Result> result = factory.createWorkerWithDefaultFallback(app, spec.workerClassName, params).startWork();
            long end = System.currentTimeMillis() + 30_000;
            while (!result.isDone() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return result.get(1, TimeUnit.SECONDS);
        } finally {
            background.shutdown();
        }
    }
}
