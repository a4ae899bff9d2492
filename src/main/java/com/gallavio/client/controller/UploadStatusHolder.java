package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Utility class to hold upload status
 */
public class UploadStatusHolder {

    private static final UploadStatusHolder INSTANCE = new UploadStatusHolder();
    /**
     * This starts at false, so new subscribers immediately receive false until an upload publishes
     * a value.
     */
    private BehaviorSubject<Boolean> quotaExceededSubject = BehaviorSubject.createDefault(Boolean.FALSE);

    private UploadStatusHolder() {
    }

    public static UploadStatusHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the quota exceed status to the subject
     *
     * @param task {@link ItemUploadTask}
     */
    public void publishQuotaExceeded(ItemUploadTask task) {
        // Each upload task overwrites the last value, so observers see only the most recent task's
        // quota state.
        quotaExceededSubject.onNext(task.isQuotaExceeded());
    }

    /**
     * Returns {@link Observable} with Boolean value
     *
     * @return The observable
     */
    public Observable<Boolean> observe(){
        return quotaExceededSubject;
    }
}
