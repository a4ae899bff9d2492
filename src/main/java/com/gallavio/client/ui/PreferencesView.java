package com.gallavio.client.ui;

/**
 * Preferences UI with a lifecycle and accessors for sync, logging and monitor options.
 */
public interface PreferencesView {
    void start();

    void stop();

    void pause();

    void resume();

    void enableLockScreenBackground();

    void disableLockScreenBackground();

    /**
     * Gets the bandwidth saver status
     */
    int getBandwidthSaverStatus();

    /**
     * Gets the roaming status
     */
    int getRoamingStatus();

    int getViewLogLevel();

    /**
     * justRefreshed tells the view whether the configuration was just reloaded.
     */
    ConfigurationListener getSettingsListener(boolean justRefreshed);

    boolean getIsMonitorEnabled();

    boolean getLockScreenBackgroundStatus();

    void setLockScreenBackground(boolean start);

    void setMonitorEnabled(boolean start);

    void setRoamingMode(int roamingMode);

    void setViewLogLevel(int viewLogLevel);

    /**
     * Hide the options that the customization does not show.
     */
    void hideViewLogLevel();

    void hideBandwidthSaver();

    void hideRoaming();

    void hideMonitor();
}
