/*
 * Applies the kernel's vignette pass from input into output without setting any kernel parameters
 * first.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

public class VignetteFilter extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applyVignette(input, output);
    }
}
