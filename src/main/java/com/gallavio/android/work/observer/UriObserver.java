/*
 * Watches a content URI and its descendants and turns every change notification into an RxJava
 * stream. The observer registers itself in its constructor; observeChanges debounces the stream,
 * so a burst of changes emits the URI once, after five quiet seconds.
 */
package com.gallavio.android.work.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class UriObserver extends ContentObserver {

	private final Uri uri;
	private final PublishSubject<Uri> changes = PublishSubject.create();

	public UriObserver(Context context, Uri uri) {
		// Change callbacks are delivered on the main thread.
		super(new Handler(Looper.getMainLooper()));
		this.uri = uri;
		context.getContentResolver().registerContentObserver(uri, true, this);
	}

	public Observable<Uri> observeChanges() {
		return changes.debounce(5, TimeUnit.SECONDS);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Always emits the watched URI, not the changed descendant; subscribers only see changes
		// made after they subscribe.
		changes.onNext(uri);
	}
}
