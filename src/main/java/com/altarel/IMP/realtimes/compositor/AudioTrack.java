/*
 * Timeline track of audio sections that carries an AudioTrackType.
 */
package com.altarel.IMP.realtimes.compositor;

public class AudioTrack extends Track2 {
	
	public enum AudioTrackType {
		RegularAudio,
		Narration,
		RecordingNarration
	}
	
	protected AudioTrackType type;
			
	public AudioTrack(AudioTrackType type) {
		super();
		this.type = type;
	}
	
	
	public AudioTrackType getType() {
		return type;
	}

	/**
	 * Returns null when no section covers the time. The cast throws if a non-audio section covers
	 * it.
	 */
	public AudioTrackSection getAudioSectionAt( long i_time) {
		return (AudioTrackSection)super.getSectionAt( i_time);
	}
	
}
