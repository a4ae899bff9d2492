package com.gallavio.util;

import com.gallavio.functional.OptionalValue;
import com.gallavio.functional.ValueSupplier;

public class OptionalUtils {

    /**
     * The value of the Optional is computed by the Supplier passed in param. If the Supplier throws a NPE, the value
     * is initialized to null.
     *
     * @param supplier the value to wrap into an Optional
     * @return an Optional of type T
     */
    public static <T> OptionalValue<T> fromSupplier(ValueSupplier<T> supplier) {
        // Stays null when the supplier throws NullPointerException or returns null; both give the
        // same result.
        T value = null;
        try {
            // Only NullPointerException is caught; any other exception from the supplier reaches
            // the caller.
            value = supplier.get();
        } catch (NullPointerException ignored) {
        }

        return OptionalValue.ofNullable(value);
    }

    /**
     * Unwraps the Optional value, returning null if no value is present.
     *
     * @param optional The optional value to unwrap.
     * @param <T> The type of the optional value.
     * @return The unwrapped value (could be null).
     */
    public static <T> T unwrap(OptionalValue<T> optional) {
        // Maps an absent value back to null, the reverse of fromSupplier.
        return optional.isPresent() ? optional.get() : null;
    }
}
