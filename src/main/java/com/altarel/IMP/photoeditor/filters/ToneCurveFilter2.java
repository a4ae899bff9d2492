/*
 * Sets the kernel's mode to 5 right before the tone-curve pass, so every call runs with that mode.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

class ToneCurveFilter2 extends BaseRenderScriptFilter {

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {
        kernel.setMode(5);
        kernel.applyToneCurve(input, output);
    }
}
