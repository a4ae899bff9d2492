/*
 * Immutable description of one entry on a configuration page: an icon, a title, a click handler
 * and a highlight flag, all fixed at construction.
 */
package com.gallavio.client.controller;

import android.view.View;

public class ConfigurationPageEntry {

    public enum Icon {
        call_log, app_list, settings, help, about, contacts, sms, privacy, whatsapp
    }

    private final Icon icon;
    private final String title;
    private final View.OnClickListener clickListener;
    private final boolean highlighted;

    public ConfigurationPageEntry(Icon icon, String title, View.OnClickListener clickListener) {
        // Entries built without the flag are not highlighted.
        this(icon, title, clickListener, false);
    }

    public Icon getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    @Override
    public String toString() {
        // toString returns the title, so any code that renders the entry as text shows only its
        // title, which may be null.
        return title;
    }

    public ConfigurationPageEntry(Icon icon, String title, View.OnClickListener clickListener, boolean highlighted) {
        this.icon = icon;
        this.title = title;
        this.clickListener = clickListener;
        this.highlighted = highlighted;
    }

}
