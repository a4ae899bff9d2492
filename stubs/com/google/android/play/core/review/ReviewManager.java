/*
 * Stand-in for Play Core's in-app review manager (com.google.android.play:core), which is not
 * served here; ReviewManagerFactory gives the local implementation. Only the members that the
 * app calls are here.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {

    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
