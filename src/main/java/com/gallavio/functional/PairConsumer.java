/*
 * Callback taking two arguments and returning nothing, for side effects.
 */
package com.gallavio.functional;

@FunctionalInterface
public interface PairConsumer<T, U> {

    void accept(T t, U u);

}
