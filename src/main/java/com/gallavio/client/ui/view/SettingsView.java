/*
 * Lifecycle screen that exposes a ViewHandler through getSettings.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.ViewHandler;
import com.gallavio.client.ui.LifecycleScreen;

public interface SettingsView extends LifecycleScreen {

    ViewHandler getSettings();
}
