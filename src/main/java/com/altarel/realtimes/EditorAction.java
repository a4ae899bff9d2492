package com.altarel.realtimes;

/**
 * The action that an editor hands to the application's {@link EditorCustomAction}.
 */
public enum EditorAction {
    CUSTOM_ACTION
}
