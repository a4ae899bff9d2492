/*
 * Applies the kernel's saturation pass from input into output, without setting any parameters
 * first.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class SaturationFilter extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applySaturation(input, output);
    }
}
