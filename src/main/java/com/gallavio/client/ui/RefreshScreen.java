/*
 * Screen contract notified once a refresh has completed on it.
 */
package com.gallavio.client.ui;

public interface RefreshScreen extends ScreenContext {
    void onRefreshed();
}
