package com.altarel.IMP.photoeditor.markup;

/**
 * The drawing tools of the markup editor: an opaque pen, a see-through pen, a blurring brush, and
 * rectangle and circle shapes.
 */
public enum MarkupToolType {
    SOLID,
    TRANSPARENT,
    BLUR,
    SQUARE,
    CIRCLE;

    /**
     * Pens draw a free path; the other tools place shapes.
     */
    public boolean isPen() {
        return this == SOLID || this == TRANSPARENT || this == BLUR;
    }
}
