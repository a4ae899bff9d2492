/*
 * Base type for photo and video sections. It adds media kind, size, rotation, mute and highlight
 * flags, an extracted marker and a scaled flag computed from the size at construction.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.util.URL;

public abstract class VisualTrackSection extends TrackSection {

	public enum MediaType {
		photo,
		video,
		unknown
	}
	
	protected boolean muted;
	protected boolean highlighted;
	private int rotation;
	protected final MediaType mediaType;
	private boolean extracted;
	protected int width;
	protected int height;
	/**
	 * Set once by PhotoExtractor.isExtremeAspectRatio from the constructor's size; setSize does
	 * not recompute it.
	 */
	protected boolean scaled;

	public void setSize(int i_width, int i_height) {
		this.width = i_width;
		this.height = i_height;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getHeight() {
		return height;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public int getRotation() {
		return rotation;
	}
	
	public int getWidth() {
		return width;
	}
	
	public boolean isExtracted() {
		return extracted;
	}

	public boolean isScaled() {
		return scaled;
	}
	
	public boolean isPhoto() {
		return this.mediaType == MediaType.photo;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * True when the section is muted, highlighted or both.
	 */
	public boolean hasEffect() {
		return muted || highlighted;
	}
	
	public boolean isMuted() {
		return muted;
	}

	public boolean isVideo() {
		return this.mediaType == MediaType.video;
	}

	/**
	 * One-way: extracted starts false and nothing here sets it back.
	 */
	public void markExtracted() {
		this.extracted = true;
		
	}

	/**
	 * biplanarMediaType fixes the media kind, and type is the asset host the URL must carry.
	 */
	protected VisualTrackSection(URL url, String mediaType, MediaType biplanarMediaType, String type, int width, int height, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		super(url,type,sourceStart,sourceEnd,targetStart,targetEnd);
		this.mediaType = biplanarMediaType;
		this.extracted = false;
		this.width = width;
		this.height = height;
		this.scaled = PhotoExtractor.isExtremeAspectRatio(width, height);
	}

	public void setHighlighted(boolean highlight) {
		this.highlighted = highlight;
	}
	
	
}
