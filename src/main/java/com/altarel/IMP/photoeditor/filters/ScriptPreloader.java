/*
 * Creates a RenderScript context and kernel, sets the kernel's strength to 1.0, then destroys both
 * and logs the elapsed milliseconds. Nothing is kept for later filters.
 */
package com.altarel.IMP.photoeditor.filters;

import android.content.Context;
import android.os.SystemClock;
import android.renderscript.RenderScript;

import com.altarel.util.Logger;

import app.curation.RenderScriptKernel;

public class ScriptPreloader {
    public static void preloadScripts(Context context) {
        long start = SystemClock.elapsedRealtime();

        RenderScript rs = RenderScript.create(context);
        RenderScriptKernel kernel = new RenderScriptKernel(rs);
        kernel.setStrength(1.0f);
        // The kernel is released before the context it was created on.
        kernel.destroy();
        rs.destroy();

        Logger.i("RT_FILTERS",
                "Preloading scripts finished in " +
                        (SystemClock.elapsedRealtime() - start) + "ms");
    }
}
