/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
 * served here. It keeps the reports in memory and writes them to the Android log; it sends
 * nothing over the network and has no crash handler of its own. Only the members that the app
 * calls are here.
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
