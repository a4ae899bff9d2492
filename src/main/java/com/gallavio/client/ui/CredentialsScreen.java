package com.gallavio.client.ui;

/**
 * Screen that collects account credentials and the server address.
 */
public interface CredentialsScreen extends ScreenContext {
    void clear();

    String getEmail();

    String getAccountName();

    String getPassword();

    String getServer();

    void setAccountName(String accountName);

    void setServer(String server);

    void setEmail(String email);
}
