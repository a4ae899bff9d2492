/*
 * Callback contract that receives a progress count as a long value.
 */
package com.gallavio.client.ui;

public interface ProgressCallback {
    void onProgress(long n);
}
