/*
 * Screen contract for credentials: reads and writes username, password and server URL, reads
 * email, and clears input.
 */
package com.gallavio.client.ui;

public interface CredentialsScreen extends ScreenContext {
    void clear();

    String getEmail();

    String getServerUrl();

    String getPassword();

    String getUsername();

    void setServerUrl(String serverUrl);

    void setPassword(String password);

    void setUsername(String username);
}
