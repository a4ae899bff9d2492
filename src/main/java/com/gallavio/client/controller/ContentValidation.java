package com.gallavio.client.controller;

/**
 * Checks on the server the content validation of an uploaded item.
 */
public interface ContentValidation {

    /**
     * Updates the item with the validation status the server gives for it.
     *
     * @param guid the remote id of the item
     * @return true while the server is still validating the item
     */
    boolean validateItem(long guid);
}
