/*
 * Decides whether the family snackbar counts as unread by comparing two timestamps held in a
 * key-value store: when it was last read and when the last sync happened. markRead and markSynced
 * each write the current wall-clock time under their own key on the io scheduler.
 * isUnreadBeforeSync combines both reads.
 */
package com.gallavio.client.controller;

import app.store.Store;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class FamilySnackbarNotificationController {

    private static final String STORE_READ_KEY = "FamilySnackbarNotificationControllerSTORE_READ_KEY";
    private static final String STORE_SYNC_KEY = "FamilySnackbarNotificationControllerSTORE_SYNC_KEY";
    private Store store;

    public FamilySnackbarNotificationController() {
        this(Controller.getInstance().getNotifier());
    }

    public FamilySnackbarNotificationController(Store store) {
        this.store = store;
    }

    private Maybe<Long> getLastReadTime() {
        return store.getMaybe(STORE_READ_KEY, Long.class);
    }

    private Maybe<Long> getLastSyncTime() {
        return store.getMaybe(STORE_SYNC_KEY, Long.class);
    }

    public Single<Boolean> isUnreadBeforeSync() {
        // A missing timestamp counts as 0. A recorded sync with no read yet therefore reports
        // true, while with neither stored 0 < 0 gives false.
        return Single.zip(getLastReadTime().defaultIfEmpty(0L).toSingle(),
                getLastSyncTime().defaultIfEmpty(0L).toSingle(),
                (lastReadTime, lastSyncTime) -> lastReadTime < lastSyncTime);
    }

    public Completable markRead() {
        // The wall-clock time is written on the io scheduler.
        return Completable.fromAction(() -> store.put(STORE_READ_KEY, System.currentTimeMillis()))
                .subscribeOn(Schedulers.io());
    }

    public Completable markSynced() {
        // Mirrors markRead with the sync key; nothing is written until the Completable is
        // subscribed.
        return Completable.fromAction(() -> store.put(STORE_SYNC_KEY, System.currentTimeMillis()))
                .subscribeOn(Schedulers.io());
    }
}
