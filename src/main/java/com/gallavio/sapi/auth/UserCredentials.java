/*
 * Mutable username, password and domain triple used by the authentication strategies; equality
 * compares all three values.
 */
package com.gallavio.sapi.auth;

public class UserCredentials {
    // PRIVATE ATTRIBUTES *****************************************************
    private String username;
    private String password;
    /**
     * domain has no setter, so it stays fixed after construction, while clearCredentials can blank
     * username and password.
     */
    private String domain;

    
    // PUBLIC METHODS *********************************************************
    public UserCredentials(final String username, final String password, final String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object object) {
        // super.equals is identity, so the same instance matches before any field is read.
        if (super.equals(object)) return true;
        if (!(object instanceof UserCredentials)) return false;
        UserCredentials credentials = (UserCredentials) object;
        // Fields are compared password, then username, then domain, each by calling equals on this
        // instance's value, which therefore must be non-null.
        if (!this.getPassword().equals(credentials.getPassword())) return false;
        if (!this.getUsername().equals(credentials.getUsername())) return false;
        if (!this.getDomain().equals(credentials.getDomain())) return false;
        return true;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }
}
