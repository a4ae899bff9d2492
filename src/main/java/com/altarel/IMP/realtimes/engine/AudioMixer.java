package com.altarel.IMP.realtimes.engine;

/**
 * The main audio of a story, following the composition clock: the background music player or the
 * narration recorder.
 */
public interface AudioMixer extends TimeListener
{
	/**
	 * Gets ready to play from the start.
	 */
	@Override
	public default void prepare()
	{
		rewind();
	}

	/**
	 * Goes back to the start after playing to the end.
	 */
	public default void reset()
	{
		rewind();
	}
}
