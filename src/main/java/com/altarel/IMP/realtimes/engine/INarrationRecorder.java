package com.altarel.IMP.realtimes.engine;

/**
 * Records a voice narration while the story plays; it takes the place of the background music.
 */
public interface INarrationRecorder extends AudioMixer
{
	public void setRecordingMode(int mode);

	public boolean isRecording();

	@Override
	public void cleanup();

	@Override
	public default boolean isPlaying()
	{
		return isRecording();
	}
}
