/*
 * Callback that yields a value on demand, taking no arguments.
 */
package com.gallavio.functional;

public interface ValueSupplier<T> {

    T get();

}
