/*
 * Callback that takes one value and returns nothing.
 */
package com.gallavio.functional;

@FunctionalInterface
public interface ValueConsumer<T> {

    void accept(T t);
    
}
