/*
 * The display states of a scenes view, including waiting for scenes.
 */
package com.gallavio.client.ui.view;

public enum ScenesView$State {
    HIDDEN,
    SHOW_SCENES,
    WAITING_FOR_SCENES
}
