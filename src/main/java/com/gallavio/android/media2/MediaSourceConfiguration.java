package com.gallavio.android.media2;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;

import app.db.RefreshablePluginConfig;

/**
 * Configuration of a {@link MediaSourcePlugin}: first scan flag, last save location
 * and metadata version.
 */
public class MediaSourceConfiguration extends RefreshablePluginConfig {

    protected boolean firstScanDone = false;

    /**
     * Last location used to save.
     * By default it's initialized to null.
     */
    protected String lastSaveLocation = null;

    /**
     * The version of the underlying metadata.
     */
    protected String metadataVersion = "12";

    /**
     * Basic constructor
     * 
     * @param source The media source plugin
     * @param customization The application customization
     * @param configuration The application configuration
     */
    public MediaSourceConfiguration(MediaSourcePlugin source, Customization customization, Configuration configuration) {
        super(source, customization, configuration);
    }

    @Override
    public void loadFromStorage(SourceConfig config) {
        //
        // Load some configuration data from storage
        //
        int sourceId = source.getId();
        
        StringBuffer firstTimeKey = new StringBuffer("CONF_KEY_FIRST_SCAN_DONE").append("-").append(sourceId);
        firstScanDone = configuration.getBoolean(firstTimeKey.toString(), false);

        StringBuffer lastSaveToLocationKey = new StringBuffer("CONF_KEY_LAST_SAVE_TO_LOCATION").append("-").append(sourceId);
        lastSaveLocation = configuration.getString(lastSaveToLocationKey.toString(), null);
        
        StringBuffer metadataVersionKey = new StringBuffer("CONF_KEY_METADATA_VERSION").append("-").append(sourceId);
        metadataVersion = configuration.getString(metadataVersionKey.toString(), null);

        // If sync source is enabled, check if the metadata version must be upgraded
        if(source.isEnabled()) {
            if(metadataVersion == null) {
                StringBuffer key = new StringBuffer("SYNC_SOURCE_CONFIG_VERSION").append("-").append(sourceId);
                String current = configuration.getString(key.toString(), null);
                if(current == null) {
                    metadataVersion = "12";
                }
            }
            // Any other stored version, including null when an old config version exists, upgrades
            // the store schema from that version and marks the config dirty so save() writes "12".
            if(!"12".equals(metadataVersion)) {
                // We must upgrade the schema and mark the flag as dirty to force saving the new version
                ((MediaSourcePlugin)source).getStore().upgradeSchema(metadataVersion);
                metadataVersion = "12";
                dirty = true;
            }
        }

        // Own values load first so the schema upgrade runs before the base config loads.
        super.loadFromStorage(config);
    }

    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
    }

    /**
     * Save the configuration data the persistent store.
     */
    @Override
    public void save() {
        //
        // Save some configuration data to storage
        //
        int sourceId = source.getId();
        
        StringBuffer firstRunKey = new StringBuffer("CONF_KEY_FIRST_SCAN_DONE").append("-").append(sourceId);
        configuration.setBooleanValue(firstRunKey.toString(), firstScanDone);
        
        StringBuffer lastSaveToLocationKey = new StringBuffer("CONF_KEY_LAST_SAVE_TO_LOCATION").append("-").append(sourceId);
        configuration.setStringWithDefault(lastSaveToLocationKey.toString(), lastSaveLocation);

        StringBuffer metadataVersionKey = new StringBuffer("CONF_KEY_METADATA_VERSION").append("-").append(sourceId);
        configuration.setStringWithDefault(metadataVersionKey.toString(), metadataVersion);

        super.save();
    }

    public String getLastSaveLocation() {
        return lastSaveLocation;
    }

    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    public void setLastSaveLocation(String path) {
        lastSaveLocation = path;
    }
}
