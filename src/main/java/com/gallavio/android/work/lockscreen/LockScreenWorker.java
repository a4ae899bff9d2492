/*
 * Periodically sets the device wallpaper to a randomly chosen favorite picture in the background.
 * scheduleWork enqueues a unique daily job that runs only with a network connection, and
 * cancelWork removes it through its tag. doWork builds a LockScreenUpdater from ServiceFactory
 * clients, loads a picture and applies it, asking WorkManager to retry when no picture comes back.
 */
package com.gallavio.android.work.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.AppLogger;

import app.lockscreen.LockScreenUpdater;
import app.di.ServiceFactory;

import java.util.concurrent.TimeUnit;

public class LockScreenWorker extends Worker {

	public LockScreenWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	public static void cancelWork(final Context ctx) {
		AppLogger.info("LockScreenWorker", () -> "Cancelling all pending workers");
		// Matches the tag added in scheduleWork, so this removes the periodic job and any of its
		// pending runs.
		WorkManager.getInstance(ctx).cancelAllWorkByTag("LockScreenWork");
	}

	public static void scheduleWork(final Context ctx) {
		AppLogger.debug("LockScreenWorker", () -> "Scheduling work");
		final WorkManager workManager = WorkManager.getInstance(ctx);
		// KEEP leaves a job already enqueued under the unique name unchanged, so calling
		// scheduleWork again does not restart the 24-hour period.
		final ExistingPeriodicWorkPolicy policy = ExistingPeriodicWorkPolicy.KEEP;
		final PeriodicWorkRequest.Builder builder =
				new PeriodicWorkRequest.Builder(LockScreenWorker.class, 24, TimeUnit.HOURS)
						.addTag("LockScreenWork");

		final Constraints.Builder constraintsBuilder = new Constraints.Builder();
		// Downloading the picture needs the network, so runs wait until a connection is available.
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

		builder.setConstraints(constraintsBuilder.build());
		workManager.enqueueUniquePeriodicWork("LockScreenUniqueWorkName", policy, builder.build());
	}

	@Override
	public Result doWork() {
		AppLogger.debug("LockScreenWorker", () -> "Running work");
		AppInitializer.getInstance();
		LockScreenUpdater lockScreenUpdater = new LockScreenUpdater(
				getApplicationContext(),
				ServiceFactory.createFavoritePicturesClient(),
				ServiceFactory.createImageLoader(getApplicationContext().getApplicationContext()));

		Bitmap bitmap = lockScreenUpdater.loadRandomPicture();
		// A null picture does not count as failure: retry makes WorkManager run this work again
		// after its backoff, instead of waiting for the next daily period.
		if(bitmap == null) {
			AppLogger.debug("LockScreenWorker", () -> "Random favorite picture is null, rescheduling work");
			return Result.retry();
		} else {
			lockScreenUpdater.setWallpaper(bitmap);
			AppLogger.debug("LockScreenWorker", () -> "Change!!");
		}
		return Result.success();
	}
}
