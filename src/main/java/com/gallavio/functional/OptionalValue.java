/*
 * Holds at most one non-null value, with a null field as the empty state. Static factories build
 * it, and callers test it with isPresent, read it with get or orElse, act on it with ifPresent, or
 * transform it with map and flatMap. Equality and hash code follow the held value.
 */
package com.gallavio.functional;

import java.util.NoSuchElementException;
import java.util.Objects;

public class OptionalValue<T> {

    private T value = null;

    private OptionalValue(){}

    /**
     * Accepts null like ofNullable and gives an empty instance, where java.util.Optional.of would
     * throw.
     */
    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<T>(value);
    }

    public static <T> OptionalValue<T> empty() {
        return new OptionalValue<T>();
    }

    public interface PresentConsumer<T> {
        void apply(T object);
    }

    public void ifPresent(PresentConsumer<T> consumer) {
        T v = value;
        if(v != null) {
            consumer.apply(v);
        }
    }

    @Override
    public boolean equals(Object o) {

        if(this == o) return true;

        // Only exact OptionalValue instances compare; two empties are equal, otherwise the held
        // values decide via equals.
        if(o == null || OptionalValue.class != o.getClass()) return false;
        OptionalValue other = (OptionalValue)o;

        boolean equals;

        T v = value;
        Object otherValue = other.value;
        if(v != null) {
            equals = v.equals(otherValue);
        }
        else {
            equals = otherValue == null;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        T v = value;
        return v != null ? v.hashCode() : 0;
    }

    public static <T> OptionalValue<T> ofNullable(T value) {
        return new OptionalValue<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    private OptionalValue(T value) {
        this.value = value;
    }

    public T get() {
        T v = value;
        if(v == null) {
            throw new NoSuchElementException("No value present");
        }
        else {
            return v;
        }
    }

    public <U> OptionalValue<U> map(Mapper<? super T, ? extends U> mapper) {
        T v = value;
        if(v == null) {
            return OptionalValue.empty();
        }
        else {
            // A null from the mapper gives an empty result, e.g. mapping "a" to null yields empty.
            return OptionalValue.ofNullable(mapper.apply(v));
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * The mapper must return a non-null OptionalValue of the same type, else NullPointerException;
     * an empty source skips the mapper but still rejects a null mapper.
     */
    public OptionalValue<T> flatMap(Mapper<? super T, OptionalValue<T>> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return OptionalValue.empty();
        } else {
            return Objects.requireNonNull(mapper.apply(value));
        }
    }
}
