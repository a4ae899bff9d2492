/*
 * Builds a tone curve from the source image's own pixels, scales how far each curve entry departs
 * from identity by the strength, and has the kernel apply the resulting 0 to 1 mapping.
 */
package com.altarel.IMP.photoeditor.filters;

import android.renderscript.Allocation;

import app.curation.BitmapPixels;
import app.curation.DefaultCuration;
import app.curation.RenderScriptKernel;
import app.curation.ToneCurveBuilder;
import app.curation.TransformFactory;

public class ToneCurveFilter extends BaseRenderScriptFilter {
    private float strength;

    public ToneCurveFilter(float strength) {
        this.strength = (strength);
    }

    @Override
    protected void applyKernel(Allocation input, Allocation output, RenderScriptKernel kernel) {

        ToneCurveBuilder curveBuilder = new DefaultCuration(TransformFactory.create());
        curveBuilder.build(new BitmapPixels(this.source));

        // scale each curve entry's offset from identity, then normalize to 0..1
        final float scale = strength * 4f;
        float[] mapping = new float[curveBuilder.curve.length];
        for (int i = 0; i < curveBuilder.curve.length; i++) {
            // Clamped to 0..255, then divided into 0..1: with strength 0.5 (scale 2), entry 100
            // with curve value 120 becomes 140/255, about 0.55, and strength 0 gives the identity
            // i/255.
            mapping[i] = Math.max(0, Math.min((curveBuilder.curve[i] - i) * scale + i, 255f)) / 255f;
        }
        kernel.setToneCurve(mapping);
        kernel.setStrength(strength);
        kernel.applyToneCurve(input, output);
    }
}
