/*
 * Callback fired when a seek on a wrapped producer completes.
 */
package com.altarel.IMP.realtimes.engine;

public interface SeekListener {
    void onSeekComplete(MediaProducerWrapper mp);
}
