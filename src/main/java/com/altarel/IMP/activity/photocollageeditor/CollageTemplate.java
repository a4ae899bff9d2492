package com.altarel.IMP.activity.photocollageeditor;

/**
 * Defines a photo collage layout. Consists of a list of cells, each with bounds
 * and associated orientation, as well as general collage attributes, such as border and padding
 * (scale).
 */
final class CollageTemplate {
    private PhotoCollageBorder border;
    private int landscapeCount;
    private int portraitCount;
    private int squareCount;
    private String name;
    private float aspect;
    private TemplateCell[] cells;
    private float scale;
    private boolean enabled;

    /**
     * Creates a template with the given name, number of cells and aspect ratio.
     */
    public CollageTemplate(String name, int cellCount, float aspect) {
        this.border = new PhotoCollageBorder();
        this.name = name;
        this.aspect = aspect;
        cells = new TemplateCell[cellCount];
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the aspect ratio of the collage that uses this template.
     */
    public float getAspect() {
        return aspect;
    }

    public PhotoCollageBorder getBorder() {
        return border;
    }

    public int getCellCount() {
        return cells.length;
    }

    public TemplateCell getCell(int cellIndex) {
        return cells[cellIndex];
    }

    public int getLandscapeCount() {
        return landscapeCount;
    }

    public String getName() {
        return name;
    }

    public int getPortraitCount() {
        return portraitCount;
    }

    public float getScale() {
        return scale;
    }

    public int getSquareCount() {
        return squareCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the cell at the specified {@code index} to the specified bounds.
     */
    public void setCell(int index, double left, double top, double right, double bottom) {
        cells[index] = new TemplateCell(left, top, right, bottom);
    }

    /**
     * This must be called after every cell is set with setCell. Until then the counts stay 0, and
     * a null cell throws NullPointerException.
     */
    public void countOrientations() {
        squareCount = 0;
        portraitCount = 0;
        landscapeCount = 0;

        for (int i = 0; i < cells.length; i++) {
            TemplateCell cell = cells[i];

            // SQUARE, PORTRAIT and LANDSCAPE are the only accepted orientations; any other value
            // is rejected.
            switch (cell.orientation) {
                case SQUARE:
                    squareCount++;
                    break;

                case PORTRAIT:
                    portraitCount++;
                    break;

                case LANDSCAPE:
                    landscapeCount++;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Defines a cell in a collage template. The cell is defined by its bounds
     * (left, top, right, and bottom), and has an associated orientation.
     */
    public final static class TemplateCell {
        double left;
        double top;
        double right;
        double bottom;
        Orientation orientation;

        public TemplateCell(double left, double top, double right, double bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            // The bounds are insets from each edge as fractions of the collage. The cell size is 1
            // minus the two opposite insets; for example, left 0.1 and right 0.4 give a width of
            // 0.5.
            this.orientation = Orientation.fromSize((1.0 - left - right), (1.0 - top - bottom));
        }
    }
}
