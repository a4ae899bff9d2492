/*
 * Wraps one EGL surface held through an EglCore, covering creation as a window or offscreen
 * target, size queries, buffer swaps, presentation timestamps and reading the current frame back
 * into a bitmap. Only one surface can be held at a time: both create methods throw while one
 * exists, and releaseSurface returns the object to the empty state so a new one can be created.
 * Width and height are cached when known at creation, otherwise asked from EGL on every call. The
 * forwarding methods all act on the held surface, so a create method has to run before drawing,
 * swapping or reading pixels.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.util.RtLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Common class for rendering targets that receive OpenGL pixels.
 * 
 */
public class EglSurface {
	
    /**
     * EGL handle; EGL_NO_SURFACE means nothing has been created yet or the surface was released.
     */
    private EGLSurface eglSurface;
    /**
     * Cached size; -1 means unknown, which makes the getters query EGL instead of returning the
     * cache.
     */
    private int width;
    private int height;
    protected EglCore eglCore;

    /**
     * Starts empty, with no surface and unknown size, so a create method must follow before any
     * drawing.
     */
    protected EglSurface(EglCore eglCore) {
    	this.eglSurface = EGL14.EGL_NO_SURFACE;
    	this.width = this.height = -1;
        this.eglCore = eglCore;
    }
    
    public EglCore getEglCore() {
        return this.eglCore;
    }

    public int getHeight() {
        // Height stays -1 for a window surface created without retrieveDimensions, so each call
        // then asks EGL for the current value, which follows changes of the underlying window.
        if (this.height < 0) {
            return this.eglCore.querySurface(this.eglSurface, EGL14.EGL_HEIGHT);
        } else {
            return this.height;
        }
    }

    public int getWidth() {
        if (this.width < 0) {
            return this.eglCore.querySurface(this.eglSurface, EGL14.EGL_WIDTH);
        } else {
            return this.width;
        }
    }

    /**
     * Hands the surface back to EglCore and resets both the handle and the cached size, which lets
     * a later create call pass its guard.
     */
    public void releaseSurface() {
    	this.eglCore.releaseSurface(this.eglSurface);
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.height = this.width = -1;
    }
    
    /**
     * Publishes the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers2() {
        // A failed swap is only logged and reported through the return value; nothing is thrown.
        boolean result = this.eglCore.swapBuffers(this.eglSurface);
        if (!result) {
        	RtLogger.debug("RP-RT-Engine", "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Creates a window surface.
     * <p> 
     * @param surfaceObject The native surface to wrap up.
     * @param retrieveDimensions If true, width and height are queried from the created surface.
     */
    public void createWindowSurface(Object surfaceObject, boolean retrieveDimensions) {
        // The guard keeps a second create from overwriting, and so losing, the handle of the
        // surface already held.
        if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        this.eglSurface = this.eglCore.createWindowSurface(surfaceObject);
        // When false, width and height stay -1 and the getters query EGL on each call.
        if (retrieveDimensions) {
	        this.width = this.eglCore.querySurface(this.eglSurface, EGL14.EGL_WIDTH);
	        this.height = this.eglCore.querySurface(this.eglSurface, EGL14.EGL_HEIGHT);
        }
    }
    
    public void createOffscreenSurface(int width, int height) {
        if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        // The offscreen size is known up front, so it is cached directly instead of queried.
        this.eglSurface = this.eglCore.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * Passes the swap setting for this surface to the EglCore.
     */
    public void setSwapInterval(boolean enabled) {
    	this.eglCore.setSwapInterval(this.eglSurface, enabled);
    }	
	
    /**
     * Sets the presentation time stamp, in nanoseconds, of the current frame.
     */
    public void setPresentationTime(long nsecs) {
    	this.eglCore.setPresentationTime(this.eglSurface, nsecs);
    }

    /**
     * Saves the current frame to a file or hands it to a {@link LastFrameListener}.
     * @param target Output file name or listener
     */
	public void saveFrame(Object target, int offsetX, int offsetY, int width, int height) throws IOException {

        // glReadPixels reads from whatever surface is current, so without this check the pixels of
        // another target could be captured.
        if (!this.eglCore.isCurrent(this.eglSurface)) {
            throw new RuntimeException("Expected EGL context/surface is not current");
        }
        RtLogger.debug("RP-RT-Engine", "Saving bitmap from offX=" + offsetX + " offY=" + offsetY + " W=" + width + " H=" + height);
		// the buffer where the pixel data will go
        ByteBuffer mBuffer = ByteBuffer.allocateDirect(width * height * 4);
        // Four bytes per RGBA pixel, so the buffer holds width*height*4 bytes; for example 640x480
        // needs 1,228,800 bytes.
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) mBuffer).position(0);
		// Reads the rectangle whose lower-left corner is at offsetX/offsetY; OpenGL returns the
		// rows bottom-up.
		GLES20.glReadPixels(offsetX, offsetY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mBuffer);
		EglCore.checkGlError("glReadPixels");
		((Buffer) mBuffer).rewind();
	    
	    BufferedOutputStream bos = null;
	    try {
	        Matrix matrix = new Matrix();
	        // Scaling Y by -1 flips the image vertically, turning the bottom-up rows from OpenGL
	        // into the top-down order a Bitmap expects.
	        float[] mirroredY = new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 };
	        matrix.setValues(mirroredY);
		    Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    // The raw bytes go into the bitmap unchanged, still in OpenGL's row order; the flip
		    // happens in the next step.
		    temp.copyPixelsFromBuffer(mBuffer);
		    // Builds the flipped copy from the unflipped bitmap using the mirror matrix, with
		    // filtering on.
		    Bitmap b = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
	    	// A String target is written as a JPEG at quality 90; a LastFrameListener gets the
	    	// bitmap, which is recycled right after the callback returns, so the listener must
	    	// finish with it or copy it inside onLastFrameSaved.
	    	if (target instanceof String) {
		        bos = new BufferedOutputStream(new FileOutputStream((String) target));
		        b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
	    	} else if (target instanceof LastFrameListener) {
	    		((LastFrameListener) target).onLastFrameSaved(b);
	    	}
	        b.recycle();
        } finally {
        	// Runs even when compress throws, so the file stream is always closed once opened.
        	if (bos != null) bos.close();
        }
        RtLogger.debug("RP-RT-Engine", "Saved " + width + "x" + height + " frame as '" + (target instanceof String ? (String) target : "bitmap") + "'");
	}
	
}
