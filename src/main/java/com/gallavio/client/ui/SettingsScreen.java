/*
 * Credentials screen adding a title, a byte-array icon, and terms, welcome and done callbacks.
 */
package com.gallavio.client.ui;

public interface SettingsScreen extends CredentialsScreen {
    void setTitle(String title);

    String getTitle();

    void setIcon(byte[] data);

    void onTerms();

    void onWelcome();

    void onDone();
}
