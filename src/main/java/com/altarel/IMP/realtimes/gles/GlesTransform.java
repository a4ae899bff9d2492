package com.altarel.IMP.realtimes.gles;

/**
 * Where a photo is drawn in its viewport for one frame: the offset of its center in pixels, its
 * size in pixels and the zoom applied to it.
 */
public final class GlesTransform {
	public int x;
	public int y;
	public int width;
	public int height;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;

	public void set(int x, int y, int width, int height, float scaleX, float scaleY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
}
