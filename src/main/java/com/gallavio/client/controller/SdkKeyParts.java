package com.gallavio.client.controller;

/**
 * The parts of an encrypted SDK key as they are stored: the cipher key, the IV and the cipher
 * text, each Base64 encoded.
 */
public class SdkKeyParts {

    public final String key;
    public final String iv;
    public final String data;

    public SdkKeyParts(String key, String iv, String data) {
        this.key = key;
        this.iv = iv;
        this.data = data;
    }
}
