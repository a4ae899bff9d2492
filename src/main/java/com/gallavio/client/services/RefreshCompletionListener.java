/*
 * Adapts a store refresh to an RxJava Completable. It ignores the start event and completes the
 * emitter on either refresh result unless the subscriber has already disposed.
 */
package com.gallavio.client.services;

import io.reactivex.CompletableEmitter;

class RefreshCompletionListener implements ExternalServiceStore.RefreshCallback {
    final CompletableEmitter emitter;

    RefreshCompletionListener(ExternalServiceStore store, CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onRefreshed(boolean success) {
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }
}
