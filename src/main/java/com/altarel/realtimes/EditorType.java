package com.altarel.realtimes;

/**
 * The editor that runs a custom action.
 */
public enum EditorType {
    PHOTO_EDITOR,
    COLLAGES_EDITOR
}
