/*
 * Visual section for a still image. The source and target ranges both equal startTime..endTime,
 * the asset URL host must be "image", and the animation type stays Undefined until
 * setAnimationType is called.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

public class PhotoTrackSection extends VisualTrackSection {
	protected PhotoAnimation.PhotoAnimationType animationType;
	
	public PhotoTrackSection(URL url, String mediaType, int startTime, int endTime, int width, int height) {
		super(url,mediaType,MediaType.photo,"image",width,height,startTime,endTime,startTime,endTime);	
		animationType = PhotoAnimation.PhotoAnimationType.Undefined;
	}

	public void setAnimationType(PhotoAnimation.PhotoAnimationType animationType) {
		this.animationType = animationType;
	}

	public PhotoAnimation.PhotoAnimationType getAnimationType() {
		return animationType;
	}

	
	
	
}
