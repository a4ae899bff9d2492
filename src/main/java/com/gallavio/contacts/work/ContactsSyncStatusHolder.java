/*
 * Lazily created, synchronized singleton that publishes the contacts sync status through a
 * BehaviorSubject starting at Idle. setStatus pushes new values, and observeStatus replays the
 * latest one to each new subscriber while dropping consecutive repeats.
 */
package com.gallavio.contacts.work;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class ContactsSyncStatusHolder {

    private static ContactsSyncStatusHolder instance;

    private final Subject<ContactsSyncStatus> statusSubject =
        BehaviorSubject.createDefault(ContactsSyncStatus.Idle);

    /**
     * Protected rather than private, so subclasses can be created.
     */
    protected ContactsSyncStatusHolder() {}

    public static synchronized ContactsSyncStatusHolder getInstance() {
        if (instance == null) {
            instance = new ContactsSyncStatusHolder();
        }
        return instance;
    }

    public void setStatus(ContactsSyncStatus status) {
        statusSubject.onNext(status);
    }

    public Observable<ContactsSyncStatus> observeStatus() {
        return statusSubject.distinctUntilChanged();
    }
}
