/*
 * Callback fired once a wrapped media producer has finished preparing.
 */
package com.altarel.IMP.realtimes.engine;

public interface PreparedListener {
    void onPrepared(MediaProducerWrapper mp, boolean audio);
}
