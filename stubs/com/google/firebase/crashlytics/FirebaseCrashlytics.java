/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The registry
 * serves 18.4.3; tried here with play-services-tasks 16.0.1 excluded and the newer Firebase
 * parts it needs (firebase-common 20.3.3, firebase-encoders-json 18.0.1, play-services-basement
 * 18.0.0 and -tasks 18.0.1), it loads under Robolectric but stops the app's start: "The
 * Crashlytics build ID is missing", an id that only the Crashlytics Gradle plugin writes into the
 * app, which this Maven build has not. It keeps the reports in memory and writes them to the
 * Android log; it sends nothing over the network and has no crash handler of its own. Only the
 * members that the app calls are here.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Records a non-fatal report: kept in memory and logged; a null throwable is ignored.
     */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null, ignored");
            return;
        }
        synchronized (recordedExceptions) {
            recordedExceptions.add(throwable);
        }
        Log.w(TAG, "non-fatal recorded locally (user " + userId + ")", throwable);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    /** Stand-in only: the reports recorded so far, oldest first. */
    public List<Throwable> getRecordedExceptions() {
        synchronized (recordedExceptions) {
            return Collections.unmodifiableList(new ArrayList<>(recordedExceptions));
        }
    }

    /** Stand-in only: the user id last set. */
    public String getUserId() {
        return userId;
    }
}
