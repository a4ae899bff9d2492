/*
 * Callback that receives a timestamp, invoked from the composition thread's handler.
 */
package com.altarel.IMP.realtimes.engine;

public interface TimestampListener {
    void onTimestamp(long timestamp);
}
