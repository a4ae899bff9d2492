/*
 * Hands input and output straight to the kernel's contrast pass; the class holds no state or
 * parameters.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class ContrastFilter extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.applyContrast(input, output);
    }
}
