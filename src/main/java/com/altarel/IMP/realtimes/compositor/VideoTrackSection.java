/*
 * Visual section for video, with separate source and target ranges and an asset URL host of
 * "video".
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

public class VideoTrackSection extends VisualTrackSection {
	public VideoTrackSection(URL url, String mediaType, int sourceStart, int sourceEnd, int targetStart, int targetEnd, int width, int height) {
		super(url,mediaType, MediaType.video,"video",width,height,sourceStart,sourceEnd,targetStart,targetEnd);	
		this.width = width;
		this.height = height;
	}	
}
