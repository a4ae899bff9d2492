/*
 * Sets the kernel to one fixed mode and applies it from the input allocation to the output.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class ColorMatrixFilter extends BaseRenderScriptFilter {
    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.setMode(6);
        kernel.applyMode(input, output);
    }
}
