/*
 * Keeps one screen in step with its source. The screen is reloaded whenever the owner calls
 * onResume or onPause. While registered on the bus, RefreshMessages for this source make the grid
 * view's settings reload their items. registerRefreshListener and unregisterRefreshListener are
 * called in pairs, so the bus drops this subscriber when the screen goes away.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.ViewScreen;
import com.gallavio.client.ui.view.MediaGridView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

public class ScreenRefreshListener implements BusSubscriber {

    protected ViewScreen screen;
    protected SourceContext source;
    protected ScreenNavigator screenManager;

    public ScreenRefreshListener(Controller controller, ViewScreen screen, SourceContext source) {
        this.screen = screen;
        this.source = source;
        this.screenManager = controller.getUiState();
    }

    private void refreshScreen() {
        screenManager.reloadScreen(screen);
    }

    public void onInit() {
    }

    public void onResume() {
        refreshScreen();
    }

    public void onPause() {
        refreshScreen();
    }

    public void registerRefreshListener() {
        BusRegistry.register(RefreshMessage.class, this);
    }

    public void unregisterRefreshListener() {
        BusRegistry.unregister(RefreshMessage.class, this);
    }

    /**
     * Skipped when the screen has no grid view state.
     */
    protected void refreshView() {
        MediaGridView viewState = screen.getViewState();
        if (viewState != null) {
            viewState.getSettings().refreshItems();
        }
    }

    @Override
    public void onBusMessage(BusMessage msg) {
        // The outer check admits codes 0, 1 and 2, but the inner one needs code 1 and the same
        // SourceContext instance (a reference comparison). Only code-1 messages for this source
        // refresh the view.
        if (msg instanceof RefreshMessage) {
            RefreshMessage message = (RefreshMessage) msg;
            int refreshCode = message.getCode();
            if (refreshCode == 0 || refreshCode == 1 || refreshCode == 2)
                if (message.getSource() == source && message.getCode() == 1)
                    refreshView();
        }
    }

    /**
     * Tells the bus this handler need not run on the main thread.
     */
    @Override
    public boolean isMainThreadRequired() {
        return false;
    }
}
