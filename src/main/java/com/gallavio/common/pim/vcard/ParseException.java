package com.gallavio.common.pim.vcard;

/**
 * Thrown when a vCard, or a part of one, cannot be parsed.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
