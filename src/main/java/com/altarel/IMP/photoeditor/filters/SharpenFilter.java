/*
 * Runs the kernel's sharpen pass from input into output; the class holds no state and sets no
 * parameters.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class SharpenFilter extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applySharpen(input, output);
    }
}
