/*
 * Callback that reports a media producer error with two error values.
 */
package com.altarel.IMP.realtimes.engine;

public interface ErrorListener {
    boolean onError(MediaProducerWrapper mp, int what, long extra);
}
