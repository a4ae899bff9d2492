package com.gallavio.client.controller;

/**
 * Raised when the configuration holds no server API version that the client knows.
 */
public class UnknownSapiVersionException extends Exception {

    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
