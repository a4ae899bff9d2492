/*
 * Callback that ColorFilterAdapter invokes with the option of a newly tapped swatch.
 */
package com.altarel.IMP.photoeditor.filters;

public interface OnColorFilterSelectedListener {
    void onColorFilterSelected(ColorFilterUtils.ColorFilterOption selectedFilterOption);
}
