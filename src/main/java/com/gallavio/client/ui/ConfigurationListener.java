package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

/**
 * Allows components to receive and handle configuration changes in the
 * preference screens. The ConfigurationListener implementation should return true
 * from the isChanged() method if its settings were changed, so that save stores them,
 * false otherwise.
 */
public interface ConfigurationListener {
    /**
     * Called by the preference screen to store the changes made into the configuration.
     * @param currentConfiguration the new, current configuration
     */
    void save(Configuration currentConfiguration);

    /**
     * Checks if the settings were changed.
     */
    public boolean isChanged();

}
