/*
 * Screen contract to enable or disable syncing and to start it.
 */
package com.gallavio.client.ui;

public interface SyncScreen extends ScreenContext {
    void setSyncEnabled(boolean syncEnabled);

    void startSync();
}
