/*
 * Connects a preferences screen to the configuration. loadSettings fills the screen from the
 * configuration and hides options the customization does not support. saveSettings reads the
 * screen back, writes the configuration, analytics preference and lock-screen background, saves
 * each changed visible listener and schedules a save. It also sends logs behind a progress dialog
 * with a result message and opens the watch-folder screen. The visible listeners are computed
 * once, in the constructor.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ConfigurationListener;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.client.ui.PreferencesView;
import com.gallavio.util.Log;

import app.messages.MessageResolver;
import app.db.SourceRegistry;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles user actions from a sync screen. Interacts with the Controller.
 *
 */
public class SyncSettingsController {
    /**
     * Static, so all instances share it; -1 means no progress dialog is showing.
     */
    private static int progressDialogId = -1;
    protected final PreferencesView settingsScreen;
    protected ScreenNavigator messenger;
    protected MessageResolver settings;

    private final Controller controller;
    private final Configuration configuration;
    private final Customization customization;
    private final Activity activity;
    // The list of the items visible in the settings screen
    private Vector<ConfigurationListener> visibleItems = null;

    public SyncSettingsController(Controller controller, PreferencesView screen,
            boolean isFirstSync,
            Activity parent) {
        // Takes the customization, configuration and content store from the controller; the
        // content store is not kept.
        this(controller, controller.getCustomization(),
                controller.getConfiguration(),
                controller.getContentStore(),
                screen, isFirstSync, parent);
    }

    public SyncSettingsController(Controller controller, Customization customization,
            Configuration configuration,
            SourceRegistry contentStore, PreferencesView screen,
            boolean isFirstSync,
            Activity parent) {
        this.controller = controller;
        this.settings = controller.getCoreServices();
        this.messenger = controller.getScreenNavigator();

        this.customization = customization;
        this.configuration = configuration;
        this.settingsScreen = screen;
        this.activity = parent;

        // The visible items are computed only here, so a later change in first-sync status needs a
        // new controller.
        refreshVisibleItems(isFirstSync);
    }

    public void sendLog() {
        new LogSender(controller).send(new LogSender.SendLogCallback() {

            @Override
            public void onStart() {
                String waitMessage = settings.lookup("sendlog_waiting");
                showProgressDialog(waitMessage);
            }

            @Override
            public void onComplete(int errorCode) {
                // Get a message to be displayed to the user based on the
                // error value.
                String msg = null;
                // 0 means success and -2 means not supported; any other code gives the generic
                // error message.
                if(errorCode == 0) {
                    msg = settings.lookup("sendlog_success");
                } else if(errorCode == -2) {
                    msg = settings.lookup("sendlog_not_supported");
                } else {
                    msg = settings.lookup("sendlog_generic_error");
                }
                // The progress dialog is dismissed before the result message is shown.
                dismissProgressDialog();

                // Display the message
                showMessage(msg);
            }

        });
    }

    public void openWatchfolderSelection() {
        Controller.getInstance().getScreenNavigator().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }

    public void saveSettings() {
        if (Log.isLoggable(2)) {
            Log.trace("SyncSettingsScreenController", () -> "Saving sync settings");
        }

        this.configuration.setBandwidthSaverStatus(this.settingsScreen.getBandwidthSaverStatus());
        this.configuration.setRoamingStatus(this.settingsScreen.getRoamingStatus());

        this.configuration.setViewLogLevel(this.settingsScreen.getViewLogLevel());
        AnalyticsRegistry.preferences.setEnabled(this.settingsScreen.getIsMonitorEnabled());

        // Acts only when the screen value differs from the stored one: screen true with stored
        // false enables it, screen false with stored true disables it, and equal values do
        // nothing.
        if (this.settingsScreen.getLockScreenBackgroundStatus() && this.settingsScreen.getLockScreenBackgroundStatus() != configuration
                .getLockScreenBackground()) {
            this.settingsScreen.enableLockScreenBackground();
        } else if (!this.settingsScreen.getLockScreenBackgroundStatus() && this.settingsScreen
                .getLockScreenBackgroundStatus() != configuration.getLockScreenBackground()) {
            this.settingsScreen.disableLockScreenBackground();
        }

        // The stored value is overwritten after the comparison above has used the old value.
        this.configuration.setLockScreenBackground(this.settingsScreen.getLockScreenBackgroundStatus());

        // Update the sources
        if(visibleItems != null) {
            for (Enumeration<ConfigurationListener> it = visibleItems.elements(); it.hasMoreElements();) {
                ConfigurationListener listener = it.nextElement();
                // Only listeners that report a change are saved, and each one writes into the
                // shared configuration.
                if (listener.isChanged()) {
                    listener.save(configuration);
                }
            }
        }

        // The configuration is written later, not at this point.
        configuration.scheduleSave();
    }

    public void loadSettings() {
        if (customization.isLogLevelVisible()) {
            settingsScreen.setViewLogLevel(configuration.getViewLogLevel());
        } else {
            settingsScreen.hideViewLogLevel();
        }

        if (!customization.isBandwidthSaverVisible()) {
            settingsScreen.hideBandwidthSaver();
        }

        // A roaming support value of 0 hides the roaming option; any other value shows the stored
        // mode.
        if (customization.getRoamingSupport() != 0) {
            this.settingsScreen.setRoamingMode(configuration.getRoamingMode());
        } else {
            settingsScreen.hideRoaming();
        }

        if (!customization.isMonitorSettingVisible()) {
            settingsScreen.hideMonitor();
        } else {
            // Shows the current analytics preference when the monitor setting is visible.
            settingsScreen.setMonitorEnabled(AnalyticsRegistry.preferences.isEnabled());
        }

        settingsScreen.setLockScreenBackground(configuration.getLockScreenBackground());
    }

    private void refreshVisibleItems(boolean isFirstSync) {
        if (Log.isLoggable(3)) {
            Log.debug("SyncSettingsScreenController", "Computing list of visible items");
        }

        visibleItems = new Vector<>();

        ConfigurationListener gls = settingsScreen.getSettingsListener(isFirstSync);
        // When the screen has no settings listener, the list stays empty and saveSettings saves no
        // listeners.
        if (null != gls) {
            visibleItems.addElement(gls);
        }
    }

    private void showMessage(String message) {
        messenger.showMessage(message);
    }

    private void showProgressDialog(String message) {
        // Replaces any earlier dialog id without dismissing that dialog.
        progressDialogId = messenger.showProgressDialog(activity, message);
    }

    private void dismissProgressDialog() {
        if (progressDialogId != -1) {
            messenger.dismissProgressDialog(activity, progressDialogId);
            // Resetting to -1 turns a repeated dismiss into a no-op.
            progressDialogId = -1;
        }
    }

}
