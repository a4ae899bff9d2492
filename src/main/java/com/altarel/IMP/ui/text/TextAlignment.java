package com.altarel.IMP.ui.text;

/**
 * Horizontal alignment of a story title. Stored in themes by constant name.
 */
public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
