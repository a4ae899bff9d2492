package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

/**
 * Allows components to receive and handle configuration changes in the
 * preference screens. The ConfigurationListener implementation should return true
 * from the isValidConfig() method if the changes in the configuration are valid,
 * false otherwise.
 */
public interface ConfigurationListener {
    /**
     * Called by the preference screen when some configuration changes are made.
     * @param currentConfiguration the new, current configuration
     */
    void onConfigurationChanged(Configuration currentConfiguration);

    /**
     * Checks if the current configuration is valid.
     */
    public boolean isValidConfig();

}
