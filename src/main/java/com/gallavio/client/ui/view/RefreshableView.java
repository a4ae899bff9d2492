/*
 * Lifecycle screen that can be asked to refresh its content.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.ui.LifecycleScreen;

public interface RefreshableView extends LifecycleScreen {

    void refresh();
}
