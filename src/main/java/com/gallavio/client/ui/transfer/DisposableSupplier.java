/*
 * Starts a subscription returning its Disposable; shares milliseconds as the time unit.
 */
package com.gallavio.client.ui.transfer;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public interface DisposableSupplier {

    public Disposable subscribe();

    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

}
