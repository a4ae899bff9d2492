/*
 * The display states a face view can be in, as named constants.
 */
package com.gallavio.client.ui.view;

public enum FaceView$State {
    HIDDEN,
    NOT_ACCEPTED,
    IMPORT_IN_PROGRESS,
    SHOW_FACES,
    ACTIVATING
}
