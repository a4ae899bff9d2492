/*
 * Callback that receives a status code for the label with the given id.
 */
package com.gallavio.client.controller;

public interface LabelEventListener {
    void onLabelStatus(Long labelId, int status);
}
