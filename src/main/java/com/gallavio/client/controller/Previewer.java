/*
 * Opens an item of one fixed source at a position in a query through the screen navigator. Both
 * methods catch and log any exception from navigation, so a failed open is not passed to the
 * caller. openItemWithOption also passes a PreviewerOption to the navigator.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.client.ui.LifecycleScreen;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.util.AppLogger;

public class Previewer {

    private SourceContext item;
    private ScreenNavigator screen;

    public Previewer(SourceContext item, Controller controller) {
        this.item = item;
        this.screen = controller.getUiState();
    }

    public void openItem(SourceQuery query, int position, LifecycleScreen centeringScreen) {
        try {
            screen.openItem(item, query, position, centeringScreen);
        } catch (Exception e) {
            AppLogger.error("Previewer", () -> "Cannot show open item screen", e);
        }
    }

    public void openItemWithOption(SourceQuery query, int position, LifecycleScreen centeringScreen, PreviewerOption option) {
        try {
            screen.openItem(item, query, position, centeringScreen, option);
        } catch (Exception e) {
            AppLogger.error("Previewer", () -> "Cannot show open item screen", e);
        }
    }
}
