/*
 * Mapper that is also Serializable, so lambdas targeting it serialize.
 */
package com.gallavio.functional;

import java.io.Serializable;

public interface SerializableFunction<T, R> extends Mapper<T, R>, Serializable {}
