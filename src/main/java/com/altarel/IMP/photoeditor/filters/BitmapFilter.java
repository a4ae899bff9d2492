/*
 * Runs a subclass's RenderScript over a bitmap and returns the result as a new mutable bitmap.
 * process records the source and its size in shared fields, builds input and output allocations on
 * a fresh RenderScript context, calls runScript, copies the output back, and then destroys both
 * allocations and the context.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altarel.util.Logger;

abstract class BitmapFilter {

    protected int width;
    protected int height;

    protected Bitmap source;

    // toggle logging of timing info
    protected boolean logTiming = false;

    public Bitmap process(Bitmap source, Context context) {

        // These fields are set before runScript, so a subclass can read the current image and its
        // size.
        this.source = source;
        width = source.getWidth();
        height = source.getHeight();

        long start = System.nanoTime();

        RenderScript rs = RenderScript.create(context);
        Allocation input =  Allocation.createFromBitmap(rs, source);
        // The output allocation takes the input's type, so it has the same dimensions and element
        // format as the source.
        Allocation output = Allocation.createTyped(rs, input.getType());

        // run the sub-class's RenderScript
        runScript(rs, input, output);

        // clean up input allocation
        input.destroy();

        // copy the processed data into a mutable bitmap
        Bitmap result = source.copy(source.getConfig(), true);
        // The copy keeps the source's config, so the output pixels fit it exactly.
        output.copyTo(result);

        // clean up output allocation and script
        output.destroy();
        rs.destroy();

        if (logTiming) {
            // Integer division truncates to whole milliseconds, so 2,500,000 ns gives 2 ms.
            long elapsed = (System.nanoTime() - start) / 1000000L;
            Logger.i("RT_FILTERS",
                    "'" + getClass().getSimpleName() + "'"  +
                    " - (" + width + ", " + height + ")" +
                    " finished in " + elapsed + "ms");
        }

        return result;
    }

    protected abstract void runScript(RenderScript rs, Allocation input, Allocation output);
}
