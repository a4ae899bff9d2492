/*
 * Stand-in for Play Core's in-app review (com.google.android.play:core), which is not served
 * here. There is no Play Store to ask: requesting a review flow succeeds at once, and launching it
 * shows no review screen; both are only counted in memory and written to the Android log, and no
 * network is used. Only the members that the app calls are here.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

import java.util.concurrent.atomic.AtomicInteger;

public class ReviewManagerFactory {

    private static final String TAG = "ReviewManager";

    private static final AtomicInteger requestedFlows = new AtomicInteger();
    private static final AtomicInteger launchedFlows = new AtomicInteger();

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new LocalReviewManager();
    }

    /** Stand-in only: how many review flows were requested in this process. */
    public static int getRequestedFlowCount() {
        return requestedFlows.get();
    }

    /** Stand-in only: how many review flows were launched in this process. */
    public static int getLaunchedFlowCount() {
        return launchedFlows.get();
    }

    private static final class LocalReviewManager implements ReviewManager {

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            requestedFlows.incrementAndGet();
            Log.i(TAG, "review flow requested (stand-in: recorded locally)");
            return new CompletedTask<>(new ReviewInfo(System.currentTimeMillis()), null);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            if (reviewInfo == null) {
                return new CompletedTask<>(null, new IllegalArgumentException("reviewInfo is null"));
            }
            launchedFlows.incrementAndGet();
            Log.i(TAG, "review flow launched for " + activity + " (stand-in: no review screen)");
            return new CompletedTask<>(null, null);
        }
    }

    private static final class CompletedTask<T> extends Task<T> {
        CompletedTask(T result, Exception exception) {
            super(result, exception);
        }
    }
}
