/*
 * ContentObserver that registers itself, including descendant URIs, as soon as it is constructed.
 * It republishes every change notification as the observed URI on a subject, and exposes that as a
 * stream debounced by five seconds. The caller must unregister it, as ContactsSyncScheduler does
 * on dispose.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class ContactsUriObserver extends ContentObserver {
    private final PublishSubject<Uri> changeSubject = PublishSubject.create();

    private final Uri uri;

    public ContactsUriObserver(Context context, Uri uri) {
        // The main-looper handler means onChange is delivered on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.uri = uri;

        context.getContentResolver()
            .registerContentObserver(uri, true, this);
    }

    public Observable<Uri> getDebouncedChanges() {
        // A burst of changes, for example ten edits a second apart, emits one URI five seconds
        // after the last edit.
        return changeSubject.debounce(5, TimeUnit.SECONDS);
    }

    @Override
    public void onChange(boolean selfChange) {
        changeSubject.onNext(uri);
    }
}
