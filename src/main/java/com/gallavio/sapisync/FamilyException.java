package com.gallavio.sapisync;

/**
 * The server refused a family operation (invite, join, member removal ...), with its error code
 * and message.
 */
public class FamilyException extends SapiException {

    private static final long serialVersionUID = 1L;

    public FamilyException(String code, String message) {
        super(code, message);
    }
}
