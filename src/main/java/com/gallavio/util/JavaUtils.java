/*
 * Small helpers for choosing among suppliers, falling back when a supplier fails, and checking for
 * null.
 */
package com.gallavio.util;

import com.gallavio.functional.ValueSupplier;

public class JavaUtils {

  public interface ThrowingSupplier<T> {

    T get() throws Exception;
  }

  /**
   * Calls the suppliers in order and stops at the first non-null result, so later suppliers are
   * never invoked; with no suppliers it returns null.
   */
  public static <T> T firstNonNull(ValueSupplier<T>... suppliers) {
    for (ValueSupplier<T> supplier : suppliers) {
      T t = supplier.get();
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  public static <T> T getOrFallback(ThrowingSupplier<T> supplier, T fallback) {
    // Only a thrown Exception yields the fallback; a supplier that returns null makes this return
    // null.
    T out = fallback;
    try {
      out = supplier.get();
    } catch (Exception e) {
      AppLogger.info("JavaUtils", () -> "Error while retrieving from supplier", e);
    }
    return out;
  }

  public static void requireNotNull(Object t, String msg) {
    if (t == null) {
      throw new NullPointerException(msg);
    }
  }
}
