/*
 * Screen contract notified on connection and able to report whether it is connected.
 */
package com.gallavio.client.ui;

public interface ConnectionScreen extends ScreenContext {
    void onConnected();

    boolean isConnected();
}
