/*
 * Gives each RenderScript filter run a fresh kernel sized to the inherited width and height;
 * subclasses do their work in applyKernel, and the kernel is destroyed right after, so they must
 * not keep it.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import app.curation.RenderScriptKernel;

abstract class BaseRenderScriptFilter extends BitmapFilter {
    protected RenderScript renderScript;

    @Override
    protected void runScript(RenderScript renderScript, Allocation input, Allocation output) {

        final RenderScriptKernel kernel = new RenderScriptKernel(renderScript);
        kernel.setWidth(this.width);
        kernel.setHeight(this.height);

        // Stored before applyKernel so subclasses can use the RenderScript context during it.
        this.renderScript = renderScript;

        applyKernel(input, output, kernel);
        kernel.destroy();
    }

    protected abstract void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel);

}
