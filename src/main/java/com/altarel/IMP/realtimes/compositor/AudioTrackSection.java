/*
 * Audio section with a volume envelope. The constructor places a fade window by effect type, the
 * target setters move it for Xdown and Xup, and getVolume turns a target time into a volume
 * between 0 and 1.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

public class AudioTrackSection extends TrackSection {
	public enum AudioEffect {
		Xdown,
		Xup,
		Xfaded,
		None
	}
	
	
	private AudioEffect audioEffect;
	private int fadeLength;
	private int fadeStart;
	private int fadeEnd;
	
	/**
	 * The source range is reused as the target range.
	 */
	public AudioTrackSection(URL url, int sourceStart, int sourceEnd, AudioEffect type, int fadeLength ) {
		this(url, sourceStart, sourceEnd, sourceStart, sourceEnd, type, fadeLength);
	}
	
	/**
	 * Keeps an Xdown fade tied to the new end: targetEnd 5000 with fadeLength 1000 gives a window
	 * of 4000..5000.
	 */
	@Override
	public void setTargetEnd(int targetEnd) {
		super.setTargetEnd(targetEnd);
		if(this.audioEffect == AudioEffect.Xdown){
			this.fadeEnd = this.targetEnd;
			this.fadeStart = this.fadeEnd - this.fadeLength;
		}
	}
	/**
	 * Keeps an Xup fade tied to the new start. Xfaded windows are not moved by either setter.
	 */
	@Override
	public void setTargetStart(int targetStart) {
		super.setTargetStart(targetStart);
		
		if(this.audioEffect == AudioEffect.Xup){
			this.fadeStart = this.targetStart;
			this.fadeEnd = this.fadeStart + this.fadeLength;
		}
	}

	
	public float getVolume(int targetTime) {
		float volume = 1;
		
		// Outside the window the volume stays 1. For None the window is -1..-1, and neither branch
		// below changes the volume, so it always returns 1.
		if (targetTime >= this.fadeStart && targetTime <= this.fadeEnd ) {
			if(this.audioEffect == AudioEffect.Xfaded){
				// Xfaded rises over the first fadeLength and falls over the last, staying at 1
				// between. With window 0..10000 and fadeLength 1000: t=500 gives 0.5, t=5000 gives
				// 1, t=9500 gives 0.5.
				if(targetTime <= this.fadeStart + this.fadeLength || targetTime >= this.fadeEnd - this.fadeLength){
					if(targetTime < this.fadeStart + this.fadeLength)
					{
						volume = ((float)targetTime - this.fadeStart)/(float)this.fadeLength;
					}
					else
					{
						// This gives (fadeEnd - t) / fadeLength, which falls from 1
						// to 0 toward the end.
						volume = ((float)this.fadeEnd - targetTime)/(float)this.fadeLength;
					}
				}
				
			} 
			else{
				// Example: window starting at 2000 with fadeLength 1000 and t=2500 gives progress
				// 0.5, so the volume is 0.5 for both Xup and Xdown.
				float progress = ((float)targetTime - this.fadeStart)/(float)this.fadeLength;
			
				if (this.audioEffect == AudioEffect.Xup) {
					volume = progress;
				} else if (this.audioEffect == AudioEffect.Xdown) {
					volume = 1 - progress;
				}
			}
		}
		
		return volume;
	}
	

	public AudioTrackSection(URL url,int sourceStart,int sourceEnd,int tagetStart, int targetEnd, AudioEffect type, int fadeLength) {
		super(url,"audio",sourceStart,sourceEnd,tagetStart,targetEnd);
		this.audioEffect = type;
		this.fadeLength = fadeLength;
		
		// Xfaded spans the whole target range. Xup starts at the target start and Xdown ends at
		// the target end.
		switch(this.audioEffect) {
		case Xdown:
			this.fadeEnd = this.targetEnd;
			this.fadeStart = this.fadeEnd - this.fadeLength;
			break;
		case Xup:
			this.fadeStart = tagetStart;
			this.fadeEnd = this.fadeStart + this.fadeLength;
			break;
        case Xfaded:
            this.fadeStart = tagetStart;
            this.fadeEnd = this.targetEnd;
            break;
		default:
			this.fadeStart = -1;
			this.fadeEnd = -1;
		}	
	}
	

}
