/*
 * Records whether any configuration-change message arrived on the event bus between two calls, and
 * logs one analytics event when it did. unregister() subscribes to ConfigurationChangeMessage and
 * clears the flag, and each such message then sets the flag. register() unsubscribes and logs
 * WATCHFOLDER_CONF_CHANGED if the flag is set. Only unregister() clears the flag, so calling
 * register() twice without unregister() in between reports the same change twice.
 */
package com.gallavio.client.controller;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.monitor.Monitor;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

public class WatchFolderSelectionController implements BusSubscriber {

    private boolean configChanged;
    private final Monitor eventTracker;

    public WatchFolderSelectionController() {
        this(AnalyticsRegistry.monitor);
    }

    private void markConfigChanged() {
        AppLogger.debug("WatchFolderSelectionScreenController", () -> "Configuration has been changed");
        configChanged = true;
    }

    private void reportAutoUploadChange() {
        AppLogger.debug("WatchFolderSelectionScreenController", () -> "Auto-Upload configuration changed is reported.");
        eventTracker.logEvent(Event.WATCHFOLDER_CONF_CHANGED);
    }

    public void register() {
        // stop listening and report a change received since unregister()
        EventBus.getInstance().unsubscribe(Configuration.ConfigurationChangeMessage.class, this);
        if (configChanged) {
            reportAutoUploadChange();
        }
    }

    public void unregister() {
        // start listening for configuration changes
        EventBus.getInstance().subscribe(Configuration.ConfigurationChangeMessage.class, this);
        configChanged = false;
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    /**
     * Code in the same package or a subclass can pass its own Monitor here; the public constructor
     * passes AnalyticsRegistry.monitor.
     */
    protected WatchFolderSelectionController(Monitor eventTracker) {
        this.eventTracker = eventTracker;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            markConfigChanged();
        }
    }
}
