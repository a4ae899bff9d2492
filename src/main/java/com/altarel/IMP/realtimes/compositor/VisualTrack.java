/*
 * Timeline track of visual sections tagged with a layer number. getVisualSectionAt casts the
 * section covering a time and returns null when there is none.
 */
package com.altarel.IMP.realtimes.compositor;

public class VisualTrack extends Track2 {
	private int layer;

	public VisualTrack(int layer) {
		super();
		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	public VisualTrackSection getVisualSectionAt( long i_time) {
		return (VisualTrackSection)super.getSectionAt( i_time);
	}
	
}
