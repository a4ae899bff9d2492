/*
 * Passes input and output to the kernel's brightness pass and sets no parameters of its own.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class BrightnessFilter extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applyBrightness(input, output);
    }
}
