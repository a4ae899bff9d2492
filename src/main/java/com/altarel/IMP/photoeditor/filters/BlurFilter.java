/*
 * Blurs the input allocation into the output with the platform's Gaussian blur intrinsic on 4-byte
 * RGBA pixels, using the radius fixed at construction; the script is destroyed after each run.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurFilter extends BitmapFilter {
    private final int radius;

    public BlurFilter(int radius) {
        this.radius = radius;
    }

    @Override
    protected void runScript(RenderScript rs, Allocation input, Allocation output) {
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The intrinsic accepts only radii above 0 and up to 25.
        blur.setRadius(radius);
        blur.setInput(input);
        blur.forEach(output);
        blur.destroy();
    }
}
