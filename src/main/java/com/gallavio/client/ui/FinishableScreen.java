/*
 * Screen contract that can be finished and receives open and close callbacks.
 */
package com.gallavio.client.ui;

public interface FinishableScreen extends ScreenContext {

    void finish();
    void onOpen();
    void onClose();
}
