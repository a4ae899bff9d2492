/*
 * Passes the input and output allocations to the kernel's copy operation, with no other
 * processing.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class CopyFilter extends BaseRenderScriptFilter {
    @Override
    protected void applyKernel(Allocation in, Allocation out, RenderScriptKernel kernel) {
        kernel.copy(in, out);
    }
}
