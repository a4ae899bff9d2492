/*
 * Blends an overlay bitmap into the input through the kernel, weighted by an intensity that is
 * fixed when the filter is constructed.
 */
package com.altarel.IMP.photoeditor.filters;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import app.curation.RenderScriptKernel;

public class BlendFilter extends BaseRenderScriptFilter {

    private float intensity;
    private Bitmap overlay;

    public BlendFilter(Bitmap overlay, float intensity) {
        // Intensity must lie in 0 to 1 inclusive, so 0.0 and 1.0 are accepted but 1.01 throws.
        if (intensity < 0.0f || intensity > 1.0f)
            throw new IllegalArgumentException("intensity must be in range [0, 1]");
        this.intensity = intensity;
        this.overlay = overlay;
    }

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {

        // A new overlay allocation is made on every call and destroyed once applyBlend returns.
        Allocation overlayAllocation =  Allocation.createFromBitmap(renderScript, overlay);

        kernel.setOverlay(overlayAllocation);
        kernel.setIntensity(intensity);
        kernel.applyBlend(input, output);

        overlayAllocation.destroy();
    }
}
