package com.gallavio.client.engine;

/**
 * Client actions that a client-action URI can carry; UNSUPPORTED stands for any path that is not
 * known.
 */
public enum ClientAction {
    UNSUPPORTED,
    FAMILY_INVITE,
    GOTO_SCREEN,
    JOIN_LABEL,
    EMAIL_VALIDATION,
    PROMOTION
}
