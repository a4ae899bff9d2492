/*
 * Contract for screens that receive a resume callback through onResume2.
 */
package com.gallavio.client.ui;

public interface ResumableScreen {
    public void onResume2();
}
