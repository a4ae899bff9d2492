/*
 * Builds the catalogue of collage layouts. Each static method creates one CollageTemplate from a
 * name string, a cell count and a third constructor value. It then places every cell by its four
 * fractional insets, calls countOrientations once all cells are placed, and appends the template
 * to the list the caller passes in. The methods share no state besides that list, so the caller's
 * call order sets the list order, and calling a method twice appends a second template with the
 * same name. A few layouts are switched off with setEnabled(false) before their cells are set.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.List;

// Each cell is set as fractional insets from the collage's left, top, right and bottom edges.
final class LayoutTemplates {

    /**
     * Three full-width strips, each a third of the height: cell 0 spans from the top to 1/3, cell
     * 1 from 1/3 to 2/3, and cell 2 from 2/3 to the bottom.
     */
    static void addLayout3UpLT(List<CollageTemplate> templates) {
        // The count 3 matches the cell indices 0 to 2 set below; every method here keeps this
        // count equal to its number of setCell calls, with each index from 0 to count - 1 set
        // exactly once.
        CollageTemplate newTemplate = new CollageTemplate("3-up-l-t", 3, 1);
        // Marked disabled right after construction, yet its cells are still filled in and it is
        // still appended, so it keeps its place in the list.
        newTemplate.setEnabled(false);
        // The arguments after the index are left, top, right and bottom. A cell's width is 1 -
        // left - right and its height is 1 - top - bottom, so cell 0 here is 1 wide and 1 - 2/3 =
        // 1/3 high.
        newTemplate.setCell(0, 0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(1, 0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(2, 0, 2.0 / 3.0, 0, 0);
        // Called only after every cell index has been set, so it works on the finished layout
        // rather than a partly filled one.
        newTemplate.countOrientations();
        // Adding comes last, so the list never holds a template whose cells are still unset.
        templates.add(newTemplate);
    }

    /**
     * Cell 0 takes the bottom half across the full width (top inset 1/2, the other insets 0);
     * cells 1 and 2 split the top half into left and right quarters, each 1/2 wide and 1/2 high.
     */
    static void addLayout3UpLH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("3-up-l-h", 3, 1);
        newTemplate.setCell(0, 0, 1.0 / 2.0, 0, 0);
        newTemplate.setCell(1, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(2, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Vertical counterpart of the strip layout: three full-height columns, each 1/3 wide; for
     * example cell 1 gives a width of 1 - 1/3 - 1/3 = 1/3.
     */
    static void addLayout3UpPT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("3-up-p-t", 3, 1);
        // Disabled in the same way as the horizontal strips; it is still built and added.
        newTemplate.setEnabled(false);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 1.0 / 3.0, 0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 fills the right half at full height; cells 1 and 2 stack in the left half, cell 1 on
     * top (bottom inset 1/2) and cell 2 below it (top inset 1/2).
     */
    static void addLayout3UpPH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("3-up-p-h", 3, 1);
        newTemplate.setCell(0, 1.0 / 2.0, 0, 0, 0);
        newTemplate.setCell(1, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(2, 0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Flipped top to bottom from the bottom-half layout: cell 0 is now the full-width top half,
     * and cells 1 and 2 share the bottom half.
     */
    static void addLayout3UpLHM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("3-up-l-h-m", 3, 1);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.setCell(2, 1.0 / 2.0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Mirror of the right-half layout: cell 0 takes the left half at full height, and cells 1 and
     * 2 stack in the right half.
     */
    static void addLayout3UpPHM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("3-up-p-h-m", 3, 1);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(2, 1.0 / 2.0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Even 2x2 grid in reading order: cells 0 and 1 form the top row and cells 2 and 3 the bottom
     * row, each 1/2 by 1/2.
     */
    static void addLayout4UpH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-h", 4, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(2, 0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.setCell(3, 1.0 / 2.0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 fills the left 2/3 at full height (right inset 1/3); cells 1 to 3 stack in the right
     * third, with top and bottom insets stepping by 1/3 so that each is 1/3 high.
     */
    static void addLayout4UpPT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-p-t", 4, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 0);
        // A top inset of 1/3 and a bottom inset of 1/3 make this the middle slot of the right
        // column, 1 - 1/3 - 1/3 = 1/3 high.
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(2, 2.0 / 3.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(3, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Left-right mirror of the previous layout: cell 0 fills the right 2/3, and cells 1 to 3 stack
     * in the left third.
     */
    static void addLayout4UpPTM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-p-t-m", 4, 1.0f);
        newTemplate.setCell(0, 1.0 / 3.0, 0, 0, 0);
        newTemplate.setCell(1, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(2, 0, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(3, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 spans the full width over the top 2/3; cells 1 to 3 sit side by side in the bottom
     * third, from left to right.
     */
    static void addLayout4UpLT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-l-t", 4, 1.0f);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 3.0);
        newTemplate.setCell(1, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(2, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(3, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Top-bottom mirror of the previous layout: cell 0 covers the bottom 2/3 (top inset 1/3), and
     * cells 1 to 3 line up in the top third.
     */
    static void addLayout4UpLTM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-l-t-m", 4, 1.0f);
        newTemplate.setCell(0, 0, 1.0 / 3.0, 0, 0);
        newTemplate.setCell(1, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(2, 1.0 / 3.0, 0, 1.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(3, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Two columns with staggered splits. The left column has the 1/3-high cell 2 above the
     * 2/3-high cell 0, and the right column has the 2/3-high cell 1 above the 1/3-high cell 3, so
     * the cell indices do not follow reading order.
     */
    static void addLayout4UpPHPh(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("4-up-p-h-ph", 4, 1);
        newTemplate.setCell(0, 0, 1.0 / 3.0, 1.0 / 2.0, 0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 1.0 / 3.0);
        newTemplate.setCell(2, 0, 0, 1.0 / 2.0, 2.0 / 3.0);
        newTemplate.setCell(3, 1.0 / 2.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * The left half is split into two 1/2-high cells (0 and 1), and the right half holds three
     * 1/3-high cells (2 to 4); for example cell 3 runs from a top of 1/3 down to 1 - 1/3 = 2/3.
     */
    static void addLayout5UpLHT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-l-h-t", 5, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.setCell(2, 1.0 / 2.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(3, 1.0 / 2.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(4, 1.0 / 2.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * The top half holds two side-by-side cells; the bottom half is cut into three columns 1/3
     * wide, cells 2 to 4 from left to right.
     */
    static void addLayout5UpPHT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-p-h-t", 5, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(2, 0, 1.0 / 2.0, 2.0 / 3.0, 0);
        newTemplate.setCell(3, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0, 0);
        newTemplate.setCell(4, 2.0 / 3.0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 fills the right 3/4 at full height; cells 1 to 4 stack in the left quarter, each 1/4
     * high, with top insets 0, 1/4, 2/4 and 3/4.
     */
    static void addLayout5UpPQM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-p-q-m", 5, 1.0f);
        newTemplate.setCell(0, 1.0 / 4.0, 0, 0, 0);
        newTemplate.setCell(1, 0, 0, 3.0 / 4.0, 3.0 / 4.0);
        newTemplate.setCell(2, 0, 1.0 / 4.0, 3.0 / 4.0, 2.0 / 4.0);
        newTemplate.setCell(3, 0, 2.0 / 4.0, 3.0 / 4.0, 1.0 / 4.0);
        newTemplate.setCell(4, 0, 3.0 / 4.0, 3.0 / 4.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Mirror of the previous layout: cell 0 takes the left 3/4, and cells 1 to 4 stack in the
     * right quarter.
     */
    static void addLayout5UpPQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-p-q", 5, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 4.0, 0);
        newTemplate.setCell(1, 3.0 / 4.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(2, 3.0 / 4.0, 1.0 / 4.0, 0, 2.0 / 4.0);
        newTemplate.setCell(3, 3.0 / 4.0, 2.0 / 4.0, 0, 1.0 / 4.0);
        newTemplate.setCell(4, 3.0 / 4.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 covers the bottom 3/4 across the full width; cells 1 to 4 form a row of quarters
     * along the top, each 1/4 wide and 1/4 high.
     */
    static void addLayout5UpLQM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-l-q-m", 5, 1.0f);
        newTemplate.setCell(0, 0, 1.0 / 4.0, 0, 0);
        newTemplate.setCell(1, 0, 0, 3.0 / 4.0, 3.0 / 4.0);
        newTemplate.setCell(2, 1.0 / 4.0,  0, 2.0 / 4.0, 3.0 / 4.0);
        newTemplate.setCell(3, 2.0 / 4.0, 0, 1.0 / 4.0, 3.0 / 4.0);
        newTemplate.setCell(4, 3.0 / 4.0, 0, 0, 3.0 / 4.0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Top-bottom mirror of the previous layout: cell 0 fills the top 3/4, and the row of quarters
     * sits along the bottom.
     */
    static void addLayout5UpLQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-l-q", 5, 1.0f);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 4.0);
        newTemplate.setCell(1, 0, 3.0 / 4.0, 3.0 / 4.0, 0);
        newTemplate.setCell(2, 1.0 / 4.0, 3.0 / 4.0, 2.0 / 4.0, 0);
        newTemplate.setCell(3, 2.0 / 4.0, 3.0 / 4.0, 1.0 / 4.0, 0);
        newTemplate.setCell(4, 3.0 / 4.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 fills the left 2/3 at full height, while the right third holds four cells of 1/4
     * height, so thirds are used across and quarters down.
     */
    static void addLayout5UpPH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("5-up-p-h", 5, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(2, 2.0 / 3.0, 1.0 / 4.0, 0, 2.0 / 4.0);
        newTemplate.setCell(3, 2.0 / 3.0, 2.0 / 4.0, 0, 1.0 / 4.0);
        newTemplate.setCell(4, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Two 1/2 by 1/2 squares sit on a diagonal, cell 0 at top-left and cell 1 at bottom-right.
     * Each of the other two quarters is cut into a pair of 1/4-wide, 1/2-high columns: cells 2 and
     * 3 at top-right, and cells 4 and 5 at bottom-left.
     */
    static void addLayout6UpPQS(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-p-q-s", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(1, 1.0 / 2.0, 1.0 / 2.0, 0, 0);
        newTemplate.setCell(2, 1.0 / 2.0, 0, 1.0 / 4.0, 1.0 / 2.0);
        // The inset 1/2 + 1/4 = 3/4 is written as a sum; it puts cell 3 in the last quarter of the
        // width, 1 - 3/4 = 1/4 wide.
        newTemplate.setCell(3, 1.0 / 2.0 + 1.0 / 4.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(4, 0, 1.0 / 2.0, 1.0 / 2.0 + 1.0 / 4.0, 0);
        newTemplate.setCell(5, 1.0 / 4.0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Turned version of the previous layout, with squares at top-right (cell 0) and bottom-left
     * (cell 1). The top-left quarter holds cells 2 and 3, and the bottom-right quarter holds cells
     * 4 and 5, each 1/2 wide and 1/4 high.
     */
    static void addLayout6UpLQS(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-l-q-s", 6, 1.0f);
        newTemplate.setCell(0, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 1.0 / 2.0, 0);
        newTemplate.setCell(2, 0, 0, 1.0 / 2.0, 3.0 / 4.0);
        newTemplate.setCell(3, 0, 1.0 / 4.0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(4, 1.0 / 2.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 1.0 / 2.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Two rows of three: cells 0 to 2 run across the top half and cells 3 to 5 across the bottom
     * half, each 1/3 wide.
     */
    static void addLayout6UpPT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-p-t", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 1.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(3, 0, 1.0 / 2.0, 2.0 / 3.0, 0);
        newTemplate.setCell(4, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0, 0);
        newTemplate.setCell(5, 2.0 / 3.0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * A top row of three 1/3 by 1/3 cells. Below it, cell 3 is a left column 1/3 wide and 2/3
     * high, and cells 4 and 5 are 2/3-wide strips stacked beside it.
     */
    static void addLayout6UpLT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-l-t", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 1.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(3, 0, 1.0 / 3.0, 2.0 / 3.0, 0);
        // A bottom inset of 1/3 ends this cell at 2/3 of the height, which is where cell 5 begins.
        newTemplate.setCell(4, 1.0 / 3.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(5, 1.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 is a 2/3 by 2/3 block at top-left; cells 1 and 2 stack beside it in the right third,
     * and cells 3 to 5 fill the bottom third as three equal columns.
     */
    static void addLayout6UpST(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-s-t", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(2, 2.0 / 3.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(3, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(4, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(5, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Three rows of two, where each pair shares its top and bottom insets; for example cells 2 and
     * 3 both run from 1/3 to 1 - 1/3 = 2/3 of the height.
     */
    static void addLayout6UpLH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-l-h", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 2.0 / 3.0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(2, 0, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0);
        newTemplate.setCell(3, 1.0 / 2.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(4, 0, 2.0 / 3.0, 1.0 / 2.0, 0);
        newTemplate.setCell(5, 1.0 / 2.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cells 0 and 1 split the left 2/3 into top and bottom halves; cells 2 to 5 stack in the right
     * third at 1/4 height each.
     */
    static void addLayout6UpLQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("6-up-l-q", 6, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 1.0 / 3.0, 0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(3, 2.0 / 3.0, 1.0 / 4.0, 0, 2.0 / 4.0);
        newTemplate.setCell(4, 2.0 / 3.0, 2.0 / 4.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cells 2 to 4 stack down the left third. Cells 0 and 1 are 1/3-wide, 2/3-high columns in the
     * middle and right, and cells 5 and 6 fill the bottom third beneath them.
     */
    static void addLayout7UpPTS(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("7-up-p-t-s", 7, 1.0f);
        newTemplate.setCell(0, 1.0 / 3.0, 0, 1.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 1.0 / 3.0);
        newTemplate.setCell(2, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(3, 0, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(4, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(5, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(6, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * In this variation cell 1 is a full-height right column, since every inset except left is 0.
     * The middle column is cut into three 1/3 cells, with cell 0 on top and then cells 5 and 6,
     * beside the left column's cells 2 to 4.
     */
    static void addLayout7UpPTS2(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("7-up-p-t-s-2", 7, 1.0f);
        newTemplate.setCell(0, 1.0 / 3.0, 0, 1.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 0);
        newTemplate.setCell(2, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(3, 0, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(4, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(5, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(6, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Rows of thirds with uneven splits. The top row is cell 0 (1/3 wide) and cell 1 (2/3 wide),
     * the middle row is three 1/3 cells, and the bottom row is cell 5 (2/3 wide) and cell 6 (1/3
     * wide).
     */
    static void addLayout7UpLT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("7-up-l-t", 7, 1.0f);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(2, 0, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(3, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(4, 2.0 / 3.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(5, 0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(6, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Top and bottom rows of three 1/3 cells, as in a 3x3 grid, but the middle row is one cell,
     * which gives 7 cells instead of 9.
     */
    static void addLayout7UpLT2(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("7-up-l-t-2", 7, 1.0f);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 1.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        // Zero left and right insets make cell 3 span the full width of the middle third.
        newTemplate.setCell(3, 0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(4, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(5, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(6, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 is a full-width band over the top half. The bottom half holds two rows, each 1/4
     * high, of three 1/3-wide cells: cells 1 to 3, then cells 4 to 6.
     */
    static void addLayout7UpLQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("7-up-l-q", 7, 1.0f);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 2.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(2, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(3, 2.0 / 3.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(4, 0, 3.0 / 4.0, 2.0 / 3.0, 0);
        newTemplate.setCell(5, 1.0 / 3.0, 3.0 / 4.0, 1.0 / 3.0, 0);
        newTemplate.setCell(6, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Same lower half as the 7-cell quarter layout, but the top half is split into two 1/2-wide
     * cells instead of one band.
     */
    static void addLayout8UpLQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("8-up-l-q", 8, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(2, 0, 1.0 / 2.0, 2.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(3, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(4, 2.0 / 3.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 0, 3.0 / 4.0, 2.0 / 3.0, 0);
        newTemplate.setCell(6, 1.0 / 3.0, 3.0 / 4.0, 1.0 / 3.0, 0);
        newTemplate.setCell(7, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * The left half is four 1/4-high cells (0, 1, 4 and 5 from top to bottom). The top-right
     * quarter is two 1/4-wide, 1/2-high columns (cells 2 and 3), and cells 6 and 7 stack in the
     * bottom-right quarter.
     */
    static void addLayout8UpPQL(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("8-up-p-q-l", 8, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 3.0 / 4.0);
        newTemplate.setCell(1, 0, 1.0 / 4.0, 1.0 / 2.0, 1.0 / 2.0);
        newTemplate.setCell(2, 1.0 / 2.0, 0, 1.0 / 4.0, 1.0 / 2.0);
        newTemplate.setCell(3, 3.0 / 4.0, 0, 0, 1.0 / 2.0);
        // The inset 2/4 equals 1/2; cell 6 uses the same inset, so it starts at the same half-way
        // line on the right side.
        newTemplate.setCell(4, 0, 2.0 / 4.0, 1.0 / 2.0, 1.0 / 4.0);
        newTemplate.setCell(5, 0, 3.0 / 4.0, 1.0 / 2.0, 0);
        newTemplate.setCell(6, 1.0 / 2.0, 2.0 / 4.0, 0, 1.0 / 4.0);
        newTemplate.setCell(7, 1.0 / 2.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Four rows, each 1/4 high, split alternately 2/3 + 1/3 and 1/3 + 2/3. Row 0 is cells 0 and 1
     * with the wide cell on the left, row 1 is cells 2 and 3 with the wide cell on the right, and
     * so on down to cells 6 and 7.
     */
    static void addLayout8UpLTB(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("8-up-l-t-b", 8, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 3.0 / 4.0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(2, 0, 1.0 / 4.0, 2.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(3, 1.0 / 3.0, 1.0 / 4.0, 0, 1.0 / 2.0);
        newTemplate.setCell(4, 0, 2.0 / 4.0, 1.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(5, 2.0 / 3.0, 2.0 / 4.0, 0, 1.0 / 4.0);
        newTemplate.setCell(6, 0, 3.0 / 4.0, 2.0 / 3.0, 0);
        newTemplate.setCell(7, 1.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Matches the 8-cell quarter layout except that the top half is split 2/3 + 1/3 (cell 0 has
     * right inset 1/3, cell 1 has left inset 2/3) rather than in halves.
     */
    static void addLayout8UpLT2(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("8-up-l-t-2", 8, 1.0f);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(2, 0, 1.0 / 2.0, 2.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(3, 1.0 / 3.0, 1.0 / 2.0, 1.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(4, 2.0 / 3.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 0, 3.0 / 4.0, 2.0 / 3.0, 0);
        newTemplate.setCell(6, 1.0 / 3.0, 3.0 / 4.0, 1.0 / 3.0, 0);
        newTemplate.setCell(7, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }


    /**
     * Cell 0 is a full-height middle column 1/3 wide, and each side third holds four 1/4-high
     * cells.
     */
    static void addLayout9UpPT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("9-up-p-t", 9, 1);
        newTemplate.setCell(0, 1.0 / 3.0, 0, 1.0 / 3.0, 0);
        newTemplate.setCell(1, 0, 0, 2.0 / 3.0, 3.0 / 4.0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(3, 0, 1.0 / 4.0, 2.0 / 3.0, 1.0 / 2.0);
        newTemplate.setCell(4, 2.0 / 3.0, 1.0 / 4.0, 0, 1.0 / 2.0);
        newTemplate.setCell(5, 0, 1.0 / 2.0, 2.0 / 3.0, 1.0 / 4.0);
        newTemplate.setCell(6, 0, 3.0 / 4.0, 2.0 / 3.0, 0);
        // Cell 7 takes the bottom slot and cell 8 the slot above it, so the right side runs 2, 4,
        // 8, 7 from top to bottom, while the left side runs 1, 3, 5, 6.
        newTemplate.setCell(7, 2.0 / 3.0, 3.0 / 4.0, 0, 0);
        newTemplate.setCell(8, 2.0 / 3.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 is a 1/2-wide, 3/4-high block in the top middle. Each outer quarter column has a
     * 1/2-high cell above two 1/4-high cells, and cells 6 and 7 fill the bottom middle.
     */
    static void addLayout9UpPQ2(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("9-up-p-q-2", 9, 1);
        newTemplate.setEnabled(false);
        newTemplate.setCell(0, 1.0 / 4.0, 0, 1.0 / 4.0, 1.0 / 4.0);
        newTemplate.setCell(1, 0, 0, 3.0 / 4.0, 1.0 / 2.0);
        newTemplate.setCell(2, 3.0 / 4.0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(3, 0, 1.0 / 2.0, 3.0 / 4.0, 1.0 / 4.0);
        newTemplate.setCell(4, 3.0 / 4.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 0, 3.0 / 4.0, 3.0 / 4.0, 0);
        newTemplate.setCell(6, 1.0 / 4.0, 3.0 / 4.0, 1.0 / 2.0, 0);
        newTemplate.setCell(7, 1.0 / 2.0, 3.0 / 4.0, 1.0 / 4.0, 0);
        newTemplate.setCell(8, 3.0 / 4.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cells 0 and 1 share a 3/4-high area at top-left, split into widths of 1/2 and 1/4. Cells 2
     * to 4 stack in the right quarter, and cells 5 to 8 run across the bottom quarter, each 1/4 by
     * 1/4.
     */
    static void addLayout9UpPQ(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("9-up-p-q", 9, 1);
        newTemplate.setEnabled(false);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 1.0 / 4.0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 1.0 / 4.0, 1.0 / 4.0);
        newTemplate.setCell(2, 3.0 / 4.0, 0, 0, 3.0 / 4.0);
        newTemplate.setCell(3, 3.0 / 4.0, 1.0 / 4.0, 0, 1.0 / 2.0);
        newTemplate.setCell(4, 3.0 / 4.0, 1.0 / 2.0, 0, 1.0 / 4.0);
        newTemplate.setCell(5, 0, 3.0 / 4.0, 3.0 / 4.0, 0);
        newTemplate.setCell(6, 1.0 / 4.0, 3.0 / 4.0, 1.0 / 2.0, 0);
        newTemplate.setCell(7, 1.0 / 2.0, 3.0 / 4.0, 1.0 / 4.0, 0);
        newTemplate.setCell(8, 3.0 / 4.0, 3.0 / 4.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Even 3x3 grid in reading order. For a cell in column c and row r the insets are left c/3,
     * top r/3, right (2 - c)/3 and bottom (2 - r)/3; for example cell 5 (c = 2, r = 1) gets 2/3,
     * 1/3, 0 and 1/3.
     */
    static void addLayout9UpST(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("9-up-s-t", 9, 1.0f);
        newTemplate.setCell(0, 0, 0, 2.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(1, 1.0 / 3.0, 0, 1.0 / 3.0, 2.0 / 3.0);
        newTemplate.setCell(2, 2.0 / 3.0, 0, 0, 2.0 / 3.0);
        newTemplate.setCell(3, 0, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(4, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0);
        newTemplate.setCell(5, 2.0 / 3.0, 1.0 / 3.0, 0, 1.0 / 3.0);
        newTemplate.setCell(6, 0, 2.0 / 3.0, 2.0 / 3.0, 0);
        newTemplate.setCell(7, 1.0 / 3.0, 2.0 / 3.0, 1.0 / 3.0, 0);
        newTemplate.setCell(8, 2.0 / 3.0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }


    /**
     * All four insets are 0, so the single cell covers the whole collage.
     */
    static void addLayout1Up(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("1-up", 1, 1.0f);
        newTemplate.setCell(0, 0, 0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Two side-by-side halves, each at full height.
     */
    static void addLayout2UpPH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-p-h", 2, 1);
        newTemplate.setCell(0, 0, 0, 1.0 / 2.0, 0);
        newTemplate.setCell(1, 1.0 / 2.0, 0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 takes the top 2/3 (bottom inset 1/3), and cell 1 takes the bottom third.
     */
    static void addLayout2UpLT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-l-t", 2, 1);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 3.0);
        newTemplate.setCell(1, 0, 2.0 / 3.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Two stacked halves, each at full width.
     */
    static void addLayout2UpLH(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-l-h", 2, 1);
        newTemplate.setCell(0, 0, 0, 0, 1.0 / 2.0);
        newTemplate.setCell(1, 0, 1.0 / 2.0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Cell 0 is the left 2/3 column, and cell 1 is the right third.
     */
    static void addLayout2UpPT(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-p-t", 2, 1);
        newTemplate.setCell(0, 0, 0, 1.0 / 3.0, 0);
        newTemplate.setCell(1, 2.0 / 3.0, 0, 0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Top-bottom mirror of the 2/3 + 1/3 stacked layout: cell 0 is now the bottom 2/3, and cell 1
     * the top third.
     */
    static void addLayout2UpLTM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-l-t-m", 2, 1);
        newTemplate.setCell(0, 0, 1.0 / 3.0, 0, 0);
        newTemplate.setCell(1, 0, 0, 0, 2.0 / 3.0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

    /**
     * Left-right mirror of the 2/3 + 1/3 column layout: cell 0 is the right 2/3, and cell 1 the
     * left third.
     */
    static void addLayout2UpPTM(List<CollageTemplate> templates) {
        CollageTemplate newTemplate = new CollageTemplate("2-up-p-t-mir", 2, 1);

        newTemplate.setCell(0, 1.0 / 3.0, 0, 0, 0);
        newTemplate.setCell(1, 0, 0, 2.0 / 3.0, 0);
        newTemplate.countOrientations();
        templates.add(newTemplate);
    }

}
