package com.gallavio.util;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Utility helpers for RxJava disposables, actions, consumers and streams.
 */
public class DisposableUtils {

    public static final Action EMPTY_ACTION = () -> {
    };
    public static final Runnable EMPTY_RUNNABLE = () -> {
    };
    /**
     * Drops every error without any trace.
     */
    public static final Consumer<? super Throwable> EMPTY_ERROR_CONSUMER = throwable -> {
    };
    public static final Consumer<? super Throwable> LOG_ERROR = throwable -> AppLogger.error("RXUtils", throwable::getMessage, throwable);

    public static final Predicate<Boolean> IDENTITY_PREDICATE = b -> b;

    static {
        Predicate negate = (Predicate<Boolean>) b -> !b;
    }

    public static <T> Consumer<T> emptyConsumer() {
        // A new no-op instance on each call.
        return (T t) -> {
        };
    }

    /**
     * Disposed and returns null if a disposable object is provided
     *
     * @param disposable the disposable to dispose
     * @return null
     */
    public static Disposable disposeQuietly(Disposable disposable) {
        // Calls dispose only on a non-null object that is not yet disposed. Returning null lets
        // callers clear their field in the same statement.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        return null;
    }

    /**
     * Rxjava2 MAYBE operator. <br>
     * When passed a not <b>null</b> value it returns a MAYBE EMITTING the value, otherwise an empty MAYBE. <br>
     *
     * @param value a nullable value of type T.
     * @param <T> the type of the value
     * @return an empty MAYBE if value is null, a MAYBE emitting the value otherwise
     */
    public static <T> io.reactivex.Maybe<T> maybeOf(T value) {
        return value == null ? io.reactivex.Maybe.empty() : io.reactivex.Maybe.just(value);
    }

    /**
     * Disposes the given composite if it is not disposed yet.
     * @param composite the composite to dispose
     * @return null
     */
    public static io.reactivex.disposables.CompositeDisposable disposeQuietly(io.reactivex.disposables.CompositeDisposable composite) {
        // Same null and already-disposed checks as the other overload, and null is returned for
        // the same reason.
        if (composite != null && !composite.isDisposed()) {
            composite.dispose();
        }
        return null;
    }

    /**
     * Checks if the values contained in the input Observable<? extends Comparable> are incrementally increasing.
     *
     * @param source The Observable
     * @return An Observable<Boolean>. The first emitted element is discarded.
     */
    public static io.reactivex.Observable<Boolean> isIncreasing(io.reactivex.Observable<? extends Comparable> source) {
        // Each pair holds the previous and the current value. Equal neighbours and null values
        // give false. skip(1L) drops the seed pair of two nulls. The first source value still maps
        // to false because it has no predecessor.
        return source
                .scan(new Pair<Comparable, Comparable>(null, null), (pair, next) -> new Pair<>(pair.getRight(), next))
                .map(pair -> pair.getLeft() != null && pair.getRight() != null && pair.getRight().compareTo(pair.getLeft()) > 0)
                .skip(1L);
    }
}
