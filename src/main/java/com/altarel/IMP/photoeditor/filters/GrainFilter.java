/*
 * Sends each run to the kernel's grain pass, writing into output with no extra setup.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class GrainFilter extends BaseRenderScriptFilter  {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applyGrain(input, output);
    }
}
