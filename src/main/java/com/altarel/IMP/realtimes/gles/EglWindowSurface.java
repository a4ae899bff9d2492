/*
 * Creates the EGL window surface for an android.view.Surface at construction; releaseWindowSurface
 * frees it and releases the Surface only when ownsSurface was set, leaving caller-owned Surfaces
 * usable.
 */
package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * Wrapper around an EGLSurface, created from a Surface.
 * 
 */
public class EglWindowSurface extends EglSurface {
	
    private Surface surface;
    
    private boolean ownsSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean ownsSurface, boolean useSurfaceDimensions) {
        super(eglCore);
        createWindowSurface(surface, useSurfaceDimensions);
        this.surface = surface;
        this.ownsSurface = ownsSurface;
    }

    public void releaseWindowSurface() {
        releaseSurface();
        if (this.surface != null) {
	        if (ownsSurface) {
	        	this.surface.release();
	        }
	        this.surface = null;
        }
    }
    
}
