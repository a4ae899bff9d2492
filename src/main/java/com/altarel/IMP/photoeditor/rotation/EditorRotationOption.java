package com.altarel.IMP.photoeditor.rotation;

/**
 * A step of the rotation tool; NONE renders the photo as it stands.
 */
public enum EditorRotationOption {
    NONE,
    ROTATE_LEFT,
    ROTATE_RIGHT,
    FLIP_VERTICAL,
    FLIP_HORIZONTAL
}
