/*
 * Composites the current frames of two track slots, called left and right, into one EglSurface
 * that is either a display window or a video encoder input. Each slot has its own SurfaceTexture
 * for decoded video and its own PhotoAnimation for stills; renderFrame looks up the transition
 * active at the frame time, clears, draws one or both slots through drawSection, adds the
 * watermark and presentation time for encoder output, then swaps. Per-slot RenderRegion objects
 * cache viewport and scale values, and changes of scaling, auto-scale or target invalidate them so
 * drawSection rebuilds them through computeRegion. Setup runs as construction (GL state is set
 * here, so a context must be current), then setRenderer to allocate texture ids, then
 * createSurfaceTextures. GL work and swaps run under CompositionEngine.sharedLock.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VideoEncoderThread;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.RtLogger;

/**
 * Renders video and photo track sections into an {@link EglSurface}. Video frames are received 
 * through SurfaceTextures, photo sections are drawn from textures with their animation applied.
 */
public class EglVisualSurface {
	
	/**
	 * Called each time computeRegion rebuilds a slot region, with the taller of the valid regions
	 * as chosen by notifyViewportUpdate.
	 */
	public static interface ViewportListener {
		
		public void onViewportChanged(RenderRegion updated);
		
	}
	
	/**
	 * Portrait-only zoom modes: aspectFillScreen targets the scale that fills the surface with the
	 * composition frame, aspectFill43Box the scale that fits a 4:3 box of the frame's height; none
	 * disables zooming.
	 */
	public static enum AutoScaling {
		
		aspectFillScreen,
		aspectFill43Box,
		none;
		
		public int getCode() {
			switch (this) {
				case aspectFillScreen:	return 2;
				case aspectFill43Box:	return 1;
			}
			return 0;
		}
		
	}
	
	/**
	 * Cached draw parameters for one slot: viewport position and size, screenScale as the factor
	 * by which the viewport was shrunk to respect the GL limit, and textureScale as surface size
	 * over viewport size; valid false forces computeRegion to rebuild it.
	 */
	public class RenderRegion {
		
		public VisualTrackSection section;
		
		public boolean valid = false;
		
		public int viewportX;
		
		public int viewportY;
		
		public int viewportWidth;
		
		public int viewportHeight;
		
		public float screenScaleX;
		
		public float screenScaleY;
		
		public float textureScaleX;
		
		public float textureScaleY;
		
		/**
		 * Holds the same viewport as the four int fields, packed as x, y, width, height for the
		 * renderer calls.
		 */
		public int[] viewportRect = new int[] { 0, 0, 0, 0 };
		
		public void invalidate() {
			valid = false;
		}
		
		/**
		 * Overwrites every field and marks the region valid; invalidate is the only way back to
		 * invalid.
		 */
		public void update(
				VisualTrackSection section, 
				int viewportX, int viewportY, int viewportWidth, int viewportHeight, 
				float screenScaleX, float screenScaleY, float textureScaleX, float textureScaleY) {
			this.section = section;
			this.viewportX = viewportX;
			this.viewportY = viewportY;
			this.viewportWidth = viewportWidth;
			this.viewportHeight = viewportHeight;
			this.screenScaleX = screenScaleX;
			this.screenScaleY = screenScaleY;
			this.textureScaleX = textureScaleX;
			this.textureScaleY = textureScaleY;
			this.viewportRect[0] = viewportX;
			this.viewportRect[1] = viewportY;
			this.viewportRect[2] = viewportWidth;
			this.viewportRect[3] = viewportHeight;
			
			this.valid = true;
		}
		
	}
	
	/**
	 * Full-surface region created on the first watermark draw and reused afterwards.
	 */
	private RenderRegion watermarkRegion;

	private GlRenderer renderer;

	private EglSurface eglSurface;
	
	/**
	 * Receives decoder output for the left slot; it is bound to leftTextureId, so it can only be
	 * built after setRenderer.
	 */
	private SurfaceTexture leftSurfaceTexture;

	private SurfaceTexture rightSurfaceTexture;

	private int leftTextureId;
	
	private int rightTextureId;
	
	/**
	 * Texture unit passed to the renderer when a photo of this slot is drawn.
	 */
	private int leftTextureUnit;

	private int rightTextureUnit;
	
	/**
	 * Set when setScaling replaced aspectFill by aspectFit for a portrait surface, so a later
	 * landscape call can restore aspectFill.
	 */
	private boolean scaledDownForPortrait;
	
	private PhotoExtractor.Scaling scaling = PhotoExtractor.Scaling.aspectFit;
	
	private AutoScaling autoScaling = AutoScaling.none;
	
	/**
	 * Target zoom for portrait auto scaling; currentAutoScale moves between 1 and this value
	 * across the fade windows.
	 */
	private float autoScaleFactor = 1.0f;
	
	private float currentAutoScale = 1.0f;
	
	/**
	 * Scale of the composition frame onto the surface for the current scaling mode, recomputed
	 * whenever mode or surface size changes.
	 */
	private float baseScale;
	
	/**
	 * Fade window bounds in milliseconds, the same unit as pts, which renderFrame multiplies by
	 * 1,000,000 to get nanoseconds.
	 */
	private long fadeInStart;
	
	private long fadeInEnd;
	
	private long fadeOutStart;
	
	private long fadeOutEnd;
	
	private TransitionTrack timeline;

	private TransitionSection currentTransition;

	/**
	 * Frame time at which renderFrame must look up the transition again; -1 forces a lookup on the
	 * next frame.
	 */
	private long nextTransitionTime;

	/**
	 * -1 means no watermark is loaded.
	 */
	private int watermarkTexture = -1;
	
	private int watermarkWidth;
	
	private int watermarkHeight;
	
	/**
	 * Pixel shift added to the centered viewport position of each slot.
	 */
	private int offsetX;
	
	private int offsetY;
	
	/**
	 * The watermark is drawn only while pts is below this time.
	 */
	private long watermarkEndTime;
	
	private StoryPlayer.StoryWatermarkPosition watermarkPosition;
	
	/**
	 * -1 until queryViewport reads GL_MAX_VIEWPORT_DIMS during the first rendered frame.
	 */
	private int maxViewportWidth = -1;
	
	private int maxViewportHeight = -1;
	
	private float userScale = 1.0f;
	
	private RenderRegion leftRegion = new RenderRegion();
	
	private RenderRegion rightRegion = new RenderRegion();
	
	private PhotoAnimation leftAnimation;
	
	private PhotoAnimation rightAnimation;
	
	/**
	 * Most recent update, reused by redrawLastFrame and saveFrame to draw the same frame again.
	 */
	private CompositionThread.TrackUpdate lastUpdate;

    /**
     * True when the target is encoder input: renderFrame then requests a drain, draws the
     * watermark and sets presentation times, and saveFrame reads straight from the target.
     */
    private boolean encoderOutput;

    private VideoEncoderThread encoderThread;
    
    int surfaceWidth;
    
    int surfaceHeight;
	
	/**
	 * Incremented on every latch request, also for photo sections where no image is latched.
	 */
	private long leftFrameCount; // left frame counter
	
	private long rightFrameCount; // right frame counter
	
	/**
	 * Set by toggleScalingMode in portrait to stop auto scaling; only setScaling clears it again.
	 */
	private boolean autoScalingSuppressed;
	
	/**
	 * Encoder target: no viewport listener, and the encoder thread is asked to drain before each
	 * frame.
	 */
	public EglVisualSurface(EglWindowSurface encoderEglSurface, VideoEncoderThread eventStage, int surfaceWidth,
                            int surfaceHeight, TransitionTrack timeline, HelixVideoTranscoder.Profile compositionProfile) {
		this.eglSurface = encoderEglSurface;
		this.encoderThread = eventStage;
		this.encoderOutput = true;
		this.listener = null;
		this.configure(surfaceWidth, surfaceHeight, timeline, compositionProfile);
	}
	
	private ViewportListener listener;

	/**
	 * Creates an EglVisualSurface with the provided EglSurface as rendering target.
	 * @param windowEglSurface An EglSurface where to render composition content.
	 * @param surfaceWidth Width of rendering target
	 * @param surfaceHeight Height of rendering target 
	 * @param timeline Handle to a TransitionTrack instance from where composition rendering instructions 
	 * 					will be fetched
	 * @param compositionProfile Reference profile for the transcoded video
	 * @param viewportListener Used to listen to viewport updates
	 */
	public EglVisualSurface(EglWindowSurface windowEglSurface, int surfaceWidth, int surfaceHeight, 
                            TransitionTrack timeline, HelixVideoTranscoder.Profile compositionProfile,
                            ViewportListener viewportListener) {
		// Display target: there is no encoder thread, and viewport changes go to the listener.
		this.eglSurface = windowEglSurface;
		this.encoderOutput = false;
		this.listener = viewportListener;
		this.configure(surfaceWidth, surfaceHeight, timeline, compositionProfile);
	}
	
	/* shared setup */
	private void configure(int surfaceWidth, int surfaceHeight, TransitionTrack timeline, HelixVideoTranscoder.Profile compositionProfile) {
		this.surfaceWidth = surfaceWidth;
		this.surfaceHeight = surfaceHeight;
		this.timeline = timeline;
		// Starts at time 0 with the transition found there and the time it ends.
		this.currentTransition = this.timeline.getTransitionAt(0L);
		this.nextTransitionTime = this.timeline.getTransitionEnd(0L);
        // Both animations use the composition profile size, and leftAnimation's view size serves
        // as the reference frame size in all scale computations.
        this.leftAnimation = new PhotoAnimation(compositionProfile.getWidth(), compositionProfile.getHeight());
        this.rightAnimation = new PhotoAnimation(compositionProfile.getWidth(), compositionProfile.getHeight());
        this.baseScale = PhotoExtractor.computeScale(this.scaling, 
                this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight(), this.surfaceWidth, this.surfaceHeight);
        this.autoScalingSuppressed = false;
        this.scaledDownForPortrait = false;
        this.updateAutoScale();
        // Premultiplied-alpha blending: the source is added in full and the destination is
        // weighted by one minus the source alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public void setLeftTextureUnit(int leftTextureUnit) {
		this.leftTextureUnit = leftTextureUnit;
	}

	public void setRightTextureUnit(int rightTextureUnit) {
		this.rightTextureUnit = rightTextureUnit;
	}
	
	/** 
	 * Releases any allocated resources related to this EglVisualSurface.
	 */
	public void release() {
		// Deletes the watermark texture once and marks it unloaded; both SurfaceTextures are
		// dereferenced, so createSurfaceTextures must have run.
		if (this.watermarkTexture != -1) {
			RtLogger.debug("RP-RT-Engine", "Unloading watermark texture");
			PhotoExtractor.deleteTexture(this.watermarkTexture);
			this.watermarkTexture = -1;
		}
		this.leftSurfaceTexture.release();
		this.rightSurfaceTexture.release();
		this.leftSurfaceTexture = null;
		this.rightSurfaceTexture = null;
		RtLogger.debug("RP-RT-Engine", "EglVisualSurface released");
	}
	
	/** 
	 * Creates the internal SurfaceTexture resources utilized to receive encoded data 
	 * from the video decoder(s).
	 */
	public void createSurfaceTextures() {
		// Uses the ids allocated in setRenderer, so this must be called after it.
		this.leftSurfaceTexture = new SurfaceTexture(leftTextureId);
		this.rightSurfaceTexture = new SurfaceTexture(rightTextureId);
	}	

    /** 
     * Toggles between "aspect fill" and "aspect fit" scaling modes
     */
    public PhotoExtractor.Scaling toggleScalingMode() {
    	// In portrait with auto scaling active, the first toggle suppresses auto scaling and then
    	// flips the mode; in landscape with auto scaling active and not suppressed the mode stays
    	// the same and only baseScale is recomputed.
    	if (this.autoScaling != AutoScaling.none && !this.autoScalingSuppressed && this.surfaceHeight > this.surfaceWidth) {
    		RtLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - suppresing autoScaling");
    		this.autoScalingSuppressed = true;
    	}
    	if (this.autoScalingSuppressed || this.autoScaling == AutoScaling.none) {
	    	if (this.scaling == PhotoExtractor.Scaling.aspectFill) {
	    		RtLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFit");
	    		this.scaling = PhotoExtractor.Scaling.aspectFit;
	    	} else if (this.scaling == PhotoExtractor.Scaling.aspectFit) {
	    		RtLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFill");
	    		this.scaling = PhotoExtractor.Scaling.aspectFill;
	    	} else {
	    		RtLogger.error("RP-RT-Engine", "VSFC: Error toggling scaling mode - not sure what to do");
	    	}
    	}
    	// Both regions are invalidated so the next draw rebuilds them with the new base scale.
    	this.baseScale = PhotoExtractor.computeScale(this.scaling, 
    			this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight(), this.surfaceWidth, this.surfaceHeight);
		this.leftRegion.invalidate();
		this.rightRegion.invalidate();
    	return this.scaling;
    }

	public SurfaceTexture getRightSurfaceTexture() {
		return rightSurfaceTexture;
	}
	
	public void resetSeekTime() {
		// -1 makes the next renderFrame look up the transition for the new position.
		this.nextTransitionTime = -1;
	}

	/**
	 * Only video sections latch a new decoder image; photo sections just count the frame.
	 */
	private void updateTexture(boolean isLeft, boolean hasTexture) {
		if (isLeft) {
			if (hasTexture) {
				this.leftSurfaceTexture.updateTexImage();
			}
			this.leftFrameCount++;
		} else {
			if (hasTexture) {
				this.rightSurfaceTexture.updateTexImage();
			}
			this.rightFrameCount++;
		}
	}
	
	public SurfaceTexture getLeftSurfaceTexture() {
		return leftSurfaceTexture;
	}
	
	/**
	 * Redraw the last available frames
	 * @param clear If true, the current EglSurface is cleared before redrawing the frame
	 * @param fixedScale If true, uses currently set filters and fixed scale to redraw the frame (only used for 
	 * 		   snapshot generation)
	 */
	public void redrawLastFrame(boolean clear, boolean fixedScale) {
    	RtLogger.debug("RP-RT-Engine", "VSFC: Redrawing last available frames.");
		if (clear) {
			clearSurface(this.eglSurface);
		}
		// Both update flags are false, so no new decoder frame is latched and the last images are
		// drawn again with the stored sections.
		if (this.lastUpdate != null) {
			this.renderFrame(this.lastUpdate.timestamp, false, false, this.lastUpdate.first, this.lastUpdate.second, fixedScale);
		}
	}
    
    /**
     * Updates surface size, offsets, user scale and scaling mode. With auto scaling on, aspect fill 
     * is reduced to aspect fit in portrait and restored when back in landscape.
     */
    public PhotoExtractor.Scaling setScaling(PhotoExtractor.Scaling scalingMode, int surfaceWidth, 
    		int surfaceHeight, int offsetX, int offsetY, float userScale) {
    	// Example with auto scaling on: a 1080x1920 call asking for aspectFill gets aspectFit and
    	// sets scaledDownForPortrait; a later 1920x1080 call then gets aspectFill whatever mode it
    	// asks for.
    	this.surfaceWidth = surfaceWidth;
    	this.surfaceHeight = surfaceHeight;
    	this.scaling = scalingMode;
    	this.offsetX = offsetX;
    	this.offsetY = offsetY;
    	this.userScale = userScale;
    	// Every explicit scaling call ends any suppression set by toggleScalingMode.
    	this.autoScalingSuppressed = false;
    	if (this.surfaceWidth < this.surfaceHeight && (this.autoScaling != AutoScaling.none) && scalingMode == PhotoExtractor.Scaling.aspectFill) {
    		RtLogger.debug("RP-RT-Engine", "VSFC: Reducing scaling to AspectFit since AutoScaling is on and device rotated to portrait");
    		this.scaling = PhotoExtractor.Scaling.aspectFit;
    		this.scaledDownForPortrait = true;
    	}
    	if (this.surfaceWidth > this.surfaceHeight && (this.autoScaling != AutoScaling.none) && this.scaledDownForPortrait) {
    		RtLogger.debug("RP-RT-Engine", "VSFC: Scaling back to AspectFill since AutoScaling is on and device rotated to landscape");
    		this.scaling = PhotoExtractor.Scaling.aspectFill;
    		this.scaledDownForPortrait = false;
    	}
    	this.baseScale = PhotoExtractor.computeScale(this.scaling, this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight(), 
    			this.surfaceWidth, this.surfaceHeight);
    	// The zoom target depends on the surface size, so it is recomputed before both regions are
    	// invalidated.
    	this.updateAutoScale();
		this.leftRegion.invalidate();
		this.rightRegion.invalidate();
    	return this.scaling;
    }

	public void applyFilter(RealTimesFilter filter) {
		synchronized (CompositionEngine.sharedLock) {
			// These out-of-band renderer changes use swap setting false, while renderFrame and
			// dropFrames use true.
			this.eglSurface.setSwapInterval(false);
			this.renderer.setFilter(filter);
		}
	}
	
	public void applyTransition(RealTimesTransition transition) {
		synchronized (CompositionEngine.sharedLock) {
			this.eglSurface.setSwapInterval(false);
			this.renderer.setTransition(transition);
		}
	}

	/**
	 * Each fade window is 1000 ms centered on its time: a beginTime of 5000 gives a fade-in from
	 * 4500 to 5500.
	 */
	public void setAutoScaling(AutoScaling scaling, long beginTime, long endTime) {
		this.autoScaling = scaling;
		this.updateAutoScale();
		this.fadeInStart = beginTime - 500;
		this.fadeInEnd = this.fadeInStart + 1000;
		this.fadeOutStart = endTime - 500;
		this.fadeOutEnd = this.fadeOutStart + 1000;
	}

	public void setWatermark(int texture, long watermarkTime, StoryPlayer.StoryWatermarkPosition position, int width, int height) {
		this.watermarkTexture = texture;
		// The watermark is shown for all but the last watermarkTime ms: duration 30000 and
		// watermarkTime 3000 give drawing while pts < 27000.
		this.watermarkEndTime = this.timeline.getDuration() - watermarkTime;
		this.watermarkPosition = position;
		this.watermarkWidth = width;
		this.watermarkHeight = height;
	}
	
	public void setRenderer(GlRenderer renderer) {
		this.renderer = renderer;
		// These ids feed createSurfaceTextures and drawSection, so the renderer must be set before
		// either runs.
		this.leftTextureId = this.renderer.createTexture();
		this.rightTextureId = this.renderer.createTexture();
	}
	
    /**
     * Saves the last redrawn frame to file or retrieves the bitmap thru the listener.
     * @param target The target file name or an object implementing {@link LastFrameListener} 
     * 				in order to receive the captured frame.
     */
    public void saveFrame(Object target) {
    	if ("6.0".equals(Build.VERSION.RELEASE) & "Nexus 5".equals(Build.MODEL)
    		 || "5.1.1".equals(Build.VERSION.RELEASE) && "HWT31".equals(Build.MODEL)) {
    		RtLogger.error("RP-RT-Engine", "Ignoring saveFrame request as it does not work on Nexus5/6.0");
    		return;
    	}
		// Needs a frame that has been rendered with a nonzero timestamp; otherwise the request
		// does nothing.
		if (this.lastUpdate != null && this.lastUpdate.timestamp != 0) {
	    	EglSurface previous = this.eglSurface;
	    	this.leftRegion.invalidate();
	    	this.rightRegion.invalidate();
	    	// For a window target the last frame is drawn again with fixed scale into a temporary
	    	// offscreen surface of composition size, so the capture has composition dimensions
	    	// instead of the window's; encoder output is read directly.
	    	if (!this.encoderOutput) {
	    		this.eglSurface = new EglSurface(previous.getEglCore());
	    		this.eglSurface.createOffscreenSurface(this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight());
	    		redrawLastFrame(true, true);
	    	}
	    	this.eglSurface.setSwapInterval(false);
	    	try {
	    		// Any failure while reading or saving is logged and swallowed, so the caller never
	    		// sees an exception.
	    		this.eglSurface.saveFrame(target, 0, 0, this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight());
			} catch (Throwable e) {
				RtLogger.error("RP-RT-Engine", "VSFC: Error saving thumbnail to file: " + 
						(target instanceof String ? (String) target : "bitmap"));
				e.printStackTrace();
			}
	    	// Restores the window target; the regions are invalidated again because they were last
	    	// computed for the offscreen size.
	    	if (!this.encoderOutput) {
		    	this.eglSurface = previous;
	    	}
			this.leftRegion.invalidate();
			this.rightRegion.invalidate();
		}
	}

    /* creates updated rendering parameters for a given section */
    private RenderRegion computeRegion(VisualTrackSection section, boolean left, boolean skipScaling, boolean fill, PhotoAnimation oAnim) {
        // Aspect fill is used only for scaled photos; the total scale multiplies user, auto, base
        // and this native scale, or is 1 when skipScaling is set.
        float nativeScale = PhotoExtractor.computeScale(fill ? PhotoExtractor.Scaling.aspectFill : PhotoExtractor.Scaling.aspectFit, section.getWidth(), section.getHeight(), oAnim.getViewWidth(), oAnim.getViewHeight());
        float scale = skipScaling ? 1.0f : this.userScale * this.currentAutoScale * this.baseScale * nativeScale;
        // With a combined scale of 0.5, a 1920x1080 section gets a 960x540 viewport, centered on a
        // 1280x720 surface at (160, 90) plus the offsets.
        int w = (int) (section.getWidth() * scale);
        int h = (int) (section.getHeight() * scale);
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // A viewport wider than the GL limit is clamped and the excess kept as screenScale: w=5000
        // with a limit of 4096 gives scaleX of about 1.22 and w=4096.
        if (w > this.maxViewportWidth) {
            scaleX = (float) w / this.maxViewportWidth;
            w = this.maxViewportWidth;
        }
        if (h > this.maxViewportHeight) {
            scaleY = (float) h / this.maxViewportHeight;
            h = this.maxViewportHeight;
        }
        int x, y;
        // With skipScaling the viewport is centered in the composition frame instead of the
        // surface, as used for offscreen snapshots.
        if (!skipScaling) {
        	x = this.offsetX + (this.surfaceWidth - w) / 2;
        	y = this.offsetY + (this.surfaceHeight - h) / 2;
        } else {
        	x = this.offsetX + (oAnim.getViewWidth() - w) / 2;
        	y = this.offsetY + (oAnim.getViewHeight() - h) / 2;
        }
        RenderRegion region;
        // Surface size over viewport size: 1280 over 960 gives about 1.33; photo animations
        // receive it as their texture scale.
        float oRatioX = (float) this.surfaceWidth / w;
        float oRatioY = (float) this.surfaceHeight / h;
        if (left) {
        	region = this.leftRegion;
        	region.update(section, x, y, w, h, scaleX, scaleY, oRatioX, oRatioY);
            // The slot's animation scale is reset along with the new region, and the listener is
            // told of the change.
            this.leftAnimation.resetScale();
            this.notifyViewportUpdate();
        } else {
        	region = this.rightRegion;
        	region.update(section, x, y, w, h, scaleX, scaleY, oRatioX, oRatioY);
            this.rightAnimation.resetScale();
            this.notifyViewportUpdate();
        }
        return region;
    }
    
    /* updates viewport for current section */
    private void drawSection(boolean left, boolean update, boolean blend, VisualTrackSection section, long pts, float alpha, boolean skipScaling, int mode) {
    	SurfaceTexture surfaceTex = left ? this.leftSurfaceTexture : this.rightSurfaceTexture;
    	int textureId = left ? this.leftTextureId : this.rightTextureId;
        int textureUnit = left ? this.leftTextureUnit : this.rightTextureUnit;
        PhotoAnimation oAnim = left ? this.leftAnimation : this.rightAnimation;
        RenderRegion region = left ? this.leftRegion : this.rightRegion;
        boolean fadeBackground = false;
        PhotoTrackSection oSection = null;
		// Latching comes before any drawing, so the newest decoder image is the one shown.
		if (update) {
			this.updateTexture(left, section.isVideo());
		}
        if (!update && section == null) {
        	RtLogger.debug("RP-RT-Engine", "VSFC: Trying to draw unloaded TrackSection. Skipping.");
            return;
        }
        // A photo not yet animating in this slot restarts its animation and forces a new region; a
        // video forces one only when the section object changes.
        if (section.isPhoto()) {
        	oSection = (PhotoTrackSection) section;
        	if (!oAnim.isCurrentPhoto(oSection)) {
        		oAnim.startAnimation(oSection);
        		region.invalidate();
        	}
        	if (oSection.isScaled()) {
        		fadeBackground = true;
        	}
        } else if (region.section != section) {
        	region.invalidate();
        }
        if (!region.valid) {
        	region = this.computeRegion(section, left, skipScaling, fadeBackground, oAnim);
        }
        // Each slot sets its own viewport before drawing, so the two slots can have different
        // sizes.
        GLES20.glViewport(region.viewportX, region.viewportY, region.viewportWidth, region.viewportHeight);
        if (section.isVideo()) {
        	this.renderer.drawSurfaceTexture(surfaceTex, textureId, region.viewportRect, blend, alpha, section.getRotation(), mode, section.isPhoto());
        } else if (section.isPhoto()) {
        	GlesTransform animRect;
	        if (left) {
	        	animRect = this.leftAnimation.getTransform(oSection, pts, region.textureScaleX, region.textureScaleY);
	        } else {
	        	animRect = this.rightAnimation.getTransform(oSection, pts, region.textureScaleX, region.textureScaleY);
	        }
	        // With skipScaling the whole composition frame is drawn without the animation
	        // transform; otherwise the animation rectangle is used, and its scale is combined with
	        // the clamp ratios.
	        if (skipScaling) {
	        	this.renderer.drawTexture(textureUnit, region.viewportRect, 0, 0, oAnim.getViewWidth(), oAnim.getViewHeight(), blend, alpha,
	                     section.getRotation(), mode, 1.0f, 1.0f, section.isPhoto());
	        } else {
		        this.renderer.drawTexture(textureUnit, region.viewportRect, animRect.x, animRect.y, animRect.width, animRect.height,
		        		blend, alpha, section.getRotation(), mode, animRect.scaleX * region.screenScaleX, animRect.scaleY * region.screenScaleY,
	                     section.isPhoto());
	        }
        } else {
        	RuntimeException e = new RuntimeException("Cannot handle visual section of unknown type");
        	throw e;
        }
    }

	/**
	 * With both regions valid the taller one is reported, and on equal heights the right one; a
	 * display with no valid region only gets a logged warning.
	 */
	private void notifyViewportUpdate() {
		if (this.listener == null) return;
		if (this.leftRegion.valid && this.rightRegion.valid) {
			if (this.leftRegion.viewportHeight > this.rightRegion.viewportHeight) {
				this.listener.onViewportChanged(this.leftRegion);
			} else {
				this.listener.onViewportChanged(this.rightRegion);
			}
		} else if (this.leftRegion.valid) {
			this.listener.onViewportChanged(this.leftRegion);
		} else if (this.rightRegion.valid) {
			this.listener.onViewportChanged(this.rightRegion);
		} else {
			RtLogger.error("RP-RT-Engine", "Warning! Viewport update failed!");
		}
	}

	/**
	 * Drops frames: the SurfaceTextures of the selected slots are updated, but nothing is drawn.
	 * @param currentTime Current playback time
	 * @param dropLeft If true, frames from left slot are dropped (only updated, but not drawn)
	 * @param dropRight If true, frames from right slot are dropped (only updated, but not drawn)
	 * @param leftSection Current left track section
	 * @param rightSection Current right track section
	 */
	public void dropFrames(long currentTime, boolean dropLeft, boolean dropRight, VisualTrackSection leftSection, VisualTrackSection rightSection) {
		// Latches decoder frames without drawing so the decoders keep advancing; a null section is
		// treated as video so its image is still latched.
		RtLogger.warn("RP-RT-Engine", "VSFC: Dropping frames for L=" + dropLeft + " R=" + dropRight + " at " + currentTime);
		if (this.encoderOutput) {
			RtLogger.error("RP-RT-Engine", "Frame dropping on eglVisualSurface is not intended for encoder output!");
		}
		synchronized (CompositionEngine.sharedLock) {
			this.eglSurface.setSwapInterval(true);
			if (dropLeft) {
				this.updateTexture(true, leftSection == null || leftSection.isVideo());
			}
			if (dropRight) {
				this.updateTexture(false, rightSection == null || rightSection.isVideo());
			}
		}
	}
	
	public void discardSeek(int frameSkipped) {
		// -1 makes the next frame look up the transition again.
		this.nextTransitionTime = -1;
	}
	
	public void setLastFrame(CompositionThread.TrackUpdate update) {
		this.lastUpdate = update;
		// audioOn and videoOn are passed as the left and right latch flags.
		this.renderFrame(update.timestamp, update.audioOn, update.videoOn, 
				update.first, update.second, false);
	}
	
	/* updates scale factor for autoscaling (fade in/out logic) */
	private void updateFadeFactor(long pts) {
		float last = this.currentAutoScale;
		// Applies only in portrait with auto scaling active and not suppressed: progress runs 0 to
		// 1 across the fade-in, stays 1 between the windows, runs 1 to 0 across the fade-out and
		// is 0 outside them.
		if ((this.autoScaling != AutoScaling.none) && !this.autoScalingSuppressed && this.surfaceHeight > this.surfaceWidth) {
			if (pts >= this.fadeInStart && pts <= this.fadeInEnd) {
				this.currentAutoScale = pts - this.fadeInStart;
				this.currentAutoScale /= 1000;
			} else if (pts >= this.fadeOutStart && pts <= this.fadeOutEnd) {
				this.currentAutoScale = this.fadeOutEnd - pts;
				this.currentAutoScale /= 1000;
			} else if (pts > this.fadeInEnd && pts < this.fadeOutStart) {
				this.currentAutoScale = 1;
			} else {
				this.currentAutoScale = 0;
			}
			// Maps progress p to 1 + p*(factor-1): with a factor of 1.5, a fade-in starting at
			// 4500 and pts 4750, p is 0.25 and the scale 1.125.
			this.currentAutoScale = (float) (this.currentAutoScale * (this.autoScaleFactor - 1.0) + 1.0);
		} else if ((this.autoScaling != AutoScaling.none) && !this.autoScalingSuppressed && this.surfaceHeight > this.surfaceWidth && pts >= this.fadeInStart && pts <= this.fadeOutEnd) {
			this.currentAutoScale = this.autoScaleFactor;
		} else {
			this.currentAutoScale = 1;
		}
		// A changed scale invalidates both regions so viewports follow the zoom.
		if (last != this.currentAutoScale) {
			this.leftRegion.invalidate();
			this.rightRegion.invalidate();
		}
	}
	
	/* draws the frame for the given time and publishes it */
	private void renderFrame(long pts, boolean updateLeft, boolean updateRight, VisualTrackSection left, VisualTrackSection right, boolean fixedScale) {
		// The transition is looked up again only once its end time is reached or after a reset to
		// -1.
		if (pts >= this.nextTransitionTime) {
			this.nextTransitionTime = this.timeline.getTransitionEnd(pts);
			this.currentTransition = this.timeline.getTransitionAt(pts);
		}
		// Without a transition at this time nothing is drawn or swapped.
		if (this.currentTransition == null) return;
		this.updateFadeFactor(pts);
		synchronized (CompositionEngine.sharedLock) {
			if (this.encoderOutput) {
				this.encoderThread.requestDrain();
			}
			this.eglSurface.setSwapInterval(true);
	        // The limit is read only once, on the first frame drawn with a current context.
	        if (this.maxViewportWidth < 0 || this.maxViewportHeight < 0) {
	        	this.queryViewport();
	        }
	        RealTimesTransition transition = this.currentTransition.getTransition();
	        // PASS_THROUGH is never installed on the renderer; any other transition is installed
	        // only when it differs from the current one.
	        if (transition != RealTimesTransition.PASS_THROUGH && this.renderer.getTransition() != transition) {
				this.renderer.setTransition(transition);
			}
	        int swap = this.currentTransition.getIndex();
			GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		    // Primary track 0 means the left slot is the first, or only, one drawn.
		    boolean isLeftFirst = this.currentTransition.getPrimaryTrack() == 0;
		    if (transition.isAlphaFade()) { // flat
		    	// Only the primary slot is drawn, with alpha from the transition progress or 1 for
		    	// PASS_THROUGH; blending is off only for ALPHA_FADE_OUT.
		    	float alpha = transition != RealTimesTransition.PASS_THROUGH ? this.currentTransition.getProgressAt(pts) : 1.0f;
		    	this.drawSection(isLeftFirst, isLeftFirst ? updateLeft : updateRight, 
		    			transition != RealTimesTransition.ALPHA_FADE_OUT, 
		    			isLeftFirst ? left : right, pts, alpha, fixedScale, swap);
				// The hidden slot still latches its frame when its update flag is set, so its
				// decoder does not stall.
				if (isLeftFirst && updateRight || !isLeftFirst && updateLeft)
					this.updateTexture(!isLeftFirst, isLeftFirst ? right.isVideo() : left.isVideo());
		    } else { // dual exposure
		    	// Dual exposure: the primary slot is drawn without blending, and the secondary is
		    	// blended over it with the same alpha.
		    	float alpha = this.currentTransition.getProgressAt(pts);
		    	this.drawSection(isLeftFirst, isLeftFirst ? updateLeft : updateRight, 
		    			false, isLeftFirst ? left : right, pts, alpha, fixedScale, swap);
	        	this.drawSection(!isLeftFirst, isLeftFirst ? updateRight : updateLeft, 
	        			true, isLeftFirst ? right : left, pts, alpha, fixedScale, swap);
		    }
		    if (this.encoderOutput) {
		    	// The watermark goes only into encoder output and only before watermarkEndTime.
		    	if (this.watermarkTexture != -1 && pts < this.watermarkEndTime) {
		    		this.drawWatermark();
		    	}
		    	// pts is in milliseconds; multiplying by 1,000,000 gives the nanoseconds EGL
		    	// expects.
		    	this.eglSurface.setPresentationTime(pts * 1000000L);
		    }
		    this.eglSurface.swapBuffers2();
		}
	}

	/* helper */
	private void updateAutoScale() {
		// The factor is the target scale divided by the aspect-fit scale: if filling needs 1.5 and
		// fitting 1.0, the factor is 1.5.
		float baseScale = PhotoExtractor.computeScale(
				PhotoExtractor.Scaling.aspectFit, this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight(), this.surfaceWidth, this.surfaceHeight);
		switch (this.autoScaling) {
			case aspectFillScreen: {
				float fillScale = PhotoExtractor.computeScale(
						PhotoExtractor.Scaling.aspectFill, this.leftAnimation.getViewWidth(), this.leftAnimation.getViewHeight(), this.surfaceWidth, this.surfaceHeight);
				this.autoScaleFactor = fillScale / baseScale;
				break;
			}
			case aspectFill43Box: {
				int h = this.leftAnimation.getViewHeight();
				// A 4:3 box with the frame's height: a height of 720 gives a width of 960.
				int w = (int) (h * 4f / 3);
				float fakeScale = PhotoExtractor.computeScale(
						PhotoExtractor.Scaling.aspectFit, w, h, this.surfaceWidth, this.surfaceHeight);
				this.autoScaleFactor = fakeScale / baseScale;
				break;
			}
			default:
				// The factor becomes 1, so no zoom is applied.
				this.autoScaleFactor = baseScale / baseScale;
				break;
		}
	}
	
	/* helper */
	public void clearSurface(EglSurface surface) {
		// Clears and swaps at once, so the target shows an empty frame with the same clear color
		// and blend state used for rendering.
		synchronized (CompositionEngine.sharedLock) {
			surface.setSwapInterval(false);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			surface.swapBuffers2();
		}
	}

    private void queryViewport() {
		int[] viewportDims = new int[] { -1, -1 };
		GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewportDims, 0);
		this.maxViewportWidth = viewportDims[0];
		this.maxViewportHeight = viewportDims[1];
		RtLogger.debug("RP-RT-Engine", "VSFC: OpenGL Viewport dimensions: w=" + this.maxViewportWidth + " h=" + this.maxViewportHeight);
		// A failed query leaves -1 in place, and then 2048 is used for both limits.
		if (this.maxViewportWidth < 0 || this.maxViewportHeight < 0) {
			RtLogger.error("RP-RT-Engine", "VSFC: Error determining OpenGL Viewport");
			this.maxViewportHeight = 2048;
			this.maxViewportWidth = 2048;
		}
	}

	/* helper */
	private void drawWatermark() {
    	// The full-surface rectangle is given to the renderer, while the viewport below places and
    	// sizes the watermark.
    	if (this.watermarkRegion == null) {
			this.watermarkRegion = new RenderRegion();
    		this.watermarkRegion.update(null, 0, 0, this.surfaceWidth, this.surfaceHeight, 1, 1, 1, 1);
    	}
    	StoryPlayer.StoryWatermarkPosition pos = this.watermarkPosition;
    	// No position set means bottom right; TOP_LEFT and positions without a case stay at x=0
    	// and y=0 except where set.
    	if (pos == null)
    		pos = StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
    	int vx = 0, vy = 0;
    	switch(pos) {
    	case TOP_CENTER:
    		vx = (this.surfaceWidth - this.watermarkWidth) / 2;
    		vy = this.surfaceHeight - this.watermarkHeight;
    		break;
    	case TOP_LEFT:
    		vy = this.surfaceHeight - this.watermarkHeight;
    		break;
    	case TOP_RIGHT:
    		vx = (this.surfaceWidth - this.watermarkWidth);
    		vy = this.surfaceHeight - this.watermarkHeight;
    		break;
    	case BOTTOM_CENTER:
    		vx = (this.surfaceWidth - this.watermarkWidth) / 2;
    		break;
    	case BOTTOM_RIGHT:
    		vx = this.surfaceWidth - this.watermarkWidth;
    		break;
    	default:
    		break;
    	}
    	GLES20.glViewport(vx, vy, this.watermarkWidth, this.watermarkHeight);
		this.renderer.drawTexture(this.watermarkTexture, this.watermarkRegion.viewportRect, 0, 0, this.surfaceWidth,
    			this.surfaceHeight, true, 1f, 1, 0, 1f, 1f, true);
		// Restores the full-surface viewport so later drawing is not confined to the watermark
		// corner.
		GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
	}
	
}
