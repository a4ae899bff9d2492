package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.widget.LinearLayout;

import com.gallavio.client.configuration.Configuration;

/**
 * Settings panel of a source, shown in the source's settings page. With auto save, a change is
 * stored as soon as it is made.
 */
public abstract class SourceSettingsView extends LinearLayout {

    protected final Activity activity;
    protected Configuration configuration;
    private boolean autoSave;

    public SourceSettingsView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    /**
     * Shows the settings stored in the configuration. A refresh also reads again what the panel
     * shows about the source.
     */
    public void loadSettings(Configuration configuration, boolean refresh) {
        this.configuration = configuration;
        applySettings(refresh);
    }

    /**
     * Fills the panel from the configuration.
     */
    protected abstract void applySettings(boolean refresh);

    /**
     * Called when the page of the panel goes away.
     */
    public void onShown() {
    }
}
