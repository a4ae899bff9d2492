/*
 * ValueSupplier that is also Serializable, so lambdas targeting it serialize.
 */
package com.gallavio.functional;

import java.io.Serializable;

public interface SerializableSuppleir<T> extends ValueSupplier<T>, Serializable {
}
