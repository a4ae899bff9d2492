package com.gallavio.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Consumer;
import io.reactivex.MaybeTransformer;

/**
 * Collection of utilities for rx operations debugging.
 */
public class RxLogUtils {

    /**
     * Log all Observable events.
     *
     * @param parentClassName the caller class name that will be used as tag to filter the logs with
     * @param <T> generic type of the Observable
     * @return composed Observable
     */
    public static <T> ObservableTransformer<T, T> logAllEvents(String parentClassName) {
        // Logs subscribe, each item, error and completion under a tag built from the caller name;
        // items and errors must have non-null toString.
        return observable -> observable.doOnSubscribe(
                disposable -> AppLogger.debug(parentClassName + " RxLog onSubscribe:", String.valueOf(disposable.hashCode())))
                .doOnNext(element -> AppLogger.debug(parentClassName + " RxLog onNext:", element.toString()))
                .doOnError(element -> AppLogger.debug(parentClassName + " RxLog onError:", element.toString()))
                .doOnComplete(() -> AppLogger.debug(parentClassName + " RxLog onCompleted", ""));
    }

        /**
         * Log all Single Errors.
         *
         * @param parentClassName the caller class name that will be used as tag to filter the logs with
         * @param <T>             generic type of the Observable
         * @return composed Observable
         */
    public static <T> SingleTransformer<T, T> logSingleErrors(String parentClassName) {
        // Logs a Single's error using its own message; the error still propagates downstream.
        return single -> single
                .doOnError(t -> AppLogger.error(parentClassName + " RxLog onError:", t.getMessage(), t));

    }

    /**
     * Log all Observable errors.
     *
     * @param parentClassName the caller class name that will be used as tag to filter the logs with
     * @param <T>             generic type of the Observable
     * @return composed Observable
     */
    public static <T> ObservableTransformer<T, T> logObservableErrors(String parentClassName) {
        // Logs the error and passes it on unchanged.
        return observable -> observable
                .doOnError(t -> AppLogger.error(parentClassName + " RxLog onError:", t.getMessage(), t));
    }

        /**
         * Log all Single Errors.
         *
         * @param parentClassName the caller class name that will be used as tag to filter the logs with
         * @param message         log message, to add more info
         * @param <T>             generic type of the Observable
         * @return composed Observable
         */
    public static <T> SingleTransformer<T, T> logSingleErrorsWithMessage(String parentClassName,
        String message) {
        // Same as logSingleErrors but logs the given message instead of the throwable's.
        return single -> single
            .doOnError(t -> AppLogger.error(parentClassName + " RxLog onError:", message, t));

    }

    /**
     * Log all Observable errors.
     *
     * @param parentClassName the caller class name that will be used as tag to filter the logs with
     * @param message         log message, to add more info
     * @param <T>             generic type of the Observable
     * @return composed Observable
     */
    public static <T> ObservableTransformer<T, T> logObservableErrorsWithMessage(String parentClassName,
        String message) {
        // Logs the given message with the throwable; the error is not swallowed.
        return observable -> observable
            .doOnError(t -> AppLogger.error(parentClassName + " RxLog onError:", message, t));
    }

    /**
     * Log all Observable errors.
     *
     * @param parentClassName the caller class name that will be used as tag to filter the logs with
     * @param message         log message, to add more info
     * @param <T>             generic type of the Observable
     * @return composed Observable
     */
    public static <T> MaybeTransformer<T, T> logMaybeErrorsWithMessage(String parentClassName,
        String message) {
        // Maybe counterpart; the cast selects the error-callback overload.
        return observable -> observable
            .doOnError((Consumer<Throwable>) t -> AppLogger.error(parentClassName + " RxLog onError:", message, t));
    }
}
