package com.altarel.IMP.realtimes.engine;

/**
 * The controls that the composition engine drives its media producers (visual extractors, audio
 * players, the narration recorder, the engine itself) through. Producers implement start, pause,
 * stop and release; the other controls are optional and do nothing unless a producer supports
 * them.
 */
public interface ExtractorPort
{
	public void start();

	public void pause();

	public void stop();

	public void release();

	public default boolean isPlaying()
	{
		return false;
	}

	public default boolean isStopped()
	{
		return false;
	}

	public default void prepare()
	{
	}

	public default void seek(int positionMs)
	{
	}

	public default void rewind()
	{
	}

	public default void clear()
	{
	}

	public default void cleanup()
	{
	}

	public default void detachActivity()
	{
	}

	public default void setErrorListener(ErrorListener listener)
	{
	}

	public default void setPreparedListener(PreparedListener listener)
	{
	}

	public default void setSeekListener(SeekListener listener)
	{
	}

	public default void setCompletionListener(CompletionListener listener)
	{
	}
}
