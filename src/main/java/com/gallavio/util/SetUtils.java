package com.gallavio.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {

  /**
   * Intersect two sets
   *
   * @return intersection set
   */
  public static <T> Set<T> intersect(final Set<T> a, final Set<T> b) {
    // Copies a so neither input is changed.
    Set<T> intersection = new HashSet<>(a);
    intersection.retainAll(b);
    return intersection;
  }

  /**
   * Compute difference between two sets
   *
   * @return difference set
   */
  public static <T> Set<T> difference(final Set<T> a, final Set<T> b) {
    // Elements of a not in b; inputs are left unchanged.
    Set<T> difference = new HashSet<>(a);
    difference.removeAll(b);
    return difference;
  }
}
