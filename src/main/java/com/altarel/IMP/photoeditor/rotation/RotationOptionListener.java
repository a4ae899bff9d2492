package com.altarel.IMP.photoeditor.rotation;

/**
 * Receives the rotation options selected by the user
 */
public interface RotationOptionListener {
    void onOptionSelected(EditorRotationOption option);
}
