/*
 * Callback fired when a wrapped media producer finishes its output.
 */
package com.altarel.IMP.realtimes.engine;

public interface CompletionListener {
    void onCompletion(MediaProducerWrapper mp);
}
