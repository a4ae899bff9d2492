/*
 * Single-method callback that turns a value of one type into another.
 */
package com.gallavio.functional;

public interface Mapper<T, R> {

    R apply(T object);

}
