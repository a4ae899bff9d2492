package com.gallavio.util.rx;

import com.gallavio.util.AppLogger;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;

/**
 * Global RxJava error handler: errors that cannot be delivered to a subscriber (because it was
 * already disposed or has no error callback) are logged instead of crashing the application.
 */
public class RxErrorHandler implements Consumer<Throwable> {

    private static final String TAG_LOG = "RxErrorHandler";

    @Override
    public void accept(Throwable throwable) {
        Throwable error = throwable instanceof UndeliverableException && throwable.getCause() != null
                ? throwable.getCause() : throwable;
        AppLogger.error(TAG_LOG, () -> "Undeliverable error: " + error, error);
    }
}
