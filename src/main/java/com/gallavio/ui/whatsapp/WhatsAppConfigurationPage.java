/*
 * Supplies the configuration page entry: an icon, the localized menu title, and a click handler.
 * The handler builds the screen intent from WhatsAppScreenDescriptor and starts it through the
 * injected IntentLauncher.
 */
package com.gallavio.ui.whatsapp;

import android.content.Context;

import com.gallavio.client.controller.ConfigurationPageEntry;
import com.gallavio.ui.common.IntentLauncher;

import app.backup.ConfigPageProvider;
import app.messages.MessageResolver;

/**
 * The WhatsApp entry of the configuration page; it opens {@link WhatsAppScreen}.
 */
public class WhatsAppConfigurationPage implements ConfigPageProvider {

    private final Context context;
    private final IntentLauncher intentLauncher;
    private final MessageResolver localization;

    public WhatsAppConfigurationPage(Context context, IntentLauncher intentLauncher, MessageResolver localization) {
        this.context = context;
        this.intentLauncher = intentLauncher;
        this.localization = localization;
    }

    @Override
    public ConfigurationPageEntry getPageEntry() {
        // The intent is built at click time from the stored context, not when the entry is made.
        // The clicked view is ignored.
        return new ConfigurationPageEntry(ConfigurationPageEntry.Icon.whatsapp,
                localization.lookup("menu_whatsapp"),
                view -> intentLauncher.start(context, WhatsAppScreenDescriptor.create().build(context)));
    }
}
